package com.obtato.pop.ui.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A tap on an empty part of the comment layer tells its action listener where, in mockup units.
 */
class CommentsGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final CommentsViewGroup group;

    CommentsGestureListener(CommentsViewGroup group) {
        this.group = group;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (group.actionListener != null && group.currentScale > 0) {
            group.actionListener.onTouch(Math.round(e.getX() / group.currentScale),
                    Math.round(e.getY() / group.currentScale));
            return true;
        }
        return false;
    }
}
