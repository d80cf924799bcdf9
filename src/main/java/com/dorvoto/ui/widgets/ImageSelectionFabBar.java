/*
 * Morphs a floating action button into a bar of image-source buttons and back. A click on the fab
 * calls showBar, which builds the forward animation with initAnim(false). showFab(true) builds the
 * reverse with initAnim(true), and showFab(false) jumps straight to the fab state after cancelling
 * any running animation. showAnim and hideAnim are non-null only while their animation runs, and
 * isShowingBar/isShowingFab read them as well as visibility, so repeated calls during an animation
 * do nothing. FabBox draws the plain circle that moves and scales, and initAnim reads view sizes
 * and positions, so it gives correct geometry only after layout.
 */
package com.dorvoto.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorvoto.R;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectionFabBar extends FrameLayout implements View.OnClickListener {

	/**
	 * Set by showBar and cleared by its end listener; Animator.cancel also ends the animation, so
	 * a cancel clears it too.
	 */
	private       Animator showAnim;
	private       Animator hideAnim;
	private       View     fab;
	private       ViewGroup bar;
	private FabBox      drawCircleView;
	private ViewGroup   fabWrapper;

	private OnClickListener onClickListener;

	public ImageSelectionFabBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflating with this as root attaches the layout's views directly under this frame, so
		// the findViewById lookups below search them.
		inflate(context, R.layout.widget_image_selection, this);

		fab = findViewById(R.id.fab);

		bar = (ViewGroup) findViewById(R.id.bar);
		drawCircleView = (FabBox) findViewById(R.id.fab_box);
		fabWrapper = (ViewGroup) findViewById(R.id.fab_wrapper);

		// All four buttons share onClick, which forwards the clicked id to the listener.
		fab.setOnClickListener(this);
		findViewById(R.id.camera_button).setOnClickListener(this);
		findViewById(R.id.gallery_button).setOnClickListener(this);
		findViewById(R.id.canvas_button).setOnClickListener(this);
	}

	private static int getFabSize(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.design_fab_size_normal);
	}

	/**
	 * Geometry comes from the current layout. With wrapper width 1080 and circle centre x 980,
	 * endX is 100, the mirror of the fab across the width. With bar width 1080, largeSize is 980 *
	 * 2.1 = 2058, a radius of 1029 that covers the bar from endX to its right edge. Scales are
	 * relative to the fab's design size; with fab 168 and bar height 168, smallScale is 84 / 168 =
	 * 0.5.
	 */
	private Animator initAnim(final boolean reverse) {
		final int barTop = bar.getTop();
		final int fabTop = drawCircleView.getTop();
		final int fabCenterX = drawCircleView.getLeft() + drawCircleView.getWidth() / 2;
		final int fabCenterY = fabTop + drawCircleView.getHeight() / 2;
		final int endX = fabWrapper.getWidth() - fabCenterX;
		final int endY = bar.getHeight() / 2 + barTop;
		final int fabSize = getFabSize(getContext());
		final int smallSize = (int) (bar.getHeight() * 0.5);
		final int largeSize = (int) ((bar.getWidth() - endX) * 2.1);
		final float smallScale = (float) smallSize / fabSize;
		final float largeScale = (float) largeSize / fabSize;
		// Curved path the circle follows from the fab position to the bar centre
		Path path = new Path();
		// Path coordinates are translations from the circle's resting spot, so (0, 0) is where it
		// starts, and the control point pulls the curve down toward this view's bottom.
		path.moveTo(0, 0);
		path.quadTo(0, getHeight() - fabCenterY, endX - fabCenterX, endY - fabCenterY);

		// getPosTan writes x and y into this array on every frame, so one array serves the whole
		// animation.
		final float[] reusablePoints = new float[2];
		final PathMeasure pathMeasure = new PathMeasure(path, false);

		AnimatorSet animatorSet = new AnimatorSet();

		ValueAnimator fabAnimator = ValueAnimator.ofFloat(0, 1);
		fabAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float progress;
				progress = (float) animation.getAnimatedValue();
				// Reverse runs the same path and scale curve backward instead of building a
				// mirrored path.
				progress = reverse ? 1f - progress : progress;
				float length = pathMeasure.getLength() * progress;
				pathMeasure.getPosTan(length, reusablePoints, null);

				// First half shrinks the circle, second half grows it over the bar
				if (progress < 0.5) {
					fabWrapper.setTranslationY(0f);

					float fabScale = 1f - (1f - smallScale) * progress * 2f;
					drawCircleView.setScaleX(fabScale);
					drawCircleView.setScaleY(fabScale);

					drawCircleView.setTranslationX(reusablePoints[0]);
					drawCircleView.setTranslationY(reusablePoints[1]);

				} else {
					// The wrapper moves down to the bar's top, so barTop is subtracted from the
					// circle's Y translation to keep it at the same on-screen point on the path.
					fabWrapper.setTranslationY(barTop);

					// After the midpoint the scale grows from smallScale to largeScale; at 0.75
					// with 0.5 and 12, it is 0.5 + 0.25 * 11.5 * 2 = 6.25.
					float fabScale = smallScale + (progress - 0.5f) * (largeScale - smallScale) * 2f;
					drawCircleView.setScaleX(fabScale);
					drawCircleView.setScaleY(fabScale);

					drawCircleView.setTranslationY(reusablePoints[1] - barTop);
					drawCircleView.setTranslationX(reusablePoints[0]);
				}
			}
		});

		// Going forward, the start hides the fab child so FabBox paints its circle, and the end
		// swaps the wrapper out for the bar. Going back, the start swaps them in the other
		// direction, and the end shows the fab again.
		fabAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (!reverse) {
					fabWrapper.setVisibility(INVISIBLE);
					bar.setVisibility(VISIBLE);
				} else {
					drawCircleView.showFab();
				}
			}

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				if (reverse) {
					fabWrapper.setVisibility(VISIBLE);
					bar.setVisibility(INVISIBLE);
				} else {
					drawCircleView.hideFab();
				}
			}
		});
		fabAnimator.setDuration(350);

		AnimatorSet innerAnim = new AnimatorSet();
		List<Animator> animatorList = new ArrayList<>();
		// Each bar child scales from 0 to 1, or from 1 to 0 in reverse, for 100 ms, and all of
		// them run together.
		for (int i = 0; i < bar.getChildCount(); i++) {
			final View barChild = bar.getChildAt(i);
			ValueAnimator childAnim = ValueAnimator.ofFloat(0, 1);
			childAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();
					value = reverse ? 1f - value : value;
					barChild.setScaleX(value);
					barChild.setScaleY(value);
				}
			});
			childAnim.setDuration(100);
			animatorList.add(childAnim);
		}
		innerAnim.playTogether(animatorList);

		// On show, the circle travels for 350 ms and then the buttons pop in. On hide, the buttons
		// shrink first and then the circle travels back, for 450 ms in total either way.
		if (!reverse) {
			animatorSet.playSequentially(fabAnimator, innerAnim);
		} else {
			animatorSet.playSequentially(innerAnim, fabAnimator);
		}

		return animatorSet;
	}

	public View getBar() {
		return bar;
	}

	public View getFab() {
		return fab;
	}

	public boolean isShowingBar() {
		// This is already true while the show animation runs and before the bar is visible, so
		// showBar cannot start a second one.
		return bar.getVisibility() == VISIBLE || showAnim != null;
	}

	public boolean isShowingFab() {
		return fabWrapper.getVisibility() == VISIBLE || hideAnim != null;
	}

	@Override
	public void onClick(View v) {
		// The fab starts the bar animation, and then every click, the fab's included, goes to the
		// listener.
		if (v.getId() == R.id.fab) {
			showBar();
		}
		if (onClickListener != null) {
			onClickListener.onImageButtonClick(v.getId());
		}
	}

	/**
	 * This takes the nested OnClickListener type, so it overloads View.setOnClickListener and
	 * leaves the view's own click handler as it is.
	 */
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void showBar() {
		if (!isShowingBar()) {
			showAnim = initAnim(false);
			showAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					showAnim = null;
				}
			});
			showAnim.start();
		}
	}

	public void showFab(boolean animate) {
		// This does nothing when the fab is already visible or a hide animation is running.
		if (!isShowingFab()) {
			if (!animate) {
				// Both cancels run before the resets below, so anything their end listeners set,
				// such as the bar becoming visible, is overwritten.
				if (hideAnim != null) {
					hideAnim.cancel();
				}
				if (showAnim != null) {
					showAnim.cancel();
				}
				fabWrapper.setTranslationY(0);
				fabWrapper.setVisibility(VISIBLE);
				drawCircleView.setTranslationY(0);
				drawCircleView.setTranslationX(0);
				drawCircleView.setScaleX(1);
				drawCircleView.setScaleY(1);
				drawCircleView.showFab();
				bar.setVisibility(INVISIBLE);
			} else {
				hideAnim = initAnim(true);
				hideAnim.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						hideAnim = null;
					}
				});
				hideAnim.start();
			}
		}
	}

	/**
	 * The id is that of the clicked view: the fab or the camera, gallery or canvas button.
	 */
	public interface OnClickListener {

		void onImageButtonClick(int id);
	}

	/**
	 * Holds the fab as its only child and paints a fab-sized circle in its place whenever that
	 * child is not visible.
	 */
	public static class FabBox extends FrameLayout {
		private Paint paint;
		private int   fabSize;

		public FabBox(Context context, AttributeSet attrs) {
			super(context, attrs);

			// The circle colour is index 0 of the ImageSelectionFabBar styleable and defaults to
			// white; the TypedArray must be recycled after reading.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageSelectionFabBar, 0, 0);
			final int backgroundColor = a.getColor(0, Color.WHITE);
			a.recycle();

			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(backgroundColor);

			fabSize = getFabSize(context);
			// ViewGroups skip onDraw by default, so without this line the circle would never be
			// painted.
			setWillNotDraw(false);
		}

		@Override
		public void addView(@NonNull View child) {
			// hideFab, showFab and onDraw all use getChildAt(0), which is null in an empty box, so
			// they need exactly one child.
			if (getChildCount() > 0) {
				throw new IllegalStateException("FabBox can host only one direct child");
			} else {
				super.addView(child);
			}
		}

		@Override
		public void addView(@NonNull View child, int index) {
			if (getChildCount() > 0) {
				throw new IllegalStateException("FabBox can host only one direct child");
			} else {
				super.addView(child, index);
			}
		}

		public void hideFab() {
			getChildAt(0).setVisibility(INVISIBLE);
			invalidate();
		}

		@Override
		public void onDraw(@NonNull Canvas canvas) {
			super.onDraw(canvas);
			// Draw a plain circle in place of the hidden child
			if (getChildAt(0).getVisibility() != VISIBLE) {
				// The radius is always half the fab's design size, whatever the box's own size;
				// all scaling comes from the view's scale properties.
				canvas.drawCircle(getWidth() / 2, getHeight() / 2, fabSize / 2, paint);
			}
		}

		public void showFab() {
			getChildAt(0).setVisibility(VISIBLE);
			invalidate();
		}
	}

}
