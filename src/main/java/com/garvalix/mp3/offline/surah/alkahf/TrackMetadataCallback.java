/*
 * Callback that is handed a track's tags once they have been read.
 */
package com.garvalix.mp3.offline.surah.alkahf;

interface TrackMetadataCallback {
	void onMetadata(TrackMetadata info);
}
