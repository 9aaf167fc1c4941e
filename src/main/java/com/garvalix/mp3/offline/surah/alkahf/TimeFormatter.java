/*
 * Formats a count of seconds as minutes and seconds.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Seconds as "m:ss", e.g. 75 gives "1:15". */
	public static String format(int seconds) {
		// Minutes never roll into hours, so 3700 gives "61:40".
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
