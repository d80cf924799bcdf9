/*
 * Shows or hides a view with a 150 ms alpha or scale animation driven by a ValueAnimator. When a
 * hide finishes, the view is set to finalVisibility. current holds the running animator and is
 * shared by showWithFade and showWithScale. A new call cancels it and starts from the view's
 * present alpha or scale.
 */
package com.dorvoto.toolbox;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

public class ViewFader {
	private View view;
	private ValueAnimator current;
	/**
	 * GONE unless the three-argument constructor sets another value.
	 */
	private int finalVisibility = View.GONE;

	public ViewFader(View view) {
		this.view = view;
	}

	public ViewFader(View view, int initialVisibilty) {
		this.view = view;
		this.view.setVisibility(initialVisibilty);
	}

	public ViewFader(View view, int visibility, int finalVisibility) {
		this.view = view;
		this.finalVisibility = finalVisibility;
		this.view.setVisibility(visibility);
	}

	private void showAnim(final boolean show, float fromValue, float toValue, ValueAnimator.AnimatorUpdateListener listener) {
		// Showing a visible view that is not animating or hiding a view that is not visible does
		// nothing, so repeated calls do not restart the animation.
		if (show && view.getVisibility() == View.VISIBLE && current == null || (show == false && view.getVisibility() != View.VISIBLE))
			return;

		// Cancelling runs the old onAnimationEnd, which clears current and, for an interrupted
		// hide, applies finalVisibility; the next line then makes a shown view VISIBLE again.
		if (current != null)
			current.cancel();

		// A hide keeps the current visibility while it animates; only the end listener changes it.
		view.setVisibility(show ? View.VISIBLE : view.getVisibility());

		current = ValueAnimator.ofFloat(fromValue, toValue);

		current.addUpdateListener(listener);

		current.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				current = null;
				view.setVisibility(!show ? finalVisibility : view.getVisibility());
			}
		});
		current.setDuration(150);
		current.start();
	}

	public void showWithFade(final boolean show) {
		// Example: a fade-out stopped at alpha 0.4 by showWithFade(true) runs from 0.4 to 1. With
		// no animation running, a show starts from 0.
		float fromValue = current != null ? view.getAlpha() : (show ? 0 : 1);
		float toValue = show ? 1 : 0;

		showAnim(show, fromValue, toValue, new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				view.setAlpha((Float) a.getAnimatedValue());
			}
		});
	}

	public void showWithScale(final boolean show) {
		float fromValue = current != null ? view.getScaleX() : (show ? 0 : 1);
		float toValue = show ? 1 : 0;

		showAnim(show, fromValue, toValue, new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				view.setScaleX((Float) a.getAnimatedValue());
				view.setScaleY((Float) a.getAnimatedValue());
			}
		});
	}

}
