/*
 * Passes the result of a metadata fetch to the activity: info goes to showTrackInfo together with
 * the track, and an error keeps the returned HTML only for codes -3 and -1.
 */
package com.garvalix.mp3.offline.surah.alkahf;

final class TrackInfoListener implements MetadataFetchTask.Listener {
	final Audio453538 activity;
	final AudioItem track;

	TrackInfoListener(Audio453538 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		activity.showTrackInfo(track, info);
	}
}
