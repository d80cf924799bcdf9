/*
 * Tells a listener about each touch event that reaches this layout's interception step, while
 * still letting the child views receive the event.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A relative layout that supports touch interception with listeners
 */
public class RelativeTouchInterceptor extends RelativeLayout {
	private OnTouchInterceptListener onTouchInterceptListener;

	public RelativeTouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With a listener set, the superclass interception is skipped and false is returned, so
		// the layout never takes the gesture away from its children.
		if (onTouchInterceptListener != null) {
			onTouchInterceptListener.onTouchIntercepted();
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public void setOnTouchInterceptListener(OnTouchInterceptListener onTouchInterceptListener) {
		this.onTouchInterceptListener = onTouchInterceptListener;
	}

	public interface OnTouchInterceptListener {
		void onTouchIntercepted();
	}
}
