package com.garvalix.mp3.offline.surah.alkahf;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ad and leaves the ad
 * container empty.
 */
public final class AdLoader {
	private AdLoader() {
	}

	public static void load(Context ctx, LinearLayout container) {
	}

	public static void loadAd(Context ctx, LinearLayout container, AdConstants.AdSize size) {
	}

	public static void resume() {
	}
}
