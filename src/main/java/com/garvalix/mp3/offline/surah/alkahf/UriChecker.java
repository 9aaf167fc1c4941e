/*
 * Static scheme tests and text conversions for links; nothing is stored between calls.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.net.Uri;

/**
 * Sorts the links of the HTML screen and turns them into text for messages.
 */
public class UriChecker {
	/** Links with the andromo scheme open a part of this app (see IntentHelper.openInternalUri). */
	public static boolean isInternalUri(Uri uri) {
		// This comparison is case-sensitive, unlike isWebUri, and a link with no scheme gives
		// false.
		return "andromo".equals(uri.getScheme());
	}

	public static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		// equalsIgnoreCase with a null scheme is false, so relative links are not web links.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** The link as a reader sees it, with escapes decoded. */
	public static String getDisplayText(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** Drops the web scheme and a trailing slash, for example "http://example.com/" becomes "example.com". */
	public static String formatForDisplay(String text) {
		String s = text.replaceFirst("^(?i)https?://", "");
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/** "tel://123" and "tel:123" both become "tel:123", the form the dialer takes. */
	public static Uri toDialUri(Uri uri) {
		String number = uri.getEncodedSchemeSpecificPart();
		// The encoded form keeps escapes such as %2B, so the rebuilt URI holds the same text.
		if (number.startsWith("//"))
			number = number.substring(2);
		return Uri.parse("tel:" + number);
	}
}
