/*
 * Multiplies the per-event scale factors of one pinch into a total, and when the pinch ends writes
 * ZOOM_IN or ZOOM_OUT into the view's currentGesture by whether that total is above or below 1.
 */
package com.obtato.pop.ui.widget;

import android.view.ScaleGestureDetector;

import com.obtato.pop.popapp.data.MockupGesture;

/**
 * Names a two-finger pinch on a played mockup: spreading zooms in, closing zooms out.
 */
class PlayScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final PlayMockupView view;
    private float scale = 1f;

    PlayScaleGestureListener(PlayMockupView view) {
        this.view = view;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scale = 1f;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        scale *= detector.getScaleFactor();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Factors 1.2 and 0.9 multiply to 1.08, a zoom in; a total of exactly 1 writes nothing.
        if (scale > 1f) {
            view.currentGesture = MockupGesture.ZOOM_IN;
        } else if (scale < 1f) {
            view.currentGesture = MockupGesture.ZOOM_OUT;
        }
    }
}
