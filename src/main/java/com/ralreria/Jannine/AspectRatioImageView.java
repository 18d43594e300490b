/*
 * An ImageView whose onMeasure resizes one or both sides so the drawable keeps its intrinsic
 * aspect ratio. The constructor reads the flags and ratios from XML attributes once. onMeasure can
 * first shrink the available content area to a fraction of a chosen ancestor's size. It then picks
 * one of three sizing branches from the adjustDimension bits and passes EXACTLY specs to
 * ImageView's own measuring. Without a drawable, with no adjust bit set, or with a non-positive
 * intrinsic size, it measures like a plain ImageView.
 */
package com.ralreria.Jannine;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Bit flags for the adjustDimension attribute: 1 selects width and 2 selects height, so a
	 * value of 3 sets both and the image is fitted inside both sides.
	 */
	private static final int ADJUST_WIDTH = 1;
	private static final int ADJUST_HEIGHT = 2;

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings("unused")
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable
				.AspectRatioImageView, defStyle, 0);
		// Both flags are read from the same integer, so one attribute value can turn on either
		// branch or both; the default of 0 turns on neither.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0)
				& ADJUST_WIDTH) == ADJUST_WIDTH;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0)
				& ADJUST_HEIGHT) == ADJUST_HEIGHT;
		// id of the ancestor whose size limits this view
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent,
				View.NO_ID);
		// A ratio of 1.0 on both axes turns off the ancestor cap in onMeasure, even when
		// ratioParent is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray is recycled only after every value has been read; the fields are final,
		// so they cannot change after construction.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specModeW = MeasureSpec.getMode(widthMeasureSpec);
		int specModeH = MeasureSpec.getMode(heightMeasureSpec);
		int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
		int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
		int padding = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Sizes left for the image itself once padding is removed; with an UNSPECIFIED spec of
		// size 0 these values go negative.
		double contentWidth = specSizeW - padding;
		double contentHeight = specSizeH - paddingHeight;
		// Walks up the view tree to the first ancestor with the matching id and caps the content
		// area at that ancestor's size times the ratio. If no ancestor matches, the loop ends at
		// the first parent that is not a View and nothing is capped.
		if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			while (parent instanceof View) {
				View v = (View) parent;
				if (v.getId() == ratioParentId) {
					ViewGroup.LayoutParams vlp = v.getLayoutParams();
					if (vlp != null) {
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead. Example: a measured width of 1000, widthRatio 0.5 and padding
						// 20 give 480, so a content width of 700 drops to 480.
						double ancestorWidth = vlp.width > 0 ? vlp.width :
								v.getMeasuredWidth();
						ancestorWidth *= widthRatio;
						double ancestorHeight = vlp.height > 0 ? vlp.height :
								v.getMeasuredHeight();
						ancestorHeight *= heightRatio;
						ancestorWidth -= padding;
						ancestorHeight -= paddingHeight;
						// The cap only ever shrinks the area; a non-positive result, as when the
						// ancestor has not been measured yet, leaves the spec size in place.
						if (ancestorWidth > 0 && contentWidth > ancestorWidth)
							contentWidth = ancestorWidth;
						if (ancestorHeight > 0 && contentHeight > ancestorHeight)
							contentHeight = ancestorHeight;
					}
					break;
				}
				parent = v.getParent();
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				// Keep aspect ratio and fit within both width and height.
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, and those fall back to normal
				// measuring.
				if (w > 0 && h > 0) {
					// The smaller scale wins, so the image fits both sides; abs keeps the factor
					// non-negative when padding exceeds the spec size. Example: a 200x100 drawable
					// in a 480x400 area gives min(2.4, 4) = 2.4, which makes the image 480x240.
					double factor = Math.min(Math.abs(contentWidth / w),
							Math.abs(contentHeight / h));
					w *= factor;
					h *= factor;
					// resize
					int widthSpec = MeasureSpec.makeMeasureSpec((int) (0.5 + w)
							+ padding, MeasureSpec.EXACTLY);
					// Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
					// is added back because a spec covers the whole view.
					int heightSpec = MeasureSpec.makeMeasureSpec(
							(int) (0.5 + h) + paddingHeight, MeasureSpec.EXACTLY);
					// set the measured dimensions by calling this method
					super.onMeasure(widthSpec, heightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				// Keep aspect ratio, height follows the width.
				double w = d.getIntrinsicWidth();
				if (w > 0) {
					// The height scales with the content width while the width spec passes through
					// unchanged; a 200x100 drawable at width 480 gets a height of 480 * 100 / 200
					// = 240.
					double h = contentWidth * d.getIntrinsicHeight() / w;
					// resize
					int heightSpec = MeasureSpec.makeMeasureSpec(
							(int) (0.5 + h) + paddingHeight, MeasureSpec.EXACTLY);
					// set the measured heights by calling this method
					super.onMeasure(widthMeasureSpec, heightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				// Keep aspect ratio, width follows the height.
				double h = d.getIntrinsicHeight();
				if (h > 0) {
					// The width scales with the content height while the height spec passes
					// through unchanged; a 200x100 drawable at height 240 gets a width of 480.
					double w = contentHeight * d.getIntrinsicWidth() / h;
					// resize
					int widthSpec = MeasureSpec.makeMeasureSpec((int) (0.5 + w)
							+ padding, MeasureSpec.EXACTLY);
					// set the measured widths by calling this method
					super.onMeasure(widthSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
