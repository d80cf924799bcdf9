/*
 * Shows a single icon from its inflated layout that can be hidden or spun continuously around its
 * center. setOverlayDrawable records the requested icon and spin state, and onAttachedToWindow
 * applies that state again, so a view that is reattached resumes or stops spinning to match.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorvoto.R;

public class IconIndicatorOverlay extends RelativeLayout {

    private ImageView imageView;
    /**
     * One full turn around the icon's center; the constructor sets it to take 4 s, repeat forever
     * and run at constant speed.
     */
    private Animation rotateAnim = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Last resource id shown, or -1 for none; it is compared with the next request to skip
     * redundant updates.
     */
    private int iconDrawable = -1;
    private boolean rotating;

    public IconIndicatorOverlay(Context context, AttributeSet set) {
        super(context, set);

        inflate(context, R.layout.widget_icon_overlay, this);
        imageView = (ImageView) findViewById(R.id.icon);

        // Configure rotations
        rotateAnim.setDuration(4000);
        rotateAnim.setRepeatMode(Animation.RESTART);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        rotateAnim.setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void onAttachedToWindow() {
        // Refresh display
        if (rotating) {
            Animation anim = imageView.getAnimation();
            // Starts only when nothing is running, so an ongoing spin is not restarted from zero.
            if (anim == null || anim.hasEnded() || !anim.hasStarted()) {
                // We don't have animation yet or animation has been ended
                imageView.startAnimation(rotateAnim);
            }
        } else {
            imageView.clearAnimation();
        }
        super.onAttachedToWindow();
    }

    /**
     * Set the icon image shown on this view. Use -1 to clear this image.
     */
    public void setOverlayDrawable(int imageResId, boolean isAnimating) {
        // Does nothing when both the icon and the spin state match the current ones.
        if (imageResId != iconDrawable || rotating != isAnimating) {
            if (imageResId == -1) {
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
                imageView.setVisibility(INVISIBLE);
                imageView.clearAnimation();
            } else {
                imageView.setVisibility(VISIBLE);
                imageView.setImageResource(imageResId);
            }

            // Update status
            iconDrawable = imageResId;
            rotating = isAnimating;

            // Update animation
            if (rotating) {
                Animation anim = imageView.getAnimation();
                if (anim == null || anim.hasEnded() || !anim.hasStarted()) {
                    // We don't have animation yet or animation has been ended
                    imageView.startAnimation(rotateAnim);
                }
            } else {
                imageView.clearAnimation();
            }
        }
    }
}
