/*
 * Shows a hotspot as a plain coloured block whose background colour depends on whether it is
 * linked. An optional view animation from a resource serves as a hint: while it runs, the colour
 * switches to a hint or pressed shade, and when it ends the normal colour comes back.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obtato.pop.R;

public class HotspotView extends View implements Animation.AnimationListener {

    /**
     * The six colours are static, so they are shared by all instances and loaded from resources in
     * the constructor whenever COLOR_LOADED is false.
     */
    private static boolean COLOR_LOADED = false;
    private static int LINKED_NORMAL;
    private static int LINKED_PRESSED;
    private static int LINKED_HINT;

    private static int NOT_LINKED_NORMAL;
    private static int NOT_LINKED_PRESSED;
    private static int NOT_LINKED_HINT;


    private Animation hintAnimation;
    private boolean pressed = false;
    private boolean linked = false;

    public HotspotView(Context context) {
        this(context, false, 0);
    }

    public HotspotView(Context context, boolean linked, int hintAnimationRes) {
        super(context);
        this.linked = linked;
        if (!COLOR_LOADED) {
            LINKED_NORMAL = context.getResources().getColor(R.color.hotspot_linked_normal);
            LINKED_PRESSED = context.getResources().getColor(R.color.hotspot_linked_pressed);
            LINKED_HINT = context.getResources().getColor(R.color.hotspot_linked_hint);

            NOT_LINKED_NORMAL = context.getResources().getColor(R.color.hotspot_not_linked_normal);
            NOT_LINKED_PRESSED = context.getResources().getColor(R.color.hotspot_not_linked_pressed);
            NOT_LINKED_HINT = context.getResources().getColor(R.color.hotspot_not_linked_hint);
        }
        if (linked) {
            setBackgroundColor(LINKED_NORMAL);
        } else {
            setBackgroundColor(NOT_LINKED_NORMAL);
        }
        // A resource id of 0 means no hint animation, and then both play calls do nothing.
        if (hintAnimationRes != 0) {
            this.hintAnimation = AnimationUtils.loadAnimation(context, hintAnimationRes);
            hintAnimation.setAnimationListener(this);
        }
    }

    public void playHintAnimation() {
        if (hintAnimation != null) {
            startAnimation(hintAnimation);
        }
    }

    public void clearHintAnimation() {
        clearAnimation();
    }

    /**
     * The animation starts only when the state changes into pressed; releasing does not stop it.
     */
    public void onPressedStateChanged(boolean pressed) {
        if (this.pressed != pressed) {
            this.pressed = pressed;
            if (this.pressed && hintAnimation != null) {
                startAnimation(hintAnimation);
            }
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // hint
        if (pressed) {
            // Which shade is used depends on the pressed state when the animation starts, and it
            // stays until the animation ends.
            setBackgroundColor(linked ? LINKED_PRESSED : NOT_LINKED_PRESSED);
        } else {
            setBackgroundColor(linked ? LINKED_HINT : NOT_LINKED_HINT);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // normal
        if (linked) {
            setBackgroundColor(LINKED_NORMAL);
        } else {
            setBackgroundColor(NOT_LINKED_NORMAL);
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
