/*
 * Measures an image view so its drawable keeps its intrinsic aspect ratio, optionally capped by a
 * fraction of an ancestor view's size. The constructor reads a two-bit adjust mask, an ancestor id
 * and two ratios from styled attributes. onMeasure first shrinks the available content box using
 * that ancestor, then picks a scaling branch from the two adjust flags. When there is no drawable
 * or no usable intrinsic size, it falls back to the default ImageView measurement.
 */
package com.torneTo.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// adjust_view_bounds is read as a bit mask: 1 sets only adjustWidth, 2 only adjustHeight,
		// 3 both, and the default 0 leaves both off.
		this.adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust_view_bounds, 0) & 1) == 1;
		this.adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust_view_bounds, 0) & 2) == 2;

		// Without a ratio view there is no ancestor lookup; it also needs a ratio other than 1.
		this.ratioViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratio_view_id, View.NO_ID);

		// Both ratios default to 1, which by itself turns the ancestor cap off.
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_width_ratio, 1);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_height_ratio, 1);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int viewPaddingWidth = getPaddingLeft() + getPaddingRight();
		int viewPaddingHeight = getPaddingTop() + getPaddingBottom();

		// The spec mode is ignored here, so AT_MOST and EXACTLY sizes are treated alike as the
		// content box minus padding.
		double boundedWidth = MeasureSpec.getSize(widthMeasureSpec) - viewPaddingWidth;
		double boundedHeight = MeasureSpec.getSize(heightMeasureSpec) - viewPaddingHeight;

		/*
		 * Try to adjust the dimensions relative to another view.
		 */
		if ((this.ratioViewId != View.NO_ID) && (this.widthRatio != 1 || this.heightRatio != 1)) {
			// The search starts at the direct parent and climbs View ancestors; a parent that is
			// not a View ends it with no cap applied.
			View ratioView = (getParent() instanceof View) ? (View) getParent() : null;

			while (ratioView != null)
			{
				if(ratioView.getId() == this.ratioViewId) {
					ViewGroup.LayoutParams layoutParams = ratioView.getLayoutParams();

					if (layoutParams != null) {
						// A positive layout width, a fixed pixel size, is preferred to the
						// measured width because MATCH_PARENT and WRAP_CONTENT are negative
						// constants; e.g. width 400 with widthRatio 0.5 and 20 px of padding caps
						// the content at 180.
						double relativeViewWidth = (layoutParams.width > 0)
								? layoutParams.width * this.widthRatio - viewPaddingWidth
								: ratioView.getMeasuredWidth() * this.widthRatio - viewPaddingWidth;

						double relativeViewHeight = (layoutParams.height > 0)
								? layoutParams.height * this.heightRatio - viewPaddingHeight
								: ratioView.getMeasuredHeight() * this.heightRatio - viewPaddingHeight;

						// Caps only tighten: a bound is lowered, never raised, and a cap of zero
						// or less is ignored.
						if (relativeViewWidth > 0 && boundedWidth > relativeViewWidth) {
							boundedWidth = relativeViewWidth;
						}

						if (relativeViewHeight > 0 && boundedHeight > relativeViewHeight) {
							boundedHeight = relativeViewHeight;
						}
					}

					// Only the nearest matching ancestor is used, and the search stops there even
					// when it has no layout params.
					break;
				}

				ratioView = (ratioView.getParent() instanceof View) ? (View) ratioView.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();

		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (this.adjustWidth && this.adjustHeight) {
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();

			// A drawable without an intrinsic size, such as a color that reports -1, cannot supply
			// a ratio.
			if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// The smaller scale wins so the image fits both bounds; e.g. a 200x100 drawable in
				// a 300x300 box gives min(1.5, 3) = 1.5, so content 300x150 plus padding, both
				// EXACTLY.
				double multiplier = Math.min(Math.abs(boundedWidth / intrinsicWidth), Math.abs(boundedHeight / intrinsicHeight));

				// Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
				double adjustedWidthSize = (int) (intrinsicWidth * multiplier + 0.5) + viewPaddingWidth;
				double adjustedHeightSize = (int) (intrinsicHeight * multiplier + 0.5) + viewPaddingHeight;

				super.onMeasure(
					MeasureSpec.makeMeasureSpec((int) adjustedWidthSize, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) adjustedHeightSize, MeasureSpec.EXACTLY)
				);
			}
		} else if (this.adjustWidth) {
			double intrinsicWidth = drawable.getIntrinsicWidth();

			if (intrinsicWidth > 0) {
				// Height follows the bounded width while the width spec passes through unchanged;
				// e.g. width 300 for a 200x100 drawable gives 300*100/200 = 150, plus vertical
				// padding.
				double adjustedHeightSize = boundedWidth * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5;

				super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec((int) adjustedHeightSize + viewPaddingHeight, MeasureSpec.EXACTLY)
				);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (this.adjustHeight) {
			double intrinsicHeight = drawable.getIntrinsicHeight();

			if (intrinsicHeight > 0) {
				// The mirror case: width follows the bounded height and the height spec is kept as
				// given.
				double adjustedWidthSize = boundedHeight * drawable.getIntrinsicWidth() / intrinsicHeight + 0.5;

				super.onMeasure(
					MeasureSpec.makeMeasureSpec((int) adjustedWidthSize + viewPaddingWidth, MeasureSpec.EXACTLY),
					heightMeasureSpec
				);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
