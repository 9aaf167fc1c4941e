/*
 * Keeps a self-reposting runnable on the main looper.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread. The caller posts tick and sets running;
 * tick posts itself again while running is set.
 */
public class BlinkHelper {
	boolean running;
	final Handler handler = new Handler(Looper.getMainLooper());
	final long intervalMillis = 500L;
	final Runnable tick;

	public BlinkHelper(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				// Clearing running ends the loop after the current run, but a tick that is already
				// posted still runs the action once more.
				if (running) {
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
