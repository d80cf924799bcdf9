package com.obtato.pop.ui.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Drags the switch thumb along its track; a tap or the end of a drag is left to the switch, which
 * toggles or settles on the nearer side.
 */
class SwitchGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final ObtatoSwitch view;

    SwitchGestureListener(ObtatoSwitch view) {
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        view.dragging = true;
        int position = view.thumbPosition - Math.round(distanceX);
        view.thumbPosition = Math.max(view.offPosition, Math.min(view.onPosition, position));
        view.invalidate();
        return true;
    }
}
