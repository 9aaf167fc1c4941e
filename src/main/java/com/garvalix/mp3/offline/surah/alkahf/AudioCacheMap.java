/*
 * Holds cache entries keyed by track URL, with every access synchronized on the map so the saver
 * can write it while others update it. The setters create a blank entry on first use, so setting
 * any field registers the URL, while the getters return defaults for unknown URLs. setStatus also
 * reports to statusListener, and merge reports deleted duplicate files to deleteListener.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by track URL. Files lie in getDirectory(), on external storage.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	final Map<String, CacheItem> items = new HashMap<>();
	AudioCacheListener.CacheStatusListener statusListener;
	DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * Takes the other map's entries, except where this map holds a cached file of the same URL.
	 * When both hold one at different paths, the other's file is deleted.
	 */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem theirs = entry.getValue();
				// An entry here without a cached file is replaced outright, so the other map's
				// state, path and progress win; an entry here with a cached file is kept.
				if (mine == null || !mine.downloaded) {
					items.put(entry.getKey(), theirs);
				} else if (theirs.downloaded && !mine.path.equals(theirs.path)) {
					boolean deleted = new File(theirs.path).delete();
					if (deleteListener != null) {
						deleteListener.onDeleted(entry.getKey(), theirs.path, deleted);
					}
				}
			}
		}
	}

	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	/** True when the entry has a file path, whether or not the file is there now. */
	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.path.length() > 0;
	}

	public synchronized String getPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.path : "";
	}

	public synchronized void setPath(String fromUri, String path) {
		item(fromUri).path = path;
	}

	public void setStatus(String fromUri, CacheItem.CacheState state) {
		synchronized (this) {
			item(fromUri).state = state;
		}
		// The listener is called after the lock is released, so it runs without this map's lock
		// held.
		if (statusListener != null) {
			statusListener.setStatus(fromUri, state);
		}
	}

	public synchronized void setDownloaded(String fromUri, boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}

	public synchronized void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** The app's own folder on external storage, which needs no storage permission. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
	}

	/** The same path for the same URL: its hash and its last segment, in getDirectory(). */
	public String generatePath(String fromUri) {
		String name = fromUri.replaceAll("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
	}
}
