/*
 * A TextView whose background is a rounded rectangle in one colour by default and another while
 * pressed, with the corner radius reset on every layout to half the height.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.TextView;

import com.dorvoto.R;

public class PillView extends TextView {

	private GradientDrawable defaultState;
	private GradientDrawable pressedState;

	public PillView(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultState = create(R.color.pill_background_default);
		pressedState = create(R.color.pill_background_pressed);

		StateListDrawable stateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first state that matches, and WILD_CARD matches everything,
		// so the pressed entry must be added first.
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedState);
		stateListDrawable.addState(StateSet.WILD_CARD, defaultState);
		// setBackground exists only from API 16; older versions use the deprecated setter.
		if(Build.VERSION.SDK_INT >= 16) {
			setBackground(stateListDrawable);
		} else {
			setBackgroundDrawable(stateListDrawable);
		}
	}

	private GradientDrawable create(int colorResId) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(ContextCompat.getColor(getContext(), colorResId));
		return drawable;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A height of 48 gives radius 24, which makes both ends fully round; odd heights round
		// down through integer division.
		pressedState.setCornerRadius(getHeight() / 2);
		defaultState.setCornerRadius(getHeight() / 2);
	}
}
