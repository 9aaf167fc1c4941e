/*
 * doInBackground opens the asset's byte range with MediaMetadataRetriever and builds TrackMetadata
 * from it, and onPostExecute passes that result, or null when reading failed, to the handler's
 * onMetadata.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. Null tags mean the asset could not be read.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata, TrackMetadataCallback> {
	AssetMetadataTask(TrackMetadataCallback handler) {
		super(handler);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackMetadata(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever and the descriptor are released on every path, failures included, so
			// the caller must not use the descriptor after passing it in.
			try {
				retriever.release();
				afd.close();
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
