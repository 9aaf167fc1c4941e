/*
 * Sizes an image view so its box follows the drawable's aspect ratio, and the matchDimension
 * attribute chooses which side is derived from the other. The constructor reads every setting once
 * into final fields. onMeasure first shrinks the space it may use to a fraction of a chosen
 * ancestor's size. It then builds exact measure specs from the drawable's intrinsic size and hands
 * them to ImageView. Padding is taken out before scaling and added back to each spec it builds.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchHeight;
	private final boolean matchWidth;
	/**
	 * Fractions applied to the size of the ancestor named by viewId to cap the available width and
	 * height. The ancestor is only searched for when at least one of them differs from 1.0.
	 */
	private final double heightRatio;
	private final double widthRatio;
	/**
	 * Resource id of the ancestor whose size caps this view, or View.NO_ID when there is none.
	 */
	private final int viewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
	        int defStyle) {
	    super(context, attrs, defStyle);
	    final TypedArray a = context.obtainStyledAttributes(attrs,
	            R.styleable.AspectRatioImageView, defStyle, 0);
	    // matchDimension is a bit mask: 1 sets matchWidth, 2 sets matchHeight, and 3 sets
	    // both. The default of 0 sets neither, so the view measures like a plain ImageView.
	    matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 1) == 1;
	    matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 2) == 2;
	    // NO_ID means no ancestor cap. Both ratios default to 1.0.
	    viewId = a.getResourceId(R.styleable.AspectRatioImageView_maxRatioView, View.NO_ID);
	    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_maxWidthRatio, 1.0f);
	    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_maxHeightRatio, 1.0f);
	    a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec); 
		
		// Space for the image itself is the spec size less padding. The branches below scale the
		// drawable into this space and then add the padding back.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - 
				(getPaddingLeft() + getPaddingRight());
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - 
				(getPaddingTop() + getPaddingBottom());
		
		// Caps the space by the ancestor with id viewId. Example: that ancestor has a layout width
		// of 1000, widthRatio is 0.5 and horizontal padding totals 20, so vw is 480 and an
		// available width of 600 drops to 480.
		if (viewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			double vw = -1.0;
			double vh = -1.0;
			ViewParent parent = this.getParent();
			// Stops at the first ancestor with the id. The loop also ends at the first parent that
			// is not a View; vw and vh then stay at -1 and no cap applies.
			while (parent instanceof View) {
				View parentView = (View) parent;
				if (parentView != null && parentView.getId() == viewId) {
					ViewGroup.LayoutParams parentParams = 
					        parentView.getLayoutParams();
					if (parentParams != null) {
					    // A positive layout size is a fixed dimension. MATCH_PARENT and
					    // WRAP_CONTENT are negative, so in those cases the ancestor's measured
					    // size from its latest measure pass is used instead.
					    if (parentParams.width > 0) {
					        vw = parentParams.width;
					    } else {
					        vw = parentView.getMeasuredWidth();
					    }
					    vw = vw * widthRatio;
					    vw -= (getPaddingLeft() + getPaddingRight());
					    
					    if (parentParams.height > 0) {
                            vh = parentParams.height;
                        } else {
                            vh = parentView.getMeasuredHeight();
                        }					    
		                vh = vh * heightRatio;
		                vh -= (getPaddingTop() + getPaddingBottom());
					}
					break;
				} else {
					parent = parentView.getParent();
				}
			}
			// A cap can only lower the available size, never raise it, and a non-positive cap is
			// ignored.
			if (vw > 0.0) {
				if (availableWidth > vw) {
					availableWidth = vw;
				}
			}
			if (vh > 0.0) {
				if (availableHeight > vh) {
					availableHeight = vh;
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			// With both flags set, the drawable is fitted inside the space with one uniform scale.
			// Example: 300x400 available and a 150x100 drawable give scales 2 and 4. The smaller
			// one, 2, yields 300x200 plus padding, and both specs are EXACTLY.
			if (matchWidth && matchHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// A drawable with no intrinsic size reports -1, so it falls back to normal
				// measuring.
				if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
					double s1 = Math.abs(
							availableWidth / intrinsicWidth);
					double s2 = Math.abs(
							availableHeight / intrinsicHeight);
					double scale = Math.min(s1, s2);
					// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
					int componentWidth = (int) (
							(scale * intrinsicWidth) + 0.5);
					int componentHeight = (int) (
							(scale * intrinsicHeight) + 0.5);					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(componentWidth + 
							        (getPaddingLeft() + getPaddingRight()), 
							        MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec(componentHeight +
									(getPaddingTop() + getPaddingBottom()), 
									MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (matchWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// Width keeps the incoming spec, capped by the ancestor, and height follows the
				// ratio. Example: 300 available with a 150x100 drawable gives 200. A drawable with
				// no intrinsic size uses normal measuring.
				if (intrinsicWidth > 0.0) {
					int componentHeight = (int) (
							(availableWidth * intrinsicHeight / 
									intrinsicWidth) + 0.5);
					// The width spec reuses the incoming mode with the possibly capped size. Only
					// the derived height is forced to EXACTLY.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) availableWidth +
							(getPaddingLeft() + getPaddingRight()), widthMode),
							MeasureSpec.makeMeasureSpec(componentHeight + 
									(getPaddingTop() + getPaddingBottom()), 
									MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (matchHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// This mirrors the width case: height keeps the incoming mode and width follows
				// the ratio. Example: 200 available with a 150x100 drawable gives a width of 300.
				if (intrinsicHeight > 0.0) {
					int componentWidth = (int) (
							(availableHeight * intrinsicWidth / 
									intrinsicHeight) + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(componentWidth + 
							(getPaddingLeft() + getPaddingRight()), 
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) availableHeight +
							(getPaddingTop() + getPaddingBottom()), heightMode));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else {
				// With no match flag set, the ancestor cap computed above has no effect.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
	}
}
