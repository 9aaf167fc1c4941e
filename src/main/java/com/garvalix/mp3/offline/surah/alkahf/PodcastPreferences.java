/*
 * Reads the playback source from the default preferences file by constant name.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.content.Context;

/** The playback preferences, stored in the app's default preferences file. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlaybackSource getPlaybackSource(Context ctx) {
		String name = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getString("playback_source", PlaybackSource.STREAM.name());
		// A stored name that matches no PlaybackSource constant makes valueOf throw
		// IllegalArgumentException.
		return PlaybackSource.valueOf(name);
	}
}
