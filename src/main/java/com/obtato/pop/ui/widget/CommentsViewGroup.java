/*
 * Places CommentSpot children by scaling their comment coordinates from mockup units into this
 * view, and routes each spot's focus, update and tap events through one forwarding callback to
 * whatever callback is set on the group. setMockupDimension must give positive sizes before a
 * layout does anything; the scale is then fixed on the first such layout. Touches go first to the
 * default handling, then, while editable, to a lazily created GestureDetector whose result is
 * returned.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obtato.pop.popapp.data.CommentData;

/**
 * Places CommentSpot children at their mockup coordinates scaled to this view, and passes comment
 * events on to one callback.
 */
public class CommentsViewGroup extends ViewGroup {
    private static final String TAG = CommentsViewGroup.class.getSimpleName();
    private GestureDetector gestureDetector = null;
    private int mockupWidth;
    private int mockupHeight;
    private boolean editable = true;
    /**
     * Zero means not computed yet; once set, it is never recomputed, so later size changes keep
     * the first scale.
     */
    float currentScale = 0.0f;
    CommentsCallback actionListener;
    CommentSpot.StateChangedCallback stateChangeCallback = null;

    /** Told where on the mockup, in mockup units, an empty spot was tapped. */
    public interface CommentsCallback {
        void onTouch(int x, int y);
    }

    /**
     * Each event is passed on only if a callback is set, otherwise it is dropped.
     */
    public CommentSpot.StateChangedCallback viewCallback = new CommentSpot.StateChangedCallback() {
        @Override
        public void onHotspotFocus(View view, CommentData data) {
            if (stateChangeCallback != null) {
                stateChangeCallback.onHotspotFocus(view, data);
            }
        }

        @Override
        public void onHotspotUpdated(View view, CommentData data) {
            if (stateChangeCallback != null) {
                stateChangeCallback.onHotspotUpdated(view, data);
            }
        }

        @Override
        public void onHotspotLostFocus(View view, CommentData data) {
            if (stateChangeCallback != null) {
                stateChangeCallback.onHotspotLostFocus(view, data);
            }
        }

        @Override
        public void onHotspotTap(View view, CommentData data) {
            if (stateChangeCallback != null) {
                stateChangeCallback.onHotspotTap(view, data);
            }
        }
    };

    public CommentsViewGroup(Context context) {
        this(context, null);
    }

    public CommentsViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentsViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        // Spots near an edge get negative or overflowing bounds, so clipping is turned off to keep
        // them drawn.
        setClipChildren(false);
    }

    public void addComment(CommentData data) {
        CommentSpot view = new CommentSpot(getContext(), data);
        // The limits are copied only here, so spots added before a later setMockupDimension keep
        // the old values.
        view.setupMovingMax(mockupWidth, mockupHeight);
        addView(view);
        // Children get the forwarding callback, so setting a new one later also reaches views that
        // already exist.
        view.setStateChangeCallback(viewCallback);
    }

    public void setStateChangeCallback(CommentSpot.StateChangedCallback callback) {
        this.stateChangeCallback = callback;
    }

    /**
     * Neither requests a layout nor resets currentScale.
     */
    public void setMockupDimension(int width, int height) {
        Log.d(TAG, "setMockupDimension w:" + width + ",h:" + height);

        mockupWidth = width;
        mockupHeight = height;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mockupWidth > 0 && mockupHeight > 0) {
            int viewWidth = r - l;
            int viewHeight = b - t;

            // scale up/ down to keep ratio of mockup
            if (currentScale == 0.0f) {
                // For example, view 1080x1920 and mockup 1000x1000 give scaleW 1.08 and scaleH
                // 1.92, so 1.08 is used and the mockup fits the width.
                float scaleW = viewWidth / (mockupWidth * 1.0f);
                float scaleH = viewHeight / (mockupHeight * 1.0f);
                // the smaller of both scales is chosen
                currentScale = (scaleW < scaleH) ? scaleW : scaleH;
            }

            Log.w(TAG, "mockupWidth:" + mockupWidth + ",mockupHeight:" + mockupHeight + " scale:" + currentScale);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Children of any other type are left without a layout.
                if (child instanceof CommentSpot) {
                    CommentSpot commentview = (CommentSpot) child;

                    CommentData data = commentview.model;
                    if (data != null) {
                        // each child is 100x100 px plus 36 px padding on every side,
                        // centred on the scaled comment position
                        int l1 = Math.round(data.x * currentScale) - 36 - 50;
                        int t1 = Math.round(data.y * currentScale) - 36 - 50;
                        // For example, x 200 at scale 1.5 gives 300 - 86 = 214 and right 386,
                        // centring the 172 px box on 300.
                        child.layout(l1, t1, l1 + 100 + 72, t1 + 100 + 72);
                    }
                }
            }
        } else {
            // Children stay unplaced until valid mockup sizes arrive and another layout runs.
            Log.d(TAG, "onLayout invalid state, mockupWidth:" + mockupWidth + ",mockupHeight:" + mockupHeight + ",this:" + this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // do children propagation
        boolean handled = super.onTouchEvent(event);
        // When not editable, the default handling's result is returned and focus is not requested.
        if (editable) {
            if (!handled && event.getAction() == MotionEvent.ACTION_DOWN) {
                // received touch event -> request focus
                requestFocus();
            }

            if (gestureDetector == null) {
                // The detector is created on the first editable touch and reused after.
                gestureDetector = new GestureDetector(getContext(), new CommentsGestureListener(this));
            }
            // The detector's answer replaces the default handling's result.
            handled = gestureDetector.onTouchEvent(event);
        }

        return handled;
    }

    public void setActionListener(CommentsCallback actionListener) {
        this.actionListener = actionListener;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // Only spots already added are changed; later ones are not touched here.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CommentSpot) {
                CommentSpot commentView = (CommentSpot) child;
                commentView.setEnabled(editable);
            }
        }
    }

    public float getCurrentScale() {
        // Returns 0 until the first layout with positive mockup sizes.
        return currentScale;
    }

    public int getMockupWidth() {
        return mockupWidth;
    }

    public int getMockupHeight() {
        return mockupHeight;
    }
}
