/*
 * Generic AsyncTask base that holds the handler a subclass reports its result to; it publishes no
 * progress.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: each reads in the background and reports to its handler (of type
 * H) on the main thread. The activity keeps the running one so it can cancel it.
 */
abstract class TrackInfoTask<P, R, H> extends AsyncTask<P, Void, R> {
	/**
	 * Set once by the constructor.
	 */
	final H handler;

	TrackInfoTask(H handler) {
		this.handler = handler;
	}
}
