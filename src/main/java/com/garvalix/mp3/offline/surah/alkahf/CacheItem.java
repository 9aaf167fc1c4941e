/*
 * Plain mutable record that AudioCacheMap fills and that the saver and loader store field by
 * field.
 */
package com.garvalix.mp3.offline.surah.alkahf;

/**
 * One track's entry in an AudioCacheMap. downloaded is the flag that says its file is cached at
 * path; progress is the track's saved position.
 */
public class CacheItem {
	public enum CacheState {
		/**
		 * The constants are stored by name in the cache file, so they must keep their names.
		 */
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public String path = "";
	public boolean downloaded;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
