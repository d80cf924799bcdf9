/*
 * Moves the attached child view up so it clears any SyncStatusBar it depends on inside a
 * CoordinatorLayout, and can fade or scale that child out to GONE and back in. Dependency
 * callbacks recompute the child's vertical translation from each bar's position and height, and
 * reset it to zero when a bar is removed. The hide and show helpers share one currAnim slot: each
 * cancels whatever is running before starting its own, so the latest request wins. On API 14 and
 * up they use ViewCompat's property animator, and below that view Animation objects;
 * CancellableAnim wraps either kind so both can be cancelled.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import java.util.List;

public class CoordinateSyncBarTranslateBehavior extends CoordinatorLayout.Behavior<View> {
	/**
	 * Last started hide or show animation, kept only so the next one can cancel it; null until the
	 * first.
	 */
	private CancellableAnim currAnim;
	/**
	 * Tracks whether a fade hide is outstanding, so a scroll starts only one hide and a stop only
	 * one show.
	 */
	private boolean childShown = true;

	public CoordinateSyncBarTranslateBehavior(final Context context,
											  final AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	/**
	 * Returns the smallest of 0 and each SyncStatusBar dependency's translationY minus its height,
	 * so the result is never positive. A 48 px bar at rest gives -48, lifting the child by the
	 * bar's height; the same bar translated down by 48 gives 0.
	 */
	private float getFabTranslationYForSnackbar(final CoordinatorLayout parent,
												final View fab) {
		float minOffset = 0;
		final List<View> dependencies = parent.getDependencies(fab);

		for (int i = 0, z = dependencies.size(); i < z; i++) {
			final View view = dependencies.get(i);
			if (view instanceof SyncStatusBar) {
				minOffset = Math.min(minOffset,
						ViewCompat.getTranslationY(view) - view.getHeight());
			}
		}

		return minOffset;
	}

	@Override
	public boolean layoutDependsOn(final CoordinatorLayout parent,
								   final View child,
								   final View dependency) {
		return dependency instanceof SyncStatusBar;
	}

	@Override
	public boolean onDependentViewChanged(final CoordinatorLayout parent,
										  final View child,
										  final View dependency) {
		float translationY = getFabTranslationYForSnackbar(parent, child);
		child.setTranslationY(translationY);
		// False tells CoordinatorLayout the child's size and position were not changed; only its
		// translation was.
		return false;
	}

	@Override
	public void onDependentViewRemoved(final CoordinatorLayout parent,
									   final View child,
									   final View dependency) {
		// Any removed bar resets the child to its resting position, even if other bars remain.
		child.setTranslationY(0);
	}

	protected void onFadeHide(View v) {
		if (currAnim != null) {
			currAnim.cancel();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
			animator.alpha(0);
			animator.setDuration(200);
			// When the fade ends the listener sets the view GONE, so it no longer takes layout
			// space.
			animator.setListener(new ViewGoneListener(v));
			currAnim = new CancellableAnim(animator);
		} else {
			Animation anim = new AlphaAnimation(1, 0);
			anim.setDuration(200);
			anim.setAnimationListener(new ViewGoneListener(v));
			v.startAnimation(anim);
			currAnim = new CancellableAnim(anim);
		}

	}

	protected void onFadeShow(View v) {
		if (currAnim != null) {
			currAnim.cancel();
		}
		// Made visible before animating, since a previous hide may have left it GONE.
		v.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
			animator.alpha(1);
			animator.setDuration(200);
			// Clears the gone-listener a previous hide attached to this view's animator, so the
			// end of the show cannot hide it again.
			animator.setListener(null);
			currAnim = new CancellableAnim(animator);
		} else {
			Animation anim = new AlphaAnimation(0, 1);
			anim.setDuration(200);
			anim.setAnimationListener(null);
			v.startAnimation(anim);
			currAnim = new CancellableAnim(anim);
		}

	}

	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout,
							   View child,
							   View target,
							   int dxConsumed,
							   int dyConsumed,
							   int dxUnconsumed,
							   int dyUnconsumed) {
		if (childShown) {
			childShown = false;
			onFadeHide(child);
		}
	}

	protected void onScaleHide(View v) {
		if (currAnim != null) {
			currAnim.cancel();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
			animator.scaleX(0);
			animator.scaleY(0);
			animator.setDuration(200);
			animator.setListener(new ViewGoneListener(v));
			currAnim = new CancellableAnim(animator);
		} else {
			// Both axes shrink to 0 around the view's centre.
			Animation anim = new ScaleAnimation(1, 0, 1, 0,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(200);
			anim.setAnimationListener(new ViewGoneListener(v));
			v.startAnimation(anim);
			currAnim = new CancellableAnim(anim);
		}

	}

	protected void onScaleShow(View v) {
		if (currAnim != null) {
			currAnim.cancel();
		}
		v.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
			animator.scaleX(1);
			animator.scaleY(1);
			animator.setDuration(200);
			animator.setListener(null);
			currAnim = new CancellableAnim(animator);
		} else {
			Animation anim = new ScaleAnimation(0, 1, 0, 1,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(200);
			anim.setAnimationListener(null);
			v.startAnimation(anim);
			currAnim = new CancellableAnim(anim);
		}

	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
									   View child,
									   View directTargetChild,
									   View target,
									   int nestedScrollAxes) {
		return false;
	}

	@Override
	public void onStopNestedScroll(CoordinatorLayout coordinatorLayout,
								   View child,
								   View target) {
		if (!childShown) {
			childShown = true;
			onFadeShow(child);
		}
	}

	private static class ViewGoneListener extends
			ViewPropertyAnimatorListenerAdapter implements Animation.AnimationListener {

		private View view;

		public ViewGoneListener(View view) {
			this.view = view;
		}

		@Override
		public void onAnimationEnd(View view) {
			view.setVisibility(View.GONE);
		}

		/**
		 * The property animator passes the view, while Animation's callback has none, so this
		 * overload uses the stored field.
		 */
		@Override
		public void onAnimationEnd(Animation animation) {
			view.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	private static class CancellableAnim {
		private ViewPropertyAnimatorCompat animator;
		private Animation animation;

		public CancellableAnim(ViewPropertyAnimatorCompat anim) {
			animator = anim;
		}

		public CancellableAnim(Animation anim) {
			animation = anim;
		}

		/**
		 * Each constructor sets only one of the two fields; cancel stops whichever it holds.
		 */
		public void cancel() {
			if (animator != null) {
				animator.cancel();
			}
			if (animation != null) {
				animation.cancel();
			}
		}
	}

}
