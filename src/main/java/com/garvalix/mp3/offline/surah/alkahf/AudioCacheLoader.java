/*
 * Runs each request on the IntentService worker. It resolves the name in the app's private files
 * folder, parses the file with read, gives the map to AudioCacheService.registerCache and reports
 * the outcome as a local broadcast. MERGE_AND_DELETE is only echoed back, so the receiver decides
 * what to do with the loaded map.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers the map under that name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, each with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String action = "FILE_NOT_FOUND";
		if (file.exists()) {
			try {
				AudioCacheService.registerCache(filename, read(file));
				action = "LOADED";
			} catch (IOException | IllegalArgumentException e) {
				action = "ERROR";
			}
		}
		Intent result = new Intent("com.garvalix.mp3.offline.surah.alkahf.AudioCacheLoader.broadcast." + action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME", filename);
		result.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.garvalix.mp3.offline.surah.alkahf.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Reads what AudioCacheSaver.write wrote. */
	static AudioCacheMap read(File file) throws IOException {
		AudioCacheMap cache = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			// The leading count bounds the loop, and a count of zero or below yields an empty map.
			// Fields are read in the order write emits them, so the two methods must change
			// together.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem();
				String fromUri = in.readUTF();
				item.path = in.readUTF();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.downloaded = in.readBoolean();
				item.progress = in.readInt();
				cache.items.put(fromUri, item);
			}
		}
		return cache;
	}
}
