/*
 * Draws a numbered circular marker for a comment and lets the user tap or drag it inside a
 * CommentsViewGroup. The circle's color shows whether the comment is read and whether it is
 * pressed, and the number is the comment's sequence. Touches go through a GestureDetector whose
 * listener moves the view during a drag and clamps it to the parent. When the finger lifts, either
 * a tap is reported or the drop position is converted to the group's mockup coordinates and stored
 * in the model. The StateChangedCallback receives focus, tap, update and lost-focus events.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obtato.pop.R;
import com.obtato.pop.popapp.data.CommentData;

public class CommentSpot extends View {
    static final int RADIOUS = 50;
    /**
     * Margin on every side between the view's bounds and the spot box, which enlarges the touch
     * target; the circle itself is drawn at the view's center.
     */
    static final int TOUCH_OFFSET = 36;

    public static final String TAG = CommentSpot.class.getSimpleName();

    private static final int[] ATTRS = new int[]{
            android.R.attr.textSize,
            android.R.attr.textColor
    };
    /**
     * These defaults are replaced by resource colors in the constructor.
     */
    private int mReadColor = 0xff666ff6;
    private int mReadFocusColor = 0x1A666ff6;
    private int mNotReadColor = 0xff00ff00;
    private int mNotReadFocusColor = 0x1A00ff00;
    private int mTextColor = 0xff0000ff;
    private int mTextSize = 44;

    private GestureDetector gestureDetector;
    private GestureListener gestureListener;
    private StateChangedCallback mStateChangedCallback = null;
    private boolean mPressed = false;
    private boolean mMoved = false;

    /**
     * Written in place while dragging, so any holder of this object sees the new x and y.
     */
    public CommentData model;

    private int mMovingWidth;
    private int mMovingHeight;
    private Paint mPaint = new Paint();

    public void setupMovingMax(int width, int height){
        mMovingWidth = width;
        mMovingHeight = height;
    }

    public CommentSpot(Context context, CommentData model) {
        super(context);
        mPaint.setStyle(Paint.Style.FILL);
        mReadColor = context.getResources().getColor(R.color.gray_2);
        mReadFocusColor = context.getResources().getColor(R.color.gray);
        mNotReadColor = context.getResources().getColor(R.color.main_color);
        mNotReadFocusColor = context.getResources().getColor(R.color.main_color_dark);
        mTextColor = context.getResources().getColor(R.color.white);
        this.model = model;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The pressed state picks the focus variant of the read or unread color.
        if (mPressed) {
            if (model.notRead) {
                mPaint.setColor(mNotReadFocusColor);
            } else {
                mPaint.setColor(mReadFocusColor);
            }
        } else {
            if (model.notRead) {
                mPaint.setColor(mNotReadColor);
            } else {
                mPaint.setColor(mReadColor);
            }
        }
        canvas.drawCircle(
                this.getWidth() / 2,
                this.getHeight() / 2,
                RADIOUS,
                mPaint);

        mPaint.setTextSize(mTextSize);
        mPaint.setColor(mTextColor);
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Centers the sequence number: the text's width and height are measured, half of the spare
        // space becomes left and top, and the baseline is top minus ascent, since ascent is
        // negative. A 50-pixel-wide text on a 172-pixel canvas gets left 61.
        RectF bounds = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        RectF targetRect = new RectF(bounds);
        String text = Integer.toString(model.sequence);
        targetRect.right = mPaint
                .measureText(text, 0, text.length());
        targetRect.bottom = mPaint.descent() - mPaint.ascent();
        targetRect.left += (bounds.width() - targetRect.right) / 2.0f;
        targetRect.top += (bounds.height() - targetRect.bottom) / 2.0f;
        canvas.drawText(text, targetRect.left, targetRect.top
                - mPaint.ascent(), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // The detector is created on first touch and reused, so its listener's scroll flag carries
        // over until the next onDown resets it.
        if (gestureDetector == null) {
            gestureListener = new GestureListener();
            gestureDetector = new GestureDetector(this.getContext(), gestureListener);
        }
        // onDown returns true, so ACTION_DOWN counts as handled and the rest of the gesture
        // reaches this view.
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            mMoved = false;
            if (mStateChangedCallback != null) {
                mStateChangedCallback.onHotspotFocus(this, model);
            }
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            mPressed = false;
            invalidate();

            if (null != gestureListener && gestureListener.scrolled) {
                onScrollFinished();
            } else if (mStateChangedCallback != null) {
                if (!mMoved && MotionEvent.ACTION_UP == action) {
                    mStateChangedCallback.onHotspotTap(this, model);
                }
                mStateChangedCallback.onHotspotLostFocus(this, model);
            }
        }

        return handled;
    }

    private void onScrollFinished() {
        if (null != model) {
            // The cast requires the parent to be a CommentsViewGroup.
            CommentsViewGroup commentsViewGroup = (CommentsViewGroup) this.getParent();
            float scale = commentsViewGroup.getCurrentScale();

            int offsetLeft = this.getLeft();
            int offsetTop = this.getTop();

            // Converts the drop position to mockup coordinates: left edge plus margin plus radius,
            // divided by the group's scale. A left of 200 at scale 0.5 gives (200+36+50)/0.5 =
            // 572.
            int nx = Math.round((offsetLeft + TOUCH_OFFSET + RADIOUS) / scale);
            int ny = Math.round((offsetTop + TOUCH_OFFSET + RADIOUS) / scale);
            model.x = nx;
            model.y = ny;

            // A coordinate outside the mockup is reset to 0, not clamped.
            if (model.x < 0 || model.x > commentsViewGroup.getMockupWidth())
                model.x = 0;
            if (model.y < 0 || model.y > commentsViewGroup.getMockupHeight())
                model.y = 0;

            if (mStateChangedCallback != null) {
                mStateChangedCallback.onHotspotUpdated(this, model);
                mStateChangedCallback.onHotspotLostFocus(this, model);
            }
        }
    }

    public void setStateChangeCallback(StateChangedCallback callback) {
        mStateChangedCallback = callback;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Set by the first scroll of an editable spot and cleared on each down; onTouchEvent reads
         * it to choose between saving and tapping.
         */
        private boolean scrolled = false;

        private Rect hotspotBox = new Rect();
        private Rect workingRect = new Rect();

        @Override
        public boolean onDown(MotionEvent e) {
            scrolled = false;

            // remember the spot's bounds without the touch margin
            hotspotBox.set(getLeft() + TOUCH_OFFSET, getTop() + TOUCH_OFFSET,
                    getRight() - TOUCH_OFFSET, getBottom() - TOUCH_OFFSET);

            mPressed = true;
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mMoved = true;
            // spots that are not editable can't be dragged
            if (!model.editable) {
                if (mStateChangedCallback != null) {
                    mStateChangedCallback.onHotspotUpdated(CommentSpot.this, model);
                }
                return false;
            }

            if (!scrolled) {
                scrolled = true;
                workingRect.set(getLeft(), getTop(), getRight(), getBottom());
            }

            // Uses raw screen coordinates relative to the down event, because the view itself
            // moves during the drag; offsets are totals from the start.
            int offsetX = Math.round(e2.getRawX() - e1.getRawX());
            int offsetY = Math.round(e2.getRawY() - e1.getRawY());

            workingRect.set(hotspotBox);
            workingRect.offset(offsetX, offsetY);

            CommentsViewGroup pv = (CommentsViewGroup) getParent();
            // The spot box may overhang each parent edge by up to RADIOUS; for example, a left of
            // -80 is pushed back to -50.
            int rightEdge = pv.getWidth() + RADIOUS;
            int bottomEdge = pv.getHeight() + RADIOUS;

            if (workingRect.left < -RADIOUS) {
                workingRect.offset(-RADIOUS - workingRect.left, 0);
            }
            if (rightEdge < workingRect.right) {
                workingRect.offset(rightEdge - workingRect.right, 0);
            }

            if (workingRect.top < -RADIOUS) {
                workingRect.offset(0, -RADIOUS - workingRect.top);
            }
            if (bottomEdge < workingRect.bottom) {
                workingRect.offset(0, bottomEdge - workingRect.bottom);
            }

            // During the drag the model holds the spot box's top-left in parent pixels;
            // onScrollFinished later replaces these with scaled values.
            model.x = workingRect.left;
            model.y = workingRect.top;

            // Lays the view out directly, with the margin added back, so it moves without a layout
            // request.
            layout(workingRect.left - TOUCH_OFFSET, workingRect.top - TOUCH_OFFSET,
                    workingRect.right + TOUCH_OFFSET, workingRect.bottom + TOUCH_OFFSET
            );

            ((ViewGroup) getParent()).invalidate();
            return true;
        }

    }

    /**
     * Receives focus on down, a tap on a still lift, an update after a drop or while a
     * non-editable spot is dragged, and lost focus at the end of a gesture.
     */
    public interface StateChangedCallback {
        void onHotspotTap(View v, CommentData model);

        void onHotspotUpdated(View v, CommentData model);

        void onHotspotFocus(View v, CommentData model);

        void onHotspotLostFocus(View v, CommentData model);
    }
}
