package com.dorvoto.api.images;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Wraps a drawable and draws it at its intrinsic size, centred in the bounds it is given, without
 * scaling it.
 */
public class CenteredDrawable extends Drawable {
	private Drawable other;
	
	public CenteredDrawable(Drawable other) {
		this.other = other;
	}
	
	public CenteredDrawable(Context ctx, int resId) {
		this(ContextCompat.getDrawable(ctx, resId));
	}

	@Override
	public void draw(Canvas canvas) {
		other.draw(canvas);
	}

	@Override
	public int getOpacity() {
		// Returning 0 tells the framework the opacity is unknown.
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		
		int thumbWidth  = other.getIntrinsicWidth();
		int thumbHeight = other.getIntrinsicHeight();
		
		int cellWidth  = right - left;
		int cellHeight = bottom - top;
		
		// Child bounds are offset from left and top so the icon is centred in the cell. For a
		// 100x80 cell at the origin and a 40x20 icon this gives (30,30,70,50).
		other.setBounds(left + cellWidth / 2 - thumbWidth / 2,
						top + cellHeight / 2 - thumbHeight / 2,
						left + cellWidth / 2 + thumbWidth / 2,
						top + cellHeight / 2 + thumbHeight / 2);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

}
