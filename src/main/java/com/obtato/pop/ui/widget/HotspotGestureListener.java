/*
 * A single tap hands the callback the touch point rounded to whole pixels, and a scroll only tells
 * it that one happened; while groupCallback is null both are dropped.
 */
package com.obtato.pop.ui.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Passes taps and scrolls on the empty part of a hotspot group to its group callback.
 */
class HotspotGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final HotspotViewGroup group;

    HotspotGestureListener(HotspotViewGroup group) {
        this.group = group;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Every gesture is claimed from its down event, so the detector goes on to report the tap
        // or scroll that follows.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (group.groupCallback != null) {
            // Coordinates are relative to the view the detector is fed from; Math.round turns 12.5
            // into 13.
            group.groupCallback.onTouch(Math.round(e.getX()), Math.round(e.getY()));
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (group.groupCallback != null) {
            group.groupCallback.onScroll();
        }
        return true;
    }
}
