/*
 * Static lookups of the theme style and label resource id from the application info, and of a
 * string by its resource id.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.content.Context;

/** The app's theme and label as the manifest gives them. */
public final class ThemeResolver {
	private ThemeResolver() {
	}

	public static int resolveThemeStyle(Context ctx) {
		return ctx.getApplicationInfo().theme;
	}

	/** The resource id of the app's label. */
	public static int resolveLabelId(Context ctx) {
		return ctx.getApplicationInfo().labelRes;
	}

	/**
	 * Pass it resolveLabelId's result to get the label text.
	 */
	public static String resolve(Context ctx, int id) {
		return ctx.getString(id);
	}
}
