/*
 * Reads a track's embedded tags off the main thread with MediaMetadataRetriever and hands them to
 * the handler's onMetadata, or null on failure.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track file. Null tags mean the file could not be read.
 */
final class FileMetadataTask extends TrackInfoTask<String, TrackMetadata, TrackMetadataCallback> {
	FileMetadataTask(TrackMetadataCallback handler) {
		super(handler);
	}

	@Override
	protected TrackMetadata doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(paths[0]);
			return new TrackMetadata(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata tags) {
		handler.onMetadata(tags);
	}
}
