/*
 * Scales the image to fill the view while keeping its aspect ratio, centred horizontally and
 * pinned to the top. It does this by rebuilding the image matrix whenever the frame changes or a
 * new drawable is set.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Displays the top center of the image with scaling preserved.
 */
public class CenterTopImageView extends ImageView {
	private boolean mHasFrame;
	private Matrix mMatrix = new Matrix();

	public CenterTopImageView(Context context, AttributeSet attributes) {
		super(context, attributes, 0);
	}

	/**
	 * Sets up the scale matrix depending on the specified size.
	 */
	private void setupScaleMatrix(int width, int height) {
		// The size is unknown before the first frame; setFrame runs this again once the size is
		// set.
		if (!mHasFrame)
			return;

		Drawable drawable = getDrawable();
		if (drawable == null)
			return;

		Matrix matrix = mMatrix;

		int drawable_width = drawable.getIntrinsicWidth();

		// The larger ratio makes the image cover both sides. Example: a 200x100 view with a
		// 100x100 drawable gives scale 2. Translating by -50, scaling to -100..100 and shifting by
		// +100 lands the image on 0..200, so the top 100 of its 200 pixel height shows.
		float scale = Math.max(height / (float) drawable.getIntrinsicHeight(),
			width / (float) drawable_width);

		matrix.setTranslate(-drawable_width / 2f, 0);
		matrix.postScale(scale, scale, 0, 0);
		matrix.postTranslate(width / 2f, 0);

		setImageMatrix(matrix);
	}

	protected boolean setFrame(int left, int top, int right, int bottom) {
		boolean changed = super.setFrame(left, top, right, bottom);

		if (changed) {
			mHasFrame = true;
			setupScaleMatrix(right - left, bottom - top);
		}

		return changed;
	}

	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);

		setupScaleMatrix(getWidth(), getHeight());
	}
}
