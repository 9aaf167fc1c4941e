/*
 * Reads colours and styles from a theme. getThemeResource builds a copy of a context's theme with
 * a style laid over it, and that Theme can go to getPrimaryColor and blend. Each of those two
 * reads one attribute through a TypedArray and recycles it before returning.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Colours and styles read from the theme. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	public static int resolveColorAttr(Context ctx, int attr) {
		TypedValue value = new TypedValue();
		ctx.getTheme().resolveAttribute(attr, value, true);
		// A non-zero resourceId means the attribute points at a colour resource, which
		// ContextCompat loads; otherwise data holds the literal colour, and 0 if the attribute was
		// not found.
		return value.resourceId != 0 ? ContextCompat.getColor(ctx, value.resourceId) : value.data;
	}

	/** The style that a theme attribute names, or 0 when the theme sets none. */
	public static int resolveThemeAttr(Context ctx, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is false, so the reference to the style itself comes back instead of being
		// followed.
		if (ctx.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	/** The context's theme with the given style laid over it. */
	public static Resources.Theme getThemeResource(Context ctx, int themeId) {
		Resources.Theme theme = ctx.getResources().newTheme();
		theme.setTo(ctx.getTheme());
		// force is true, so the style's values replace any the copied theme already sets.
		theme.applyStyle(themeId, true);
		return theme;
	}

	/** The theme's primary text colour. */
	public static int getPrimaryColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	/** The colour faded by the theme's disabledAlpha, as for a control that is off. */
	public static int blend(Resources.Theme theme, int color) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Only alpha changes: an opaque colour under disabledAlpha 0.5 gets alpha round(255 × 0.5)
		// = 128.
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}
}
