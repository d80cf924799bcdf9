package com.obtato.pop.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.obtato.pop.util.Log;

import in.obtato.pop.R;

/**
 * Image view which plays a Ken Burns style pan and zoom animation on a Bitmap
 */
@SuppressWarnings("unused")
public class AnimateImageView extends ImageView implements Animation.AnimationListener {

    public final static String TAG = AnimateImageView.class.getSimpleName();

    // ====================================================
    // Data members
    //
    private AnimatedBitmapDrawable drawable;
    AnimationSet animationSet;
    private BitmapDrawable bitmapDrawable;
    private boolean panHorizontal = false;
    private boolean running = false;
    private boolean drawPending = false;
    private long lastFrameTime = 0;

    private int bitmapWidth = 0;
    private int bitmapHeight = 0;

    // ================================================
    // Constructors
    //
    public AnimateImageView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public AnimateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    // ================================================
    // Animation setup
    //

    private void setupAnimations(float width, float height) {
        if (bitmapDrawable != null) {
            // Rescale only if the original bitmap has changed size
            if (animationSet != null) {
                // Reuse the existing set only when the new bitmap has the same pixel size; bounds
                // are still refitted because the view size may have changed.
                if (bitmapDrawable.getBitmap().getWidth() == bitmapWidth
                        && bitmapDrawable.getBitmap().getHeight() == bitmapHeight) {
                    // Drawable is already setup
                    fitBounds(width, height, bitmapWidth, bitmapHeight);
                    // A fresh drawable wraps the same AnimationSet, so the running animation keeps
                    // its progress instead of restarting on every layout.
                    drawable = new AnimatedBitmapDrawable(bitmapDrawable, animationSet);
                    invalidate();
                    return;
                } else
                    animationSet.cancel();
            }

            // Remember the source size so the next layout can tell whether the bitmap changed and
            // the animations must be rebuilt.
            bitmapWidth = bitmapDrawable.getBitmap().getWidth();
            bitmapHeight = bitmapDrawable.getBitmap().getHeight();

            fitBounds(width, height, bitmapWidth, bitmapHeight);

            // Setup animations
            int xTranslation, yTranslation;
            // Four 40 s pans cover 0-160 s; the two zooms cover 0-40 s (1.2 to 1.0) and 80-160 s
            // (1.0 to 1.2), so the zoom holds at 1.0 from 40 to 80 s.
            Animation[] translationAnimations = new Animation[4];
            Animation[] scaleAnimations = new Animation[2];

            // Setup scaling animation
            scaleAnimations[0] = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            // phase 1: 0 - 40 sec
            scaleAnimations[0].setDuration(40 * 1000);
            scaleAnimations[0].setRepeatCount(0);
            // phase 2: 80 - 160 sec
            scaleAnimations[1] = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            // Double length so this zoom ends at 160 s, together with the last pan segment.
            scaleAnimations[1].setDuration(40 * 1000 * 2);
            scaleAnimations[1].setRepeatCount(0);

            // panHorizontal was just set by fitBounds, so it must run before this branch.
            if (panHorizontal) {
                // Resized drawable is wider than the View; pan horizontally
                xTranslation = (int) ((bitmapDrawable.getBounds().width() - width) / 2);
                // Fixed 50 px on the cross axis stays inside the 100 px margin fitBounds adds,
                // giving 50 px on each side.
                yTranslation = 50;

                scaleAnimations[0].setStartOffset(0);
                scaleAnimations[1].setStartOffset(80 * 1000);
            } else {
                // Resized drawable is taller than the View; pan vertically
                xTranslation = 50;
                // Half the overflow, so panning from +y to -y sweeps the whole extra height; for
                // example a 1100 px tall drawable in a 900 px view gives 100.
                yTranslation = (int) ((bitmapDrawable.getBounds().height() - height) / 2);

                scaleAnimations[0].setStartOffset(0);
                scaleAnimations[1].setStartOffset(80 * 1000);
            }

            if (panHorizontal) {
                // Divide the horizontal panning into four segments of alternating direction
                // phase 1: 0~40;
                translationAnimations[0] = new TranslateAnimation(xTranslation, -xTranslation, 0, 0);
                translationAnimations[0].setDuration(40 * 1000);
                translationAnimations[0].setRepeatCount(0);
                // Sizes passed here are placeholders; the translations use absolute pixels, so the
                // sizes do not change them.
                translationAnimations[0].initialize(10, 10, 10, 10);
                translationAnimations[0].setStartOffset(0);
                // phase 2: 40~80;
                translationAnimations[1] = new TranslateAnimation(-xTranslation, xTranslation, 0, 0);
                translationAnimations[1].setDuration(40 * 1000);
                translationAnimations[1].setRepeatCount(0);
                translationAnimations[1].initialize(10, 10, 10, 10);
                translationAnimations[1].setStartOffset(40 * 1000);
                // phase 3: 80~120;
                translationAnimations[2] = new TranslateAnimation(xTranslation, -xTranslation, 0, 0);
                translationAnimations[2].setDuration(40 * 1000);
                translationAnimations[2].setRepeatCount(0);
                translationAnimations[2].initialize(10, 10, 10, 10);
                translationAnimations[2].setStartOffset(80 * 1000);
                // phase 4: 120~160;
                translationAnimations[3] = new TranslateAnimation(-xTranslation, xTranslation, 0, 0);
                translationAnimations[3].setDuration(40 * 1000);
                translationAnimations[3].setRepeatCount(0);
                translationAnimations[3].initialize(10, 10, 10, 10);
                translationAnimations[3].setStartOffset(120 * 1000);
            } else {
                // Divide the vertical panning into four segments of alternating direction
                translationAnimations[0] = new TranslateAnimation(0, 0, yTranslation, -yTranslation);
                translationAnimations[0].setDuration(40 * 1000);
                translationAnimations[0].setRepeatCount(0);
                translationAnimations[0].initialize(10, 10, 10, 10);
                translationAnimations[0].setStartOffset(0);
                translationAnimations[1] = new TranslateAnimation(0, 0, -yTranslation, yTranslation);
                translationAnimations[1].setDuration(40 * 1000);
                translationAnimations[1].setRepeatCount(0);
                translationAnimations[1].initialize(10, 10, 10, 10);
                translationAnimations[1].setStartOffset(40 * 1000);
                translationAnimations[2] = new TranslateAnimation(0, 0, yTranslation, -yTranslation);
                translationAnimations[2].setDuration(40 * 1000);
                translationAnimations[2].setRepeatCount(0);
                translationAnimations[2].initialize(10, 10, 10, 10);
                translationAnimations[2].setStartOffset(80 * 1000);
                translationAnimations[3] = new TranslateAnimation(0, 0, -yTranslation, yTranslation);
                translationAnimations[3].setDuration(40 * 1000);
                translationAnimations[3].setRepeatCount(0);
                translationAnimations[3].initialize(10, 10, 10, 10);
                translationAnimations[3].setStartOffset(120 * 1000);
            }

            // Each pan applies only within its own 40 s; left to the default fill, all four apply
            // at once and add up.
            for (Animation translation : translationAnimations) {
                translation.setFillEnabled(true);
                translation.setFillBefore(false);
            }

            // Combining the translation and scale animations into one large AnimationSet for the overall animation
            animationSet = new AnimationSet(true);
            animationSet.addAnimation(translationAnimations[0]);
            animationSet.addAnimation(translationAnimations[1]);
            animationSet.addAnimation(translationAnimations[2]);
            animationSet.addAnimation(translationAnimations[3]);
            animationSet.addAnimation(scaleAnimations[0]);
            animationSet.addAnimation(scaleAnimations[1]);

            // Finally, create a new AnimatedBitmapDrawable using the BitmapDrawable and the AnimationSet
            drawable = new AnimatedBitmapDrawable(bitmapDrawable, animationSet);

            // We need an AnimationListener to handle the end of the animation
            animationSet.setAnimationListener(this);

            // Starts at once only if setAnimating(true) came before layout; otherwise setAnimating
            // starts it later.
            if (running) {
                animationSet.startNow();
            }
        }
    }

    // Start or stop the animation, but only if the animation set exists
    public void setAnimating(boolean on) {
        running = on;
        if (animationSet != null) {
            if (running) {
                // Clearing this lets onDraw post the next frame again.
                drawPending = false;

                if (!animationSet.hasStarted()) {
                    animationSet.startNow();
                } else {
                    // t is the time since the start, and the new start time is the current time
                    // minus t, so this leaves the start time where it was and the animation goes
                    // on from the same point in its timeline.
                    long t = (AnimationUtils.currentAnimationTimeMillis() - animationSet.getStartTime());
                    animationSet.setStartTime(AnimationUtils.currentAnimationTimeMillis() - t);
                }
            } else {
                // Cancelling also fires onAnimationEnd, which posts a restart of the set.
                animationSet.cancel();
            }
        }
    }

    private void fitBounds(float width, float height, int originalWidth, int originalHeight) {
        // Prepare the image for panning by resizing the Bitmap to be either wider than the View and scaled relative to the height,
        // or taller than the View and scaled relative to the width

        width = width + 100f; // The drawable needs to be 100 px wider to fill the corners
        height = height + 100f; // The drawable needs to be 100 px taller to fill the corners

        float resizedWidth = width;
        // First try fitting the width; for example a view 800 px wide becomes 900 px, and a
        // 1800x1200 bitmap gives a height of 600.
        float resizedHeight = (width / (float) (originalWidth)) * originalHeight;

        // The resized dimension which exceeds Container View will be the one to pan over
        if (resizedHeight >= height) {
            // Resized drawable is taller than the container; pan vertically
            panHorizontal = false;
        } else {
            // Resized drawable is wider than the container; pan horizontally
            panHorizontal = true;
            // Otherwise fit the height so the width overflows; with a view 900 px tall (1000 px
            // with the margin), the 1800x1200 bitmap gives 1500x1000.
            resizedWidth = (height / (float) (originalHeight)) * originalWidth;
            resizedHeight = height;
        }

        // Set the bounds to the resized dimensions; the AnimatedBitmapDrawable will center it
        bitmapDrawable.setBounds(0, 0, (int) resizedWidth, (int) resizedHeight);
    }

    // ================================================
    // Superclass overrides
    //
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;

        // The animations are rebuilt or refitted on every layout pass, because the bounds depend
        // on the view size.
        setupAnimations(width, height);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        if (bitmap != null) {
            // The animations pick up the new bitmap on the next layout, which is requested here as
            // a bitmap of the same size would not bring one.
            bitmapDrawable = new BitmapDrawable(bitmap);
            requestLayout();
        } else {
            Log.d(TAG, "bitmap null");
        }
    }

    // Always loads the login background, whatever resource id is given
    @Override
    public void setImageResource(int resId) {
        // resId is ignored.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_login);
        setImageBitmap(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (running) {
            if (drawable != null) {
                drawable.draw(canvas);
                if (!drawPending) {
                    // About 30 ms between frames while running; drawPending is never set true
                    // here, so each draw posts another invalidate.
                    postDelayed(invalidateTask, 30);
                    // draw() will be called repeatedly, giving the effect of panning
                }
            } else {
                super.onDraw(canvas);
                Log.d(TAG, "mDrawable null");
            }
        } else {
            // Just paint the image without animating
            super.onDraw(canvas);
        }
    }

    // ================================================
    // Inner classes and callbacks
    //

    private Runnable invalidateTask = new Runnable() {
        public void run() {
            invalidate();
        }
    };

    // Upon the end of a pan, start the animation again
    @Override
    public void onAnimationEnd(Animation anim) {
        // The restart is posted so that startNow does not run inside the listener callback.
        post(new Runnable() {
            @Override
            public void run() {
                animationSet.startNow();
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation anim) { }

    @Override
    public void onAnimationStart(Animation anim) { }

    // ================================================
}
