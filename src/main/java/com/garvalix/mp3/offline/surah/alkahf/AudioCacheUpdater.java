/*
 * Marks one track as downloaded and saves the cache file in a single step. It prefers the map that
 * AudioCacheService holds under the name, so a live map is updated in place; otherwise it reads
 * the file or starts from an empty map. Like the saver, it runs in the foreground with the shared
 * notification.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download KEY at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and writes that file. It broadcasts SAVED or ERROR with the
 * extras it was given, so AUTOPLAY and AUTOPLAY_INTENT come back.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.KEY");
		File file = getFileStreamPath(filename);
		String action = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				// A file that fails to parse ends the update with ERROR instead of being
				// overwritten by a fresh map.
				cache = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
			}
			cache.setPath(key, intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.PATH"));
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(cache, file);
		} catch (IOException | IllegalArgumentException e) {
			action = "ERROR";
		}
		Intent result = new Intent("com.garvalix.mp3.offline.surah.alkahf.AudioCacheUpdater.broadcast." + action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// All incoming extras are copied so the receiver can match the result to its request.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
