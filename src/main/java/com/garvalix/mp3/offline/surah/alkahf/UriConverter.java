/*
 * URI helpers for the HTML screen. rewrite returns its input unchanged for every code, and resolve
 * only lower-cases the scheme.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.net.Uri;

/**
 * Gives the URI that the HTML screen hands to another app.
 */
public class UriConverter {
	/**
	 * The code names the kind of link the caller launches (5432 dial, sms and store links, 5418 mail and
	 * map links, 5383 video links); each kind is launched with the URI as the page gave it.
	 */
	public static Uri rewrite(Uri uri, int code) {
		return uri;
	}

	/** The URI in its normal form: scheme in lower case. */
	public static Uri resolve(Uri uri) {
		return uri.normalizeScheme();
	}
}
