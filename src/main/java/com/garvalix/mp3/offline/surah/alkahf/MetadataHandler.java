/*
 * Receives stream stats from MetadataFetchTask on the main thread.
 */
package com.garvalix.mp3.offline.surah.alkahf;

interface MetadataHandler {
	/**
	 * valid is false when the source answered with something that could not be read.
	 */
	void onMetadataLoaded(boolean valid, ShoutcastInfo info);
}
