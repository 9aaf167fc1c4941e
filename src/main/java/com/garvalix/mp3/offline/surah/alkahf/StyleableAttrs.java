package com.garvalix.mp3.offline.surah.alkahf;

/** Attribute arrays of the app's custom views, as aapt orders them (see res/values/attrs.xml). */
public final class StyleableAttrs {
	private StyleableAttrs() {
	}

	public static final class Styleable {
		/** 0 matchDimension, 1 maxHeightRatio, 2 maxRatioView, 3 maxWidthRatio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
