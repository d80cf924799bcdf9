package com.obtato.pop.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obtato.pop.R;

/**
 * The touch area of one element of a played mockup; it is not seen, but flashes with its animation
 * when the mockup shows where its elements are.
 */
public class ElementView extends View {
    private final int animationRes;

    public ElementView(Context context, boolean hasText, int animationRes) {
        super(context);
        this.animationRes = animationRes;
        setBackgroundResource(R.color.legacy_element_hint);
        setVisibility(INVISIBLE);
    }

    /** Flashes the element once. */
    public void play() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), animationRes);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        setVisibility(VISIBLE);
        startAnimation(animation);
    }

    /** Stops any flash before the view is removed. */
    public void release() {
        clearAnimation();
        setVisibility(INVISIBLE);
    }
}
