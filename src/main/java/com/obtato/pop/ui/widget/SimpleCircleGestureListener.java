package com.obtato.pop.ui.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Marks the circle pressed when a touch starts on it; the circle itself clears the mark when the
 * touch ends.
 */
class SimpleCircleGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final SimpleCircleText view;

    SimpleCircleGestureListener(SimpleCircleText view) {
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        view.pressed = true;
        view.invalidate();
        return true;
    }
}
