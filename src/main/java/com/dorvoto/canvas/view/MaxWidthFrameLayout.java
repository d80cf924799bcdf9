/*
 * Caps the width a frame layout measures to a maxWidth dimension read from its XML attributes, and
 * leaves the height spec untouched.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvoto.canvas.R;

/**
 * A frame layout that doesn't grow beyond a maxWidth attribute
 * @see com.dorvoto.canvas.R.styleable#MaxWidthFrameLayout
 */
public class MaxWidthFrameLayout extends FrameLayout {
	private int maxWidth;

	public MaxWidthFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxWidthFrameLayout, 0, 0);
		// getDimension returns pixels, truncated here; -1 marks an absent attribute and turns the
		// cap off.
		maxWidth = (int) a.getDimension(R.styleable.MaxWidthFrameLayout_maxWidth, -1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (maxWidth != -1) {
			int specMaxWidth = MeasureSpec.getSize(widthMeasureSpec);
			// Example: a parent offering 1200px with maxWidth 800 gets an EXACTLY 800 spec; an
			// offer of 600 passes through unchanged, mode included.
			if (specMaxWidth > maxWidth) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
