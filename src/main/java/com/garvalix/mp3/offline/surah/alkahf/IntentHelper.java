/*
 * Turns links from the app's pages into actions. Plain URLs and store links go to whatever app
 * views them, and sms-style links become compose intents. An andromo link names a class in this
 * package, which is started as an activity or run through its runIntent method. The two static
 * build settings decide which store link form applies.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Starts the intents of the HTML screen and the store link.
 */
public class IntentHelper {
	/** Build settings: the store this build is for. Neither is set in this build (Google Play). */
	static boolean amazonBuild = false;
	/** A custom store's link, "%s" standing for the app's package name; empty when there is none. */
	static String customMarketUrl = "";

	/** Opens the URL in the app that views it; throws ActivityNotFoundException when there is none. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** An intent that writes a message to the number of an sms or smsto link (scheme kept), with its body text if any. */
	public static Intent createMessageIntent(Uri uri, String scheme) {
		String part = uri.getEncodedSchemeSpecificPart();
		String body = null;
		// Example: "smsto:555?body=Hi%20there" with scheme "smsto" gives body "Hi there" and data
		// "smsto:555".
		int q = part.indexOf('?');
		if (q >= 0) {
			for (String param : part.substring(q + 1).split("&")) {
				// With several body parameters, the last one wins.
				if (param.startsWith("body="))
					body = Uri.decode(param.substring(5));
			}
			part = part.substring(0, q);
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + part));
		if (body != null)
			intent.putExtra("sms_body", body);
		return intent;
	}

	/**
	 * Opens the part of the app that an andromo link names: "andromo://Html112548/page.html" starts that
	 * activity with the page, "andromo://Market288998" runs the store link. False when nothing opened.
	 */
	public static boolean openInternalUri(Context context, Uri uri) {
		try {
			// The URI's authority is taken as a simple class name in this package, so an unknown
			// name throws ClassNotFoundException and yields false.
			Class<?> part = Class.forName(IntentHelper.class.getPackage().getName() + "." + uri.getAuthority());
			if (Activity.class.isAssignableFrom(part)) {
				Intent intent = new Intent(context, part);
				String page = uri.getPath();
				// A path of just "/" carries no page, so no NAVIGATION_PAGE extra is added.
				if (page != null && page.length() > 1)
					intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.NAVIGATION_PAGE", page);
				context.startActivity(intent);
			}
			else {
				// Any other class needs a no-argument constructor and a public runIntent(Context);
				// an exception thrown by runIntent itself also ends in false.
				part.getMethod("runIntent", Context.class).invoke(part.getDeclaredConstructor().newInstance(), context);
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static boolean isAmazonBuild() {
		return amazonBuild;
	}

	/** The package name of a "details?id=..." store link; empty for any other link. */
	public static String getAmazonPackageName(String link) {
		if (!link.startsWith("details?"))
			return "";
		// Example: "details?id=com.example.app&hl=en" skips the 8 characters of "details?" and
		// returns "com.example.app".
		for (String param : link.substring(8).split("&")) {
			if (param.startsWith("id="))
				return param.substring(3);
		}
		return "";
	}

	public static boolean usesCustomMarket() {
		return customMarketUrl.length() > 0;
	}

	/** The custom store's URL for the package of the link; empty when the link names none. */
	public static String getCustomMarketUrl(Context context, String link) {
		String packageName = getAmazonPackageName(link);
		if (packageName.length() == 0)
			return "";
		// Each %s in customMarketUrl is replaced by the package name taken from the link.
		return String.format(customMarketUrl, packageName);
	}

	/** Opens the store URL; with no store app, the fallback URL; with neither, a message. */
	public static void openMarketLink(Context context, String url, String fallbackUrl) {
		try {
			openUrl(context, url);
		}
		catch (ActivityNotFoundException e) {
			try {
				openUrl(context, fallbackUrl);
			}
			catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
