/*
 * Turns the raw touch events of a hotspot layer into listener callbacks. The owner must pass every
 * event to onTouch, which records the hotspot under a new press and clears it on release before
 * handing the event to a GestureDetector. The detector's callbacks look up the hotspot at the
 * event position through layer.getForLocation and call the listener. The listener may be set or
 * replaced at any time, so each callback checks it for null first.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dorvoto.db.entities.HotSpot;

/**
 * Reads the touches on a player screen: a tap, double tap or swipe on a hotspot is reported as a
 * gesture on it (1 tap, 2 double tap, 3 swipe right, 4 left, 5 up, 6 down), a press highlights
 * it, a long press is passed on, and a tap beside every hotspot is reported as outside them.
 */
public class PlayGestureManager {

    /**
     * The listener receives the pressed hotspot through onHotspotStateChange, where clickable is
     * true only for a hit that is neither header nor footer, and this class always passes false
     * for disallow.
     */
    public interface OnGestureListener {
        void onGesture(PlayContentView.PlayTouchHotspotLayer view, HotSpot hotspot, int gesture);

        void onHotspotStateChange(HotSpot down, boolean clickable, boolean disallow);

        void onLongPress();

        void onSuggestHint(int gesture);

        void onViewPortStateChange(boolean inViewport);
    }

    /**
     * These codes are passed as the gesture argument of onGesture.
     */
    private static final int TAP = 1;
    private static final int DOUBLE_TAP = 2;
    private static final int SWIPE_RIGHT = 3;
    private static final int SWIPE_LEFT = 4;
    private static final int SWIPE_UP = 5;
    private static final int SWIPE_DOWN = 6;

    private final PlayContentView.PlayTouchHotspotLayer layer;
    private final GestureDetector detector;
    private OnGestureListener listener;
    /**
     * The hotspot under the finger for the current touch sequence; it is null between sequences
     * and when the press hit no hotspot.
     */
    private HotSpot down;

    public PlayGestureManager(Context context, PlayContentView.PlayTouchHotspotLayer layer) {
        this.layer = layer;
        this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                report(e, TAP);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                report(e, DOUBLE_TAP);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Without the starting event no direction can be computed, so the fling is left
                // unhandled.
                if (e1 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // The larger axis wins. For example, dx = 120 and dy = -40 is horizontal with dx >
                // 0, giving SWIPE_RIGHT (3), while dx = 30 and dy = -90 is vertical with y growing
                // downward, giving SWIPE_UP (5); equal magnitudes count as vertical.
                int gesture = Math.abs(dx) > Math.abs(dy)
                        ? (dx > 0 ? SWIPE_RIGHT : SWIPE_LEFT)
                        : (dy < 0 ? SWIPE_UP : SWIPE_DOWN);
                // The hotspot is looked up where the fling started, not where it ended.
                HotSpot hotspot = PlayGestureManager.this.layer.getForLocation(e1.getX(), e1.getY());
                if (hotspot != null && listener != null) {
                    listener.onGesture(PlayGestureManager.this.layer, hotspot, gesture);
                    return true;
                }
                // Unlike a tap, a fling that starts outside every hotspot reports nothing.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) {
                    listener.onLongPress();
                }
            }
        });
    }

    public void setOnGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    /**
     * A hit goes to onGesture, and a miss is reported as leaving the viewport; with no listener,
     * nothing happens.
     */
    private void report(MotionEvent e, int gesture) {
        if (listener == null) return;
        HotSpot hotspot = layer.getForLocation(e.getX(), e.getY());
        if (hotspot != null) {
            listener.onGesture(layer, hotspot, gesture);
        } else {
            listener.onViewPortStateChange(false);
        }
    }

    public boolean onTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // This is overwritten on every down, with null when the press misses.
            down = layer.getForLocation(event.getX(), event.getY());
            if (listener != null) {
                // This is sent even for a miss, with a null hotspot and clickable false.
                listener.onHotspotStateChange(down, down != null && !down.isHeaderOrFooter(), false);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The clearing change is sent only if a hotspot was pressed, because a miss already
            // reported null on down.
            if (down != null && listener != null) {
                listener.onHotspotStateChange(null, false, false);
            }
            down = null;
        }
        // The press state is updated before the detector runs, so the highlight change comes
        // before any gesture callback for the same event.
        return detector.onTouchEvent(event);
    }
}
