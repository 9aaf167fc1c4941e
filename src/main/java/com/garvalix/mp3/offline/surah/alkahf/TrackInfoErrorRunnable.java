/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio453538 activity;

  TrackInfoErrorRunnable(Audio453538 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
