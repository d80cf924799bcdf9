/*
 * Each callback only writes the gesture's name into the view's currentGesture field and leaves
 * acting on it to the view, while onDown claims every touch so the later callbacks can fire.
 */
package com.obtato.pop.ui.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.obtato.pop.popapp.data.MockupGesture;

/**
 * Names the one-finger gesture made on a played mockup: tap, double tap, long tap or a swipe by
 * its direction.
 */
class PlayGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final PlayMockupView view;

    PlayGestureListener(PlayMockupView view) {
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        view.currentGesture = MockupGesture.TAP;
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        view.currentGesture = MockupGesture.DOUBLE_TAP;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        view.currentGesture = MockupGesture.LONG_TAP;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling with no start event, or one made while the view's multiTouch flag is set, names
        // nothing and returns false, leaving currentGesture as it was.
        if (e1 == null || view.multiTouch) {
            return false;
        }
        // The angle is split into four 90-degree bands centred on 0, 90, 180 and 270, e.g. 30
        // gives SWIPE_UP, 100 SWIPE_RIGHT, 200 SWIPE_DOWN and 300 SWIPE_LEFT.
        double angle = PlayMockupView.angleBetween(e1.getRawX(), e1.getRawY(), e2.getRawX(), e2.getRawY());
        if (angle >= 315 || angle < 45) {
            view.currentGesture = MockupGesture.SWIPE_UP;
        } else if (angle < 135) {
            view.currentGesture = MockupGesture.SWIPE_RIGHT;
        } else if (angle < 225) {
            view.currentGesture = MockupGesture.SWIPE_DOWN;
        } else {
            view.currentGesture = MockupGesture.SWIPE_LEFT;
        }
        return true;
    }
}
