package com.dorvoto.canvas.view;

import android.graphics.Matrix;

import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.util.DocumentUtil;
import com.dorvoto.canvas.util.Pool;

/**
 * Manages a single touch points (up to 2).
 *
 * You may use it hold a copy using {@link #set(TouchPoints)} and interact
 * (touch points).
 */
public class TouchPoints {

    /** CanvasElement document that touch occurred on */
    private CanvasElement document;

    /** Last active element */
    private CanvasElement active;

    /** Element that we touched */
    private CanvasElement hit;

    /** Lazy initializer for #hit */
    private boolean initHits;

    /** Lazy initializer for #mapped */
    private boolean initCanvasPoints;

    /** Whether this is a multi touch */
    private boolean isMultiTouch = false;

    /** Touch time */
    private long time;

    /** Matrix for view to canvas mapping */
    private Matrix viewMatrix;

    /** View x, y (of first finger), x, y (of second finger) */
    private float viewXY[] = new float[4];

    /** Canvas-mapped touch points */
    private float mapped[] = new float[4];

    /** Maximum distance from this action's initial touched point */
    private float maxMove = 0;

    /** Tap delay */
    private static final long tapTime = 500l;

    // Determine whether the second element is a descendant of the first
    private final boolean desendent(CanvasElement anc, CanvasElement parent) {
        // Walks up from the second element's parents until the first one is met. An element is not
        // its own descendant, and a null ancestor gives false. The second argument must not be
        // null.
        if (anc != null) {
            do {
                parent = parent.getParent();
                if (parent == null) {
                    return false;
                }
            } while (parent != anc);
            return true;
        }
        return false;
    }

    // Determine whether the time since the touch is less than the argument
    private boolean idleLessThan(long idle) {
        return timeSince() < idle;
    }

    // Determine and cache which element we're hitting.
    private void initHits() {
        // The hit test uses canvas coordinates, so it also triggers the mapping of the points.
        if (!initHits) {
            initHits = true;
            CanvasElement activeEl = active == null ? null : DocumentUtil.firstNonGhostParent(active);
            hit = DocumentUtil.findClickedElement(document, activeEl, canvasX(), canvasY());
        }
    }

    // Cache canvas-mapped touch points
    private void initMapped() {
        if (!initCanvasPoints) {
            initCanvasPoints = true;
            // The points are copied so viewXY keeps the raw view coordinates. The matrix is
            // inverted because viewMatrix maps canvas to view, and here view points are mapped
            // back to canvas points.
            mapped = new float[] { viewXY[0], viewXY[1], viewXY[2], viewXY[3] };
            Matrix m = Pool.matrix(viewMatrix);
            m.invert(m);
            m.mapPoints(mapped);
            Pool.recycle(m);
        }
    }

    // Time elapsed since the touch
    private long timeSince() {
        return System.currentTimeMillis() - time;
    }

    /**
     * Determine touched point in the canvas' coordinate system
     *
     * @return Touched point in the canvas' coordinate system
     */
    public float canvasX() {
        return getX(0, true);
    }

    /**
     * Determine touched point in the canvas' (scaled) coordinate system
     *
     * @param index
     *            0 for first finger, 1 for second
     *
     * @return Touched point in the canvas' coordinate system
     */
    public float canvasX(int index) {
        return getX(index, true);
    }

    /**
     * Determine touched point in the canvas' coordinate system
     *
     * @return Touched point in the canvas' coordinate system
     */
    public float canvasY() {
        return getY(0, true);
    }

    /**
     * Determine touched point in the canvas' (scaled) coordinate system
     *
     * @param index
     *            0 for first finger, 1 for second
     *
     * @return Touched point in the canvas' coordinate system
     */
    public float canvasY(int index) {
        return getY(index, true);
    }

    /**
     * Determine CanvasElement object the touch event hit
     *
     * @return CanvasElement object the touch event hit
     */
    public CanvasElement getHit() {
        initHits();
        return hit;
    }

    /**
     * Returns the x value of a touchpoint for the canvas or view
     *
     * @param index
     *            0 for first finger
     * @param canvasXY
     *            whether point is mapped relative to the canvas
     *
     * @return x value of a touchpoint for the canvas or view
     */
    public float getX(int index, boolean canvasXY) {
        if (canvasXY) {
            initMapped();
        }
        // Valid indexes are 0 and 1 only. On a single touch the second finger's view coordinates
        // are -1.
        return canvasXY ? mapped[index * 2] : viewXY[index * 2];
    }

    /**
     * Returns the y value of a touchpoint for the canvas or view
     *
     * @param index
     *            0 for first finger
     * @param canvasXY
     *            whether point is mapped relative to the canvas
     *
     * @return y value of a touchpoint for the canvas or view
     */
    public float getY(int index, boolean canvasXY) {
        if (canvasXY) {
            initMapped();
        }
        return canvasXY ? mapped[index * 2 + 1] : viewXY[index * 2 + 1];
    }

    /**
     * Determine whether the first finger has moved further than the given slop
     * from the given touch points
     *
     * @param actions
     *            <code>TouchPoints</code> object that represents previous touch actions
     * @param touchSlop
     *            Maximum distance in view coordinates
     *
     * @return whether the largest distance moved is greater than the slop
     */
    public boolean hasExceedTouchSlop(TouchPoints actions, float touchSlop) {
        // Once the slop has been exceeded, the result stays true until set resets maxMove. For
        // example, with a slop of 10, moving 12 away and then back to 3 still returns true.
        if (!(maxMove > touchSlop)) {
            maxMove = Math.max(maxMove, (float)Math.hypot(viewX() - actions.viewX(), viewY() - actions.viewY()));
            return maxMove > touchSlop;
        }
        return true;
    }

    /**
     * Determine whether the current action has used two fingers
     *
     * @return whether the current action has used two fingers
     */
    public boolean isMultiTouch() {
        return isMultiTouch;
    }

    /**
     * Returns whether just a single tap occurred
     *
     * @param actions
     *            <code>TouchPoints</code> object that represents previous touch actions
     * @param touchSlop
     *            slop threshold for defining a single tap
     *
     * @return whether just a single tap occurred
     */
    public boolean isSingleTap(TouchPoints actions, float touchSlop) {
        // A tap lasts under 500 ms. The event time passed to set must use the same clock as
        // System.currentTimeMillis.
        return !hasExceedTouchSlop(actions, touchSlop) && idleLessThan(tapTime);
    }

    /**
     * Stores a touch in the view's coordinate system; the equivalent points in
     * the canvas' coordinate system are computed lazily
     *
     * @param document
     *            CanvasElement document that was touched
     * @param active
     *            Last active CanvasElement
     * @param viewMatrix
     *            Matrix to transform canvas coordinates to view coordinates
     * @param x1
     *            x coordinate of the first finger
     * @param y1
     *            y coordinate of the first finger
     * @param x2
     *            x coordinate of the second finger
     * @param y2
     *            y coordinate of the second finger
     * @param timeStamp
     *            Event time
     * @param pointerCount
     *            number of fingers used to perform this event
     */
    public void set(CanvasElement document, CanvasElement active, Matrix viewMatrix, float x1, float y1, float x2, float y2, long timeStamp, int pointerCount) {
        this.time = timeStamp;
        this.viewMatrix = viewMatrix;
        this.document = document;
        this.active = active;
        // Clears the lazy caches so the new touch is mapped and hit-tested again.
        this.isMultiTouch = pointerCount > 1;
        this.initHits = false;
        this.initCanvasPoints = false;
        this.maxMove = 0f;
        this.viewXY[0] = x1;
        this.viewXY[1] = y1;
        this.viewXY[2] = isMultiTouch ? x2 : -1f;
        this.viewXY[3] = isMultiTouch ? y2 : -1f;
        this.mapped[0] = x1;
        this.mapped[1] = y1;
        this.mapped[2] = isMultiTouch ? x1 : -1f;
        this.mapped[3] = isMultiTouch ? y1 : -1f;
    }

    /**
     * Copies the state of the given touch points into this object
     *
     * @param points
     *            <code>TouchPoints</code> object to copy from
     */
    public void set(TouchPoints points) {
        this.time = points.time;
        this.viewMatrix = points.viewMatrix;
        this.document = points.document;
        this.active = points.active;
        this.isMultiTouch = points.isMultiTouch;
        this.initHits = points.initHits;
        this.hit = points.hit;
        this.initCanvasPoints = points.initCanvasPoints;
        this.maxMove = points.maxMove;
        this.viewXY[0] = points.viewXY[0];
        this.viewXY[1] = points.viewXY[1];
        this.viewXY[2] = points.viewXY[2];
        this.viewXY[3] = points.viewXY[3];
        this.mapped[0] = points.mapped[0];
        this.mapped[1] = points.mapped[1];
        this.mapped[2] = points.mapped[2];
        this.mapped[3] = points.mapped[3];
    }

    /**
     * Determine the touched point of the first finger in the view's coordinate system
     *
     * @return Touched point of the first finger in the view's coordinate system
     */
    public float viewX() {
        return getX(0, false);
    }

    /**
     * Returns the x value of a touchpoint
     *
     * @param index
     *            0 for first finger
     *
     * @return x value of a touchpoint
     */
    public float viewX(int index) {
        return getX(index, false);
    }

    /**
     * Determine the touched point of the first finger in the view's coordinate system
     *
     * @return Touched point of the first finger in the view's coordinate system
     */
    public float viewY() {
        return getY(0, false);
    }

    /**
     * Returns the y value of a touchpoint
     *
     * @param index
     *            0 for first finger
     *
     * @return y value of a touchpoint
     */
    public float viewY(int index) {
        return getY(index, false);
    }

}
