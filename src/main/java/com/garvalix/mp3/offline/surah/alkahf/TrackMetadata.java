/*
 * Reads artist, album and year from a MediaMetadataRetriever once, during construction, into final
 * strings. Later changes to the retriever do not reach them.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track. A tag that is missing is an empty string.
 */
final class TrackMetadata {
	final String artist;
	final String album;
	final String year;

	TrackMetadata(MediaMetadataRetriever retriever) {
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for an absent key, and mapping that to "" spares callers a
		// null check.
		return value != null ? value : "";
	}
}
