/*
 * One constant, which PodcastPreferences returns when nothing is stored.
 */
package com.garvalix.mp3.offline.surah.alkahf;

/** Where the player takes a track from. */
public enum PlaybackSource {
	STREAM
}
