/*
 * A white-text badge whose blue background corners are rebuilt on every layout with a radius of
 * half the view's height, so a square view becomes a circle and a wide one a pill.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorvoto.R;

import java.util.Arrays;

public class NumberIndicator extends TextView {
	public NumberIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		setTextColor(ContextCompat.getColor(getContext(), R.color.white));
		int height = getHeight();
		height /= 2;
		float[] corners = new float[8];
		// All eight values, an x and y radius per corner, are half the height; a height of 40
		// gives radius 20.
		Arrays.fill(corners, height);

		RoundRectShape roundRectShape = new RoundRectShape(corners, null, null);
		ShapeDrawable drawable = new ShapeDrawable(roundRectShape);
		drawable.getPaint().setColor(ContextCompat.getColor(getContext(), R.color.app_blue));
		setBackgroundDrawable(drawable);
	}
}
