/*
 * A ScrollView that stops stealing a touch when a single-finger press lands on an element reported
 * by a PlaybackAction, so that element's view gets the gesture. Every other event takes the normal
 * scroll interception.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class PlaybackScrollView extends ScrollView {
    private PlaybackAction playbackAction;
    public PlaybackScrollView(Context context) {
        super(context);
    }

    public PlaybackScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaybackScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPlaybackAction(PlaybackAction playbackAction) {
        this.playbackAction = playbackAction;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only single-pointer downs are tested; returning false here lets the press go to the
        // child.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getPointerCount() == 1 && playbackAction != null) {
            float x = ev.getRawX();
            float y = ev.getRawY();
            boolean hit = playbackAction.hitTest(x, y);
            if (hit) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
