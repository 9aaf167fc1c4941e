/*
 * Persists a registered cache map from a foreground IntentService. onCreate posts the shared cache
 * notification before any work starts, and onHandleIntent looks the map up by name in
 * AudioCacheService and writes it with write. AudioCacheUpdater also uses the static write and
 * notification, and the file format must stay in step with AudioCacheLoader.read.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, then
 * broadcasts SAVED, CANCELLED (no map is registered under the name any more) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String action = "CANCELLED";
		if (cache != null) {
			try {
				write(cache, getFileStreamPath(filename));
				action = "SAVED";
			} catch (IOException e) {
				action = "ERROR";
			}
		}
		Intent result = new Intent("com.garvalix.mp3.offline.surah.alkahf.AudioCacheSaver.broadcast." + action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** The notification that the cache's foreground services show while they write. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.build();
	}

	/** Count, then per entry: url, path, state, cached flag, progress. AudioCacheLoader.read reads it. */
	static void write(AudioCacheMap cache, File file) throws IOException {
		// The file is opened, and so truncated, before the lock is taken. The map then stays
		// locked for the whole loop, so no update can change the entry count after it has been
		// written.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			synchronized (cache) {
				out.writeInt(cache.items.size());
				for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.path);
					// The state is stored by name, so renaming or removing a CacheState constant
					// makes older files fail to load with IllegalArgumentException.
					out.writeUTF(item.state.name());
					out.writeBoolean(item.downloaded);
					out.writeInt(item.progress);
				}
			}
		}
	}
}
