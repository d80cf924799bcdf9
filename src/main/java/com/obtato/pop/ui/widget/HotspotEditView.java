/*
 * Shows one editable hotspot rectangle over a scaled mockup, and lets the user drag it to move it
 * or resize it from an edge or corner. The view's frame is the hotspot plus a TOUCH_OFFSET margin
 * on every side, so the corner handles drawn on the inner rectangle can be grabbed. Once the view
 * is focused, touches go to a GestureDetector whose listener lays the view out again on every
 * scroll step, within the parent group's size. When the drag ends, the frame is mapped back into
 * mockup coordinates, written into the ElementData model and reported through
 * StateChangedCallback.
 */
package com.obtato.pop.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.obtato.pop.R;
import com.obtato.pop.popapp.data.ElementData;
import com.obtato.pop.popapp.data.MockupGesture;

public class HotspotEditView extends View implements Checkable {

    /**
     * Margin in pixels between the view's frame and the hotspot it draws. onDraw insets by it,
     * onDown and onScrollFinished subtract it, and onScroll adds it back when calling layout, so
     * the hotspot itself is always the frame shrunk by 36 on each side.
     */
    static final int TOUCH_OFFSET = 36;
    static int HINT_OFFSET = 10;
    /**
     * Minimum size of the inner hotspot, in parent-group pixels rather than mockup pixels;
     * onScroll enforces it only on the edge being dragged.
     */
    private static final int MIN_HOTSPOT_HEIGHT = 56;
    private static final int MIN_HOTSPOT_WIDTH = 56;
    /**
     * Share of the view's width and height taken by each outer band in detectEditMode; touches in
     * the middle half choose MOVING.
     */
    private static final float SCROLL_FACTOR_X = 1.0f/4.0f;
    private static final float SCROLL_FACTOR_Y = 1.0f/4.0f;

    private StateChangedCallback mStateChangedCallback;
    private TouchChangedCallback mTouchChangedCallback;

    /**
     * Fixed at construction: the group sizes bound dragging in onScroll, and the group and mockup
     * sizes together give the scale used by onScrollFinished.
     */
    private final int mHotspotViewGroupHeight;
    private final int mHotspotViewGroupWidth;
    private final int mMockupWidth;
    private final int mMockupHeight;
    /**
     * Read on every draw and overwritten with mockup coordinates when a drag ends.
     */
    public ElementData model;
    private Paint paint;
    private GestureDetector gestureDetector;
    /**
     * Chosen on the first scroll event of a drag and reset to NONE on ACTION_UP or ACTION_CANCEL.
     */
    private ScrollMode scrollMode = ScrollMode.NONE;
    /**
     * Only the value 1 counts as copy mode, which changes both drawing and touch handling; any
     * other value means normal editing.
     */
    private int mCopyMode;
    private boolean mChecked;

    public HotspotEditView(Context context, ElementData elementData, int hotspotViewGroupWidth, int hotspotViewGroupHeight, int mockupWidth, int mockupHeight) {
        super(context);
        this.model = elementData;
        this.paint = new Paint();
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        // Tapping an unfocused hotspot gives it focus, and onTouchEvent only starts gesture
        // editing once the view has focus.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFocus();
            }
        });
        mHotspotViewGroupHeight = hotspotViewGroupHeight;
        mHotspotViewGroupWidth = hotspotViewGroupWidth;
        mMockupWidth = mockupWidth;
        mMockupHeight = mockupHeight;
        // Runs from 0 to 2 over one second and redraws on each frame; onDraw folds the value into
        // a rise and fall of the fill alpha.
        this.hintAnimation = ValueAnimator.ofFloat(0.0f, 2.0f);
        this.hintAnimation.setDuration(1000);
        this.hintAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
    }

    /**
     * Only replaces the reference and does not redraw, so a changed model shows at the next
     * invalidate.
     */
    public void updateElementData(ElementData elementData) {
        this.model = elementData;
    }

    public void setStateChangedCallback(StateChangedCallback stateChange) {
        this.mStateChangedCallback = stateChange;
    }

    public void setTouchChangedCallback(TouchChangedCallback touchChange) {
        this.mTouchChangedCallback = touchChange;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no model nothing is drawn at all, not even the outline.
        if (model != null) {
            boolean isFocused = isFocused();
            // Right and bottom edges of the inner hotspot in view coordinates; the left and top
            // edges are TOUCH_OFFSET.
            int right = getWidth() - TOUCH_OFFSET;
            int bottom = getHeight() - TOUCH_OFFSET;

            // Fill with light color if it's a copy mode
            if (mCopyMode == 1) {
                if (mChecked) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(192, 86, 236, 137));
                    canvas.drawRect(TOUCH_OFFSET, TOUCH_OFFSET, right, bottom, paint);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(128, 185, 255, 205));
                    canvas.drawRect(TOUCH_OFFSET, TOUCH_OFFSET, right, bottom, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(isFocused ? Color.argb(255, 0, 255, 0) : Color.argb(128, 0, 255, 0));
                canvas.drawRect(TOUCH_OFFSET, TOUCH_OFFSET, right, bottom, paint);
            } else if (model.linked()) {
                paint.setStyle(Paint.Style.FILL);
                // The alpha rises from 64 to 128 and falls back: value 0.5 gives 64 + 32 = 96,
                // value 1.5 becomes 0.5 and also gives 96, and the peak of 128 comes at 1.0. The
                // compound += truncates the float result to int.
                if (hintAnimation.isRunning()) {
                    float value = (float) hintAnimation.getAnimatedValue();
                    int alpha = 64;
                    if (value < 1.0f) {
                        alpha += 64.0f * value;
                    } else {
                        value = 2.0f - value;
                        alpha += 64.0f * value;
                    }
                    paint.setColor(Color.argb(alpha, 0, 255, 0));
                } else {
                    paint.setColor(isFocused ? Color.argb(128, 0, 255, 0) : Color.argb(64, 0, 255, 0));
                }
                canvas.drawRect(TOUCH_OFFSET, TOUCH_OFFSET, right, bottom, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(isFocused ? Color.argb(255, 0, 255, 0) : Color.argb(128, 0, 255, 0));
                canvas.drawRect(TOUCH_OFFSET, TOUCH_OFFSET, right, bottom, paint);
                // Corner handles are circles of radius 12 centred on the inner corners, so half of
                // each lies in the touch margin; linked hotspots hide them while checked.
                if (isFocused && !mChecked) {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setColor(Color.argb(255, 0, 255, 0));
                    canvas.drawCircle(TOUCH_OFFSET, TOUCH_OFFSET, 12, paint);
                    canvas.drawCircle(right, TOUCH_OFFSET, 12, paint);
                    canvas.drawCircle(TOUCH_OFFSET, bottom, 12, paint);
                    canvas.drawCircle(right, bottom, 12, paint);
                }
            } else {
                paint.setStyle(Paint.Style.FILL);
                if (hintAnimation.isRunning()) {
                    float value = (float) hintAnimation.getAnimatedValue();
                    int alpha = 64;
                    if (value < 1.0f) {
                        alpha += 64.0f * value;
                    } else {
                        value = 2.0f - value;
                        alpha += 64.0f * value;
                    }
                    paint.setColor(Color.argb(alpha, 255, 0, 0));
                } else {
                    paint.setColor(isFocused ? Color.argb(128, 255, 0, 0) : Color.argb(64, 255, 0, 0));
                }
                canvas.drawRect(TOUCH_OFFSET, TOUCH_OFFSET, right, bottom, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(isFocused ? Color.argb(255, 255, 0, 0) : Color.argb(128, 255, 0, 0));
                canvas.drawRect(TOUCH_OFFSET, TOUCH_OFFSET, right, bottom, paint);
                // Unlinked hotspots show the handles whenever focused, whatever the checked state.
                if (isFocused) {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setColor(Color.argb(255, 255, 0, 0));
                    canvas.drawCircle(TOUCH_OFFSET, TOUCH_OFFSET, 12, paint);
                    canvas.drawCircle(right, TOUCH_OFFSET, 12, paint);
                    canvas.drawCircle(TOUCH_OFFSET, bottom, 12, paint);
                    canvas.drawCircle(right, bottom, 12, paint);
                }
            }

            // The bitmap is decoded from resources on every draw. A gesture value not listed in
            // the switch leaves it null, and then no hint is drawn.
            if (model.gesture != MockupGesture.TAP) {
                Bitmap hintBitmap = null;
                switch (model.gesture) {
                    case SWIPE_RIGHT:
                        hintBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gesture_swipe_right_hint);
                        break;
                    case SWIPE_LEFT:
                        hintBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gesture_swipe_left_hint);
                        break;
                    case SWIPE_UP:
                        hintBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gesture_swipe_top_hint);
                        break;
                    case SWIPE_DOWN:
                        hintBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gesture_swipe_down_hint);
                        break;
                    case ZOOM_IN:
                        hintBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gesture_zoom_in_hint);
                        break;
                    case ZOOM_OUT:
                        hintBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gesture_zoom_out_hint);
                        break;
                    case DOUBLE_TAP:
                        hintBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gesture_double_tap_hint);
                        break;
                }
                if (hintBitmap != null) {
                    // Centring on the full view is the same as centring on the inner hotspot,
                    // because the margin is equal on all sides.
                    canvas.drawBitmap(hintBitmap,
                            (this.getWidth() - hintBitmap.getWidth()) / 2,
                            (this.getHeight() - hintBitmap.getHeight()) / 2,
                            null);
                }
            }
        }
    }

    /**
     * Disabled views consume nothing. Copy mode eats every event and fires a click on release.
     * Unfocused views take the default handling, so a tap reaches the focusing click listener.
     * Focused views send events to the gesture detector and report touch phases through the
     * callbacks.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean rs;
        if (!isEnabled()) {
            rs = false;
        } else if (mCopyMode == 1) {
            // Copy mode, check box
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // performClick runs whatever click listener is set; by default that is the
                // constructor's requestFocus listener.
                performClick();
            }
            rs = true;
        } else if (!hasFocus()) {
            // Not editing, just skip
            rs = super.onTouchEvent(event);
        } else {
            // The detector is built on the first touch while focused and reused after that.
            if (gestureDetector == null) {
                gestureListener = new GestureListener();
                gestureDetector = new GestureDetector(getContext(), gestureListener);
            }
            // Whether the view keeps receiving this gesture depends on this result, so onDown
            // returning true matters.
            rs = gestureDetector.onTouchEvent(event);

            // getAction is compared unmasked, so every value other than UP, CANCEL and MOVE,
            // ACTION_DOWN included, goes to onTouchEnter.
            int action = event.getAction();
            if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action)
            {
                if (mTouchChangedCallback != null) {
                    mTouchChangedCallback.onTouchRelease();
                }
                scrollMode = ScrollMode.NONE;
                // The model is only updated after a real drag; a tap with no scroll leaves it
                // unchanged.
                if (this.gestureListener != null && this.gestureListener.scrolled){
                    onScrollFinished();
                }
            } else if (MotionEvent.ACTION_MOVE == action) {
                if (mStateChangedCallback != null) {
                    mStateChangedCallback.onHotspotUpdating();
                }
            } else {
                if (mTouchChangedCallback != null) {
                    mTouchChangedCallback.onTouchEnter();
                }
            }
        }
        return rs;
    }

    /**
     * Converts the current frame to mockup coordinates using the smaller of the two
     * group-to-mockup ratios. For example, a 540x960 group over a 1080x1920 mockup gives scale
     * 0.5. A frame at left 64, top 100, size 272x172 then gives x = round(100 / 0.5) = 200, y =
     * 272, w = round(200 / 0.5) = 400 and h = 200.
     */
    private void onScrollFinished()
    {
        if (model != null){
            float scale = (float)mHotspotViewGroupWidth/(float)mMockupWidth;
            float scale2 = (float)mHotspotViewGroupHeight/(float)mMockupHeight;
            if (scale >= scale2) {
                scale = scale2;
            }

            int left = getLeft();
            int top = getTop();
            int width = getWidth();
            int height = getHeight();

            model.x = Math.round((left + TOUCH_OFFSET) / scale);
            model.y = Math.round((top + TOUCH_OFFSET) / scale);
            model.w = Math.round((width - 2 * TOUCH_OFFSET) / scale);
            model.h = Math.round((height - 2 * TOUCH_OFFSET) / scale);

            // Reset coordinates that fall outside the mockup
            if ((model.x < 0) || (model.x > mMockupWidth)) model.x = 0;
            if ((model.y < 0) || (model.y > mMockupHeight)) model.y = 0;

            if (mStateChangedCallback != null) {
                mStateChangedCallback.onHotspotUpdated(this, model);
            }
        }
    }

    /**
     * Drag kinds taken from where the drag starts: the centre moves the whole hotspot, edges and
     * corners resize it.
     */
    private enum ScrollMode {
        NONE, MOVING,
        ADJUST_LEFT, ADJUST_TOP, ADJUST_RIGHT, ADJUST_BOTTOM,
        ADJUST_TOP_LEFT, ADJUST_TOP_RIGHT, ADJUST_BOTTOM_LEFT, ADJUST_BOTTOM_RIGHT;

        /**
         * Each helper also matches the two corner modes on its side, so the minimum-size check in
         * onScroll covers corner drags as well.
         */
        public boolean isAdjustingLeft() {
            return ADJUST_LEFT.equals(this) || ADJUST_TOP_LEFT.equals(this) || ADJUST_BOTTOM_LEFT.equals(this);
        }

        public boolean isAdjustingRight() {
            return ADJUST_RIGHT.equals(this) || ADJUST_TOP_RIGHT.equals(this) || ADJUST_BOTTOM_RIGHT.equals(this);
        }

        public boolean isAdjustingTop() {
            return ADJUST_TOP.equals(this) || ADJUST_TOP_LEFT.equals(this) || ADJUST_TOP_RIGHT.equals(this);
        }

        public boolean isAdjustingBottom() {
            return ADJUST_BOTTOM.equals(this) || ADJUST_BOTTOM_LEFT.equals(this) || ADJUST_BOTTOM_RIGHT.equals(this);
        }
    }

    private GestureListener gestureListener;
    /**
     * Turns scroll events into a new frame for the outer view. The state it keeps from one event
     * to the next is the hotspot box saved at touch-down.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Set on the first scroll of a drag; both detectEditMode and onScrollFinished depend on
         * it.
         */
        private boolean scrolled = false;
        /**
         * The inner hotspot in parent coordinates, saved at touch-down; every scroll step starts
         * again from it.
         */
        private android.graphics.Rect hotspotBox = new android.graphics.Rect();

        @Override
        public boolean onDown(MotionEvent event) {
            scrolled = false;
            // The frame's edges shrunk by the margin, in the parent's coordinates, to match what
            // onScroll passes to layout.
            hotspotBox.set(getLeft() + TOUCH_OFFSET,
                    getTop() + TOUCH_OFFSET,
                    getRight() - TOUCH_OFFSET,
                    getBottom() - TOUCH_OFFSET);
            // Returning true lets the detector report scrolls for this gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean consumed = false;

            // Need at least 2 valid events to proceed
            if ((e1 != null) && (e2 != null))
            {
                // If it's the first time scrolling being detected, figure out how we're gonna scroll.
                if (!scrolled)
                {
                    scrolled = true;
                    // Only the width and height of this rect are used, and the view has not moved
                    // yet, so it still matches the frame at touch-down.
                    workingRect.set(getLeft(), getTop(), getRight(), getBottom());
                    scrollMode = detectEditMode(e1.getX(), e1.getY(), workingRect);
                }

                // Compute offset, logic is based on current scrolling mode
                int offsetXInt = Math.round(e2.getRawX() - e1.getRawX());
                int offsetYInt = Math.round(e2.getRawY() - e1.getRawY());
                ScrollMode effectiveScrollMode = scrollMode;

                // initialize result rect with the original
                workingRect.set(hotspotBox);
                android.graphics.Rect result = workingRect;
                if (ScrollMode.MOVING.equals(effectiveScrollMode))
                {
                    // Requested to move the hotspot rectangle
                    result.offset(offsetXInt, offsetYInt);
                }
                else
                {
                    // Requested to resize the hotspot rectangle
                    if (ScrollMode.ADJUST_LEFT.equals(effectiveScrollMode))
                    {
                        // Moving left edge
                        result.set(result.left + offsetXInt, result.top, result.right, result.bottom);
                    }
                    else if (ScrollMode.ADJUST_TOP.equals(effectiveScrollMode))
                    {
                        // Moving top edge
                        result.set(result.left, result.top + offsetYInt, result.right, result.bottom);
                    }
                    else if (ScrollMode.ADJUST_RIGHT.equals(effectiveScrollMode))
                    {
                        // Moving right edge
                        result.set(result.left, result.top, result.right + offsetXInt, result.bottom);
                    }
                    else if (ScrollMode.ADJUST_BOTTOM.equals(effectiveScrollMode))
                    {
                        // Moving bottom edge
                        result.set(result.left, result.top, result.right, result.bottom + offsetYInt);
                    }
                    else if (ScrollMode.ADJUST_TOP_LEFT.equals(effectiveScrollMode))
                    {
                        // Moving top/left corner
                        result.set(result.left + offsetXInt,
                                result.top + offsetYInt,
                                result.right,
                                result.bottom);
                    }
                    else if (ScrollMode.ADJUST_TOP_RIGHT.equals(effectiveScrollMode))
                    {
                        // Moving top/right corner
                        result.set(result.left,
                                result.top + offsetYInt,
                                result.right + offsetXInt,
                                result.bottom);
                    }
                    else if (ScrollMode.ADJUST_BOTTOM_LEFT.equals(effectiveScrollMode))
                    {
                        // Moving bottom/left corner
                        result.set(result.left + offsetXInt,
                                result.top,
                                result.right,
                                result.bottom + offsetYInt);
                    }
                    else if (ScrollMode.ADJUST_BOTTOM_RIGHT.equals(effectiveScrollMode))
                    {
                        // Moving bottom/right corner
                        result.set(result.left,
                                result.top,
                                result.right + offsetXInt,
                                result.bottom + offsetYInt);
                    }
                }

                // Make sure the result is within the hotspotview group boundary.
                int maxX = mHotspotViewGroupWidth;
                int maxY = mHotspotViewGroupHeight;
                if (result.left < 0)
                {
                    if (ScrollMode.MOVING.equals(effectiveScrollMode))
                    {
                        result.offset(0 - result.left, 0);
                    }
                    else
                    {
                        result.left = 0;
                    }
                }

                if (maxX < result.right)
                {
                    if (ScrollMode.MOVING.equals(effectiveScrollMode))
                    {
                        result.offset(maxX - result.right, 0);
                    }
                    else
                    {
                        result.right = maxX;
                    }
                }

                if (result.top < 0)
                {
                    if (ScrollMode.MOVING.equals(effectiveScrollMode))
                    {
                        result.offset(0,0 - result.top);
                    }
                    else
                    {
                        result.top = 0;
                    }
                }

                if (maxY < result.bottom)
                {
                    if (ScrollMode.MOVING.equals(effectiveScrollMode))
                    {
                        result.offset(0, maxY - result.bottom);
                    }
                    else
                    {
                        result.bottom = maxY;
                    }
                }

                // Check width and height
                if (result.width() < MIN_HOTSPOT_WIDTH) {
                    if (effectiveScrollMode.isAdjustingLeft()) {
                        result.left = result.right - MIN_HOTSPOT_WIDTH;
                    } else if (effectiveScrollMode.isAdjustingRight()) {
                        result.right = result.left + MIN_HOTSPOT_WIDTH;
                    }
                }
                if (result.height() < MIN_HOTSPOT_HEIGHT) {
                    if (effectiveScrollMode.isAdjustingTop()) {
                        result.top = result.bottom - MIN_HOTSPOT_HEIGHT;
                    } else if (effectiveScrollMode.isAdjustingBottom()) {
                        result.bottom = result.top + MIN_HOTSPOT_HEIGHT;
                    }
                }

                // Relayout according the final result
                HotspotEditView.this.layout(result.left - TOUCH_OFFSET,
                        result.top - TOUCH_OFFSET,
                        result.right + TOUCH_OFFSET,
                        result.bottom + TOUCH_OFFSET);

                // Invalidate group view to prepare next pass of drawing
                ((ViewGroup) getParent()).invalidate();

                consumed = true;
            }

            return consumed;
        }
    }

    /**
     * Splits the view into a 3x3 grid by quarters and maps the touch to a drag mode. For a 200x160
     * view the columns break at x 50 and 150 and the rows at y 40 and 120, so (100, 80) gives
     * MOVING and (10, 10) gives ADJUST_TOP_LEFT. The bounds include the touch margin.
     */
    private ScrollMode detectEditMode(float touchX, float touchY, android.graphics.Rect bound) {
        ScrollMode rs;
        int width = bound.width();
        int height = bound.height();

        if (touchX < (width * SCROLL_FACTOR_X)) {
            if (touchY < (height * SCROLL_FACTOR_Y)) {
                rs = ScrollMode.ADJUST_TOP_LEFT;
            } else if(touchY < (height * (1f - SCROLL_FACTOR_Y))) {
                rs = ScrollMode.ADJUST_LEFT;
            } else {
                rs = ScrollMode.ADJUST_BOTTOM_LEFT;
            }
        } else if(touchX < (width * (1f - SCROLL_FACTOR_X))) {
            if (touchY < (height * SCROLL_FACTOR_Y)) {
                rs = ScrollMode.ADJUST_TOP;
            } else if(touchY < (height * (1f - SCROLL_FACTOR_Y))) {
                rs = ScrollMode.MOVING;
            } else {
                rs = ScrollMode.ADJUST_BOTTOM;
            }
        } else {
            if (touchY < (height * SCROLL_FACTOR_Y)) {
                rs = ScrollMode.ADJUST_TOP_RIGHT;
            } else if(touchY < (height * (1f - SCROLL_FACTOR_Y))) {
                rs = ScrollMode.ADJUST_RIGHT;
            } else {
                rs = ScrollMode.ADJUST_BOTTOM_RIGHT;
            }
        }
        return rs;
    }

    public void setCopyMode(int mode) {
        mCopyMode = mode;
        // Leaving copy mode with 0 also clears the checked state; other values keep it.
        if (mode == 0) {
            mChecked = false;
        }
        invalidate();
    }

    /**
     * The checked state only changes how the view draws in copy mode, and in normal mode whether
     * linked hotspots show handles.
     */
    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        mChecked = !mChecked;
        invalidate();
    }

    /**
     * Scratch rectangle shared by onScroll for mode detection and as the drag result.
     */
    private android.graphics.Rect workingRect = new android.graphics.Rect();
    private ValueAnimator hintAnimation;
    /**
     * Starting the animator again restarts it. The pulse only shows outside copy mode, because the
     * copy-mode branch of onDraw never reads it.
     */
    public void playHintAnimation() {
        if (hintAnimation != null) {
            hintAnimation.start();
        }
    }

    /**
     * This class calls onHotspotUpdating on each move event while editing, and onHotspotUpdated
     * once a drag ends, with the updated model.
     */
    public interface StateChangedCallback {
        void onHotspotFocused(View hotspot, ElementData data);
        void onHotspotLostFocus(View hotspot, ElementData data);
        void onHotspotUpdated(View hotspot, ElementData data);
        void onHotspotUpdating();
    }

    /**
     * onTouchRelease fires on up or cancel while focused; onTouchEnter fires on every other
     * non-move action.
     */
    public interface TouchChangedCallback {
        void onTouchEnter();
        void onTouchRelease();
    }
}
