/*
 * Positions hotspot edit views over a reference-sized design and reports their focus, edits and
 * clicks. Callers set the reference size, then pass ElementData through setHotposts or
 * updateHotspots. onLayout places each child by scaling its model rectangle with one uniform
 * factor, the smaller of width/refWidth and height/refHeight. In fake-landscape mode mirrorHotspot
 * turns incoming elements into the rotated frame, and rotateHotspot turns finished edits back. One
 * focus listener shared by every child tracks focus, while copy mode and the editable flag switch
 * off touch handling, focus reporting and child enabling.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import com.obtato.pop.event.HotspotEvent;
import com.obtato.pop.popapp.data.ElementData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays out HotspotEditView children from reference-space coordinates, scaled uniformly to fit this
 * group, and tracks which one has focus.
 */
public class HotspotViewGroup extends ViewGroup {
    /**
     * When copyMode is 1, touch gestures and focus tracking are skipped; the value is pushed to
     * every HotspotEditView child as well.
     */
    int copyMode = 0;
    /**
     * The child that last gained focus, or null; it is cleared before the lost-focus callback runs
     * and is read by getFocusedHotspot and refreshFocused.
     */
    HotspotEditView focusedView;
    /**
     * When true, setHotposts and updateHotspots pass each element through mirrorHotspot, and new
     * children report to fakeLandscapeListener instead of stateListener; it only affects hotspots
     * added after it is set.
     */
    private boolean fakeLandscape = false;
    /**
     * Size of the design space that ElementData coordinates use; both scale factors divide by it.
     */
    private int refWidth, refHeight;
    /**
     * When false, touches go only to the superclass and every hotspot child is disabled.
     */
    private boolean editable = true;
    /**
     * Each non-fake-landscape child receives this value when it is created, so set it before
     * adding hotspots; the focus listener and fakeLandscapeListener read it when an event fires.
     */
    HotspotEditView.StateChangedCallback stateListener;
    /**
     * Handed to each child only at creation.
     */
    private HotspotEditView.TouchChangedCallback touchListener;
    HotspotGroupCallback groupCallback;

    /** Told about taps (in view pixels) and scrolls on the empty part of the group. */
    public interface HotspotGroupCallback {
        void onTouch(int x, int y);

        void onScroll();
    }
    /**
     * Created lazily on the first touch that passes the editable and copy-mode checks.
     */
    private GestureDetector gestureDetector;
    private HotspotGestureListener gestureListener;

    public HotspotViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotspotViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Focusable in touch mode so a tap on empty space can take focus from a hotspot, which
        // makes the focus listener report the loss; FOCUS_BEFORE_DESCENDANTS lets the group itself
        // hold focus.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        // Children extend 36px beyond their model rectangle, so clipping is off to keep that
        // margin visible at the group's edges.
        setClipChildren(false);
    }

    public HotspotViewGroup(Context context) {
        this(context, null);
    }

    /**
     * Pushes the mode to the existing hotspot children only; children added later do not get it
     * here.
     */
    public void setCopyMode(int mode) {
        copyMode = mode;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof HotspotEditView) {
                HotspotEditView hotspotView = (HotspotEditView) child;
                hotspotView.setCopyMode(mode);
            }
        }
    }

    /**
     * No layout is requested here; the new size takes effect at the next layout pass.
     */
    public void setReferenceSize(int width, int height) {
        refWidth = width;
        refHeight = height;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (refWidth > 0 && refHeight <= 0) {
        }
        final int width = r - l;
        final int height = b - t;
        // Example: a 1000x1000 group over a 500x250 reference gives 2.0 and 4.0, and the smaller
        // 2.0 is kept so the whole design fits.
        float scale = width / (float) refWidth;
        float scaleV = height / (float) refHeight;
        if (scale >= scaleV) {
            scale = scaleV;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof HotspotEditView) {
                HotspotEditView hotspotView = (HotspotEditView) child;
                ElementData stickerInfo = hotspotView.model;
                // Children without a model keep their previous bounds.
                if (stickerInfo == null) {
                    continue;
                }
                // each child is laid out with a 36px inset on every side
                int cl = Math.round(stickerInfo.x * scale) - 36;
                int ct = Math.round(stickerInfo.y * scale) - 36;
                int cr = cl + 36 * 2 + Math.round(stickerInfo.w * scale);
                int cb = ct + 36 * 2 + Math.round(stickerInfo.h * scale);
                // With scale 2.0 and a model at x=10, y=20, w=100, h=50 this gives left -16, top
                // 4, right -16+72+200=256, bottom 4+72+100=176.
                child.layout(cl, ct, cr, cb);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass's result only decides whether a down event requests focus; it is then
        // replaced by the gesture detector's result.
        boolean result = super.onTouchEvent(event);
        if (editable && copyMode != 1) {
            // A down event the superclass did not consume pulls focus to the group, so a focused
            // hotspot loses it.
            if (!result && event.getAction() == MotionEvent.ACTION_DOWN) {
                requestFocus();
            }
            if (gestureDetector == null) {
                gestureListener = new HotspotGestureListener(this);
                gestureDetector = new GestureDetector(getContext(), gestureListener);
            }
            result = gestureDetector.onTouchEvent(event);
        }
        return result;
    }

    public void setupFakeLandscape(boolean fake) {
        fakeLandscape = fake;
    }

    public void setHotposts(Collection<ElementData> elements) {
        removeAllViews();
        for (ElementData element : elements) {
            if (fakeLandscape) {
                element = mirrorHotspot(element);
            }
            addHotspotView(element);
        }
    }

    /**
     * New left is refWidth minus y minus h, new top is the old x, and h and w are passed in
     * swapped order. Example with refWidth 100: x=10, y=20, w=30, h=40 becomes left 40, top 10,
     * then 40 and 30.
     */
    private ElementData mirrorHotspot(ElementData data) {
        final String id = data.clientId;
        final int w = data.w;
        final int h = data.h;
        final int left = refWidth - data.y - data.h;
        final int top = data.x;
        return new ElementData(id, left, top, h, w, data.link_mockup_id, data.transition, data.gesture,
                data.auto_link_back);
    }

    /**
     * Inverse of mirrorHotspot for the same refWidth: left 40, top 10, 40, 30 comes back as left
     * 10, top 100-(40+40)=20, then 30 and 40.
     */
    final ElementData rotateHotspot(final ElementData data) {
        final String id = data.clientId;
        final int w = data.w;
        final int h = data.h;
        final int left = data.y;
        final int top = refWidth - (data.x + data.w);
        return new ElementData(id, left, top, h, w, data.link_mockup_id, data.transition, data.gesture,
                data.auto_link_back);
    }

    /**
     * Uses the same smaller-ratio factor as onLayout but takes the current size, so before the
     * first layout it is 0 for a positive reference size.
     */
    public float getElementScale() {
        final int width = getWidth();
        final int height = getHeight();
        float scale = width / (float) refWidth;
        float scaleV = height / (float) refHeight;
        if (scale >= scaleV) {
            scale = scaleV;
        }
        return scale;
    }

    public void addHotspotView(ElementData data) {
        final HotspotEditView hotspotView = new HotspotEditView(getContext(), data, getWidth(), getHeight(),
                refWidth, refHeight);
        // A fake-landscape child reports to the internal listener, which converts coordinates back
        // before forwarding; any other child reports straight to stateListener as it stands now.
        if (fakeLandscape) {
            hotspotView.setStateChangedCallback(fakeLandscapeListener);
        } else {
            hotspotView.setStateChangedCallback(stateListener);
        }
        hotspotView.setTouchChangedCallback(touchListener);
        hotspotView.setOnFocusChangeListener(focusChangeListener);
        addView(hotspotView);
        hotspotView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof HotspotEditView) {
                    HotspotEditView hotspotView = (HotspotEditView) v;
                    // A click flips the child's checked state and posts the new state with its
                    // clientId on the default EventBus.
                    hotspotView.toggle();
                    EventBus.getDefault().post(new
                            HotspotEvent(hotspotView.model.clientId, hotspotView.isChecked()));
                }
            }
        });
        hotspotView.setEnabled(editable);
    }

    public void updateHotspots(ArrayList<ElementData> elements) {
        // Children are matched to elements by clientId. If two existing children share an id, only
        // the later one stays in this map, so the earlier one is neither updated nor removed.
        final Map<String, HotspotEditView> originals = new HashMap<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof HotspotEditView) {
                HotspotEditView hotspotView = (HotspotEditView) child;
                originals.put(hotspotView.model.clientId, hotspotView);
            }
        }
        // An empty list clears every child view.
        if (0 == elements.size()) {
            removeAllViews();
        } else {
            for (ElementData element : elements) {
                if (fakeLandscape) {
                    element = mirrorHotspot(element);
                }
                // A matched id leaves the map, so a repeated id in the list adds a second view;
                // ids still in the map at the end belong to stale views, which are removed.
                if (originals.containsKey(element.clientId)) {
                    originals.get(element.clientId).updateElementData(element);
                    originals.remove(element.clientId);
                } else {
                    addHotspotView(element);
                }
            }
            for (HotspotEditView view : originals.values()) {
                removeView(view);
            }
        }
        // Updated or added models may have moved, so layout runs again.
        requestLayout();
    }

    /**
     * Only the first child whose model's clientId equals id gets focus; with no match, focus is
     * unchanged.
     */
    public void focusHotspot(String id) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof HotspotEditView) {
                HotspotEditView hotspotView = (HotspotEditView) child;
                if (hotspotView.model != null && hotspotView.model.clientId.equals(id)) {
                    child.requestFocus();
                    break;
                }
            }
        }
    }

    public ElementData getFocusedHotspot() {
        if (focusedView == null) {
            return null;
        } else {
            return focusedView.model;
        }
    }

    public void setStateChangedListener(HotspotEditView.StateChangedCallback listener) {
        stateListener = listener;
    }

    public void setTouchChangedListener(HotspotEditView.TouchChangedCallback listener) {
        touchListener = listener;
    }

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // In copy mode focus changes leave focusedView and the listeners untouched.
            if (copyMode == 1) {
                return;
            }
            if (focusedView == v) {
                if (!hasFocus) {
                    HotspotEditView preFocus = focusedView;
                    // Cleared first, so getFocusedHotspot already returns null inside
                    // onHotspotLostFocus.
                    focusedView = null;
                    if (stateListener != null) {
                        final ElementData stickerInfo = preFocus.model;
                        stateListener.onHotspotLostFocus(v, stickerInfo);
                    }
                }
            } else {
                if (hasFocus) {
                    if (v instanceof HotspotEditView) {
                        focusedView = (HotspotEditView) v;
                        // bringToFront moves the view to the end of the child list so it draws
                        // over overlapping hotspots.
                        v.bringToFront();
                        invalidate();
                        if (stateListener != null) {
                            final ElementData stickerInfo = focusedView.model;
                            stateListener.onHotspotFocused(v, stickerInfo);
                        }
                    }
                }
            }
        }
    };

    /**
     * onTouchEvent also reads this flag, and children added later take it in addHotspotView.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof HotspotEditView) {
                child.setEnabled(editable);
            }
        }
    }

    public void refreshFocused() {
        if (focusedView != null) {
            focusedView.invalidate();
        }
    }

    /**
     * Focus callbacks are dropped here because focusChangeListener already reports focus to
     * stateListener; updates are forwarded, and finished data is turned back with rotateHotspot
     * first.
     */
    private HotspotEditView.StateChangedCallback fakeLandscapeListener = new HotspotEditView.StateChangedCallback() {
        @Override
        public void onHotspotFocused(View hotspotView, ElementData hotspotData) {
        }

        @Override
        public void onHotspotLostFocus(View hotspotView, ElementData hotspotData) {

        }

        @Override
        public void onHotspotUpdating() {
            if (stateListener != null) {
                stateListener.onHotspotUpdating();
            }
        }

        @Override
        public void onHotspotUpdated(View hotspotView, ElementData hotspotData) {
            if (stateListener != null) {
                ElementData rotatedData = rotateHotspot(hotspotData);
                stateListener.onHotspotUpdated(hotspotView, rotatedData);
            }
        }
    };

    public void setHotspotGroupCallback(HotspotGroupCallback groupCallback) {
        this.groupCallback = groupCallback;
    }
}
