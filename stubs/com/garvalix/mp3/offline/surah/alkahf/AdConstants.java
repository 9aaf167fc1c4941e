package com.garvalix.mp3.offline.surah.alkahf;

/** Stand-in for the ad service's constants (see AdLoader). */
public final class AdConstants {
	private AdConstants() {
	}

	public enum AdSize {
		DEFAULT
	}
}
