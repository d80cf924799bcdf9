/*
 * Keeps screen-space handles for one selected canvas element and turns touch drags on them into
 * the element's matrix. init maps the element's inner and stroked rectangles through the view
 * matrix into ctrlPts and records the starting matrices, points, angle and size. The caller then
 * routes touches through startAnchorHit or startTranslate, handleMove and handleCancel. Each drag
 * action edits ctrlPts in place, and applyPointsToElement recomputes the element matrix from that
 * starting state to the current points. draw paints the handles, and setDirty accumulates the
 * screen area that needs redrawing until setClean.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.util.CanvasConfig;
import com.dorvoto.canvas.util.Pool;

public class CanvasControls {

    /**
     * Each constant is the x index of a point in ctrlPts, with y at the next index. Slots 0 to 7
     * hold the outer corners in the order TL, TR, BR, BL, and 8 to 15 the edge midpoints top,
     * right, bottom, left. Next come the rotate handle and the center, then the four inner corners
     * from 20 to 27.
     */
    private static final int SCALE_TL = 0;
    private static final int SCALE_TC = 8;
    private static final int SCALE_TR = 2;
    private static final int SCALE_BL = 6;
    private static final int SCALE_BC = 12;
    private static final int SCALE_BR = 4;
    private static final int SCALE_LC = 14;
    private static final int SCALE_RC = 10;
    private static final int ROTATE = 16;
    private static final int CENTER = 18;
    private static final int INNER_TL = 20;
    private static final int INNER_TR = 22;
    private static final int INNER_BR = 24;
    private static final int INNER_BL = 26;
    /**
     * CORNER_LENGTH is the number of floats in four points. Loops bounded by ANCHOR_LENGTH stop
     * after the rotate handle, so they visit the eight scale handles and the rotate handle but not
     * the center or the inner corners.
     */
    private static final int CORNER_LENGTH = 8;
    private static final int ANCHOR_LENGTH = CORNER_LENGTH + 10;
    /**
     * Recorded in init: the element's draw matrix and the inverse of its parent's.
     * applyPointsToElement reads them so each update is computed from the start state rather than
     * stacked on the previous one.
     */
    private final Matrix startDrawMatrix = new Matrix();
    private final Matrix startParentMatrixInv = new Matrix();
    /**
     * Copy of ctrlPts taken at init; it is the source side of the point mapping in
     * applyPointsToElement.
     */
    private final float[] startControlPoints = new float[INNER_TL + CORNER_LENGTH];
    /**
     * Live screen-space points, 28 floats for the 14 slots, edited in place by the drag actions.
     */
    private final float[] ctrlPts = new float[INNER_TL + CORNER_LENGTH];
    private final float dimenControlRadius;
    private final float dimenControlSlop;
    private final float dimenRotateDistance;
    private CanvasElement element;
    private DragAction current;
    private CanvasControlsListener listener;
    /**
     * Rotation and unrotated inner size measured at init; the fallback in applyPointsToElement
     * scales by the current size divided by these.
     */
    private double startAngle;
    private double startWidth;
    private double startHeight;
    /**
     * Tells setDirty whether to extend dirtyRect or to start it over.
     */
    private boolean isDirty;
    private CanvasConfig config;
    /**
     * Selects the active paint in draw; only changed through setMovePending.
     */
    private boolean movePending;
    /**
     * Maps element space to screen space; replaced by onViewMatrixUpdate.
     */
    private Matrix viewMatrix = new Matrix();
    private RectF dirtyRect = new RectF();
    private boolean rotationEnabled = true;
    /**
     * Scratch rectangle reused by setDirty so no rectangle is allocated per touch event.
     */
    private RectF temp = new RectF();

    /**
     * Converts the dp sizes to pixels with the display density. At density 2 the handle radius is
     * 10 px, the touch slop 40 px, and the rotate handle sits 80 px beyond the top edge.
     */
    public CanvasControls(Context context, CanvasConfig config) {
        final float density = context.getResources().getDisplayMetrics().density;
        dimenControlRadius = 5 * density;
        dimenControlSlop = 20 * density;
        dimenRotateDistance = 40 * density;
        this.config = config;
    }

    /**
     * Angle in degrees of the left outer edge, from bottom-left to top-left, offset so an upright
     * box gives 0. With TL (0,0) and BL (0,100), atan2(100, 0) is 90 degrees, which is negated and
     * offset by 90 to give 0. The atan2 result is narrowed to float before conversion.
     */
    private static double calculateRotation(float[] positions) {
        return -Math.toDegrees((float) Math.atan2(positions[SCALE_BL + 1] - positions[SCALE_TL + 1],
                                    positions[SCALE_TL + 0] - positions[SCALE_BL + 0])) + 90;
    }

    /**
     * Calculates width of bounding box, without rotation.
     */
    public static double calculateWidth(double rotation, float[] positions) {
        final Matrix m = Pool.matrix();
        // Turns the inner corners back by the rotation about the center so the box is
        // axis-aligned; the width is then the x span from inner top-left to inner top-right.
        m.setRotate(-(float) rotation, positions[CENTER + 0], positions[CENTER + 1]);

        final float[] a = Pool.floatArray8();
        // Only the four inner corners are copied, so the measured size leaves out the stroke
        // margin.
        System.arraycopy(positions, INNER_TL, a, 0, CORNER_LENGTH);
        m.mapPoints(a);
        Pool.recycle(m);
        Pool.recycle(a);
        return a[2] - a[0];
    }

    /**
     * Calculates height of bounding box, without rotation.
     */
    public static double calculateHeight(double rotation, float[] positions) {
        final Matrix m = Pool.matrix();
        m.setRotate(-(float) rotation, positions[CENTER + 0], positions[CENTER + 1]);

        final float[] a = Pool.floatArray8();
        System.arraycopy(positions, INNER_TL, a, 0, CORNER_LENGTH);
        m.mapPoints(a);
        Pool.recycle(a);
        Pool.recycle(m);

        // After unrotating, this is the y of inner bottom-left minus the y of inner top-left.
        return a[7] - a[1];
    }

    /**
     * Even-odd ray test. len counts floats, so the polygon has len / 2 vertices, and j trails i
     * starting from the last vertex so the closing edge is checked too. An edge toggles the result
     * when it straddles py and meets that horizontal line to the right of px. The straddle test
     * short-circuits, so the division only runs when the edge's end y values differ. For the
     * square (0,0),(10,0),(10,10),(0,10) and point (5,5), only the right edge at x 10 qualifies,
     * giving true.
     */
    private static boolean contains(float[] pol, int len, float px, float py) {
        boolean result = false;

        for (int i = 0, j = len / 2 - 1; i < len / 2; j = i++) {
            if ((pol[i * 2 + 1] > py) != (pol[j * 2 + 1] > py)
                    && px < (pol[j * 2] - pol[i * 2])
                    * (py - pol[i * 2 + 1]) / (pol[j * 2 + 1] - pol[i * 2 + 1])
                    + pol[i * 2]) {
                result = !result;
            }
        }
        return result;
    }

    /**
     * Returns the magnitude of v, negated when the flag is true. ScaleDragAction passes whether
     * the inner edges crossed, so the stroke margins point outward from the flipped box.
     */
    private static final float setSign(float v, boolean positive) {
        return positive ? -Math.abs(v) : Math.abs(v);
    }

    /**
     * Builds the element's new matrix from the start state. The start draw matrix is taken to
     * screen space, then followed by the screen-space change from fromPoints to toPoints. The
     * result is taken back through the inverse view matrix and the inverse of the parent's start
     * matrix, then stored with setMatrix. The change is fitted to three inner corners, TL, TR and
     * BR, which fixes an affine map.
     */
    private void applyPointsToElement(float[] fromPoints, float[] toPoints) {
        final Matrix resetterInv = Pool.matrix(viewMatrix);
        resetterInv.invert(resetterInv);

        // determine the element matrix for the transformation
        final Matrix tmpElementMatrix = Pool.matrix(startDrawMatrix);
        tmpElementMatrix.postConcat(viewMatrix);

        final Matrix tmpMatrix = Pool.matrix();
        tmpMatrix.setPolyToPoly(fromPoints, INNER_TL, toPoints, INNER_TL, 3);

        // if polyToPoly produced perspective, rebuild it from rotation and scale only
        final float[] v = Pool.floatArray9();
        tmpMatrix.getValues(v);
        if (v[Matrix.MPERSP_0] != 0 || v[Matrix.MPERSP_1] != 0 || v[Matrix.MPERSP_2] != 1) {
            final double rotation = calculateRotation(toPoints);
            final double width = calculateWidth(rotation, toPoints);
            final double height = calculateHeight(rotation, toPoints);

            // A box that grew from 100 to 150 wide gives scaleX 1.5.
            final double scaleX = width / startWidth;
            final double scaleY = height / startHeight;

            // Fallback composition: move the start center to the origin, undo the start rotation,
            // scale by the size ratios, apply the new rotation, then move to the new center.
            // postRotate and postScale act about the origin, so the two translations must bracket
            // them.
            tmpMatrix.reset();
            tmpMatrix.postTranslate(-fromPoints[CENTER], -fromPoints[CENTER + 1]);
            tmpMatrix.postRotate((float) -startAngle);
            tmpMatrix.postScale((float) scaleX, (float) scaleY);
            tmpMatrix.postRotate((float) rotation);
            tmpMatrix.postTranslate(toPoints[CENTER], toPoints[CENTER + 1]);
        }

        // postConcat applies each later matrix after the earlier ones, so this order follows the
        // screen-space path. Changing the order would apply the change in a different space.
        tmpElementMatrix.postConcat(tmpMatrix);
        tmpElementMatrix.postConcat(resetterInv);
        tmpElementMatrix.postConcat(startParentMatrixInv);

        element.setMatrix(tmpElementMatrix);
        Pool.recycle(v);
        Pool.recycle(tmpMatrix);
        Pool.recycle(tmpElementMatrix);
        Pool.recycle(resetterInv);
    }

    /**
     * Derives all other handles from the four outer corners in slots 0 to 7. Each midpoint lies
     * halfway along its edge, and the center is the average of the corners. setDirty runs before
     * and after, so the dirty area covers the handles at both their old and new positions.
     */
    private void updateCtrlPoints(float[] a) {
        setDirty();
        a[SCALE_BC + 0] = a[SCALE_BR + 0] + (a[SCALE_BL + 0] - a[SCALE_BR + 0]) / 2;
        a[SCALE_BC + 1] = a[SCALE_BR + 1] + (a[SCALE_BL + 1] - a[SCALE_BR + 1]) / 2;

        a[SCALE_TC + 0] = a[SCALE_TL + 0] + (a[SCALE_TR + 0] - a[SCALE_TL + 0]) / 2;
        a[SCALE_TC + 1] = a[SCALE_TL + 1] + (a[SCALE_TR + 1] - a[SCALE_TL + 1]) / 2;

        a[SCALE_RC + 0] = a[SCALE_TR + 0] + (a[SCALE_BR + 0] - a[SCALE_TR + 0]) / 2;
        a[SCALE_RC + 1] = a[SCALE_TR + 1] + (a[SCALE_BR + 1] - a[SCALE_TR + 1]) / 2;

        a[SCALE_LC + 0] = a[SCALE_BL + 0] + (a[SCALE_TL + 0] - a[SCALE_BL + 0]) / 2;
        a[SCALE_LC + 1] = a[SCALE_BL + 1] + (a[SCALE_TL + 1] - a[SCALE_BL + 1]) / 2;

        a[CENTER + 0] = a[CENTER + 1] = 0;
        for (int i = 0; i < 8; i += 2) {
            a[CENTER + 0] += a[i];
            a[CENTER + 1] += a[i + 1];
        }
        a[CENTER + 0] /= 4;
        a[CENTER + 1] /= 4;

        // The rotate handle lies on the line from bottom center through top center,
        // dimenRotateDistance beyond the top. With TC (50,0), BC (50,100) and a distance of 40,
        // rotRatio is -0.4 and the handle lands at (50,-40).
        final float dist = (float)Math.hypot(a[SCALE_BC + 0] - a[SCALE_TC + 0],
                a[SCALE_BC + 1] - a[SCALE_TC + 1]);

        final float rotRatio = -dimenRotateDistance / dist;
        a[ROTATE + 0] = a[SCALE_BC + 0] * rotRatio + a[SCALE_TC + 0] * (1 - rotRatio);
        a[ROTATE + 1] = a[SCALE_BC + 1] * rotRatio + a[SCALE_TC + 1] * (1 - rotRatio);
        setDirty();
    }

    /**
     * Draws nothing without an element. It places circles on the eight scale handles and, when
     * rotation is enabled, on the rotate handle. It then draws the outer box outline and the stem
     * from top center to the rotate handle.
     */
    public void draw(Canvas canvas) {
        if (element != null) {

            final Paint p = movePending ? config.getPaintControlsActive() : config.getPaintControlsDefault();


            for (int i = 0; i < ANCHOR_LENGTH; i+= 2) {

                final float x = ctrlPts[i];
                final float y = ctrlPts[i + 1];

                if (!rotationEnabled && i == ROTATE) continue;

                canvas.drawCircle(x, y, dimenControlRadius, p);
            }

            canvas.drawLine(ctrlPts[SCALE_TL + 0], ctrlPts[SCALE_TL + 1],
                    ctrlPts[SCALE_TR + 0], ctrlPts[SCALE_TR + 1], p);
            canvas.drawLine(ctrlPts[SCALE_TR + 0], ctrlPts[SCALE_TR + 1],
                    ctrlPts[SCALE_BR + 0], ctrlPts[SCALE_BR + 1], p);
            canvas.drawLine(ctrlPts[SCALE_BR + 0], ctrlPts[SCALE_BR + 1],
                    ctrlPts[SCALE_BL + 0], ctrlPts[SCALE_BL + 1], p);
            canvas.drawLine(ctrlPts[SCALE_BL + 0], ctrlPts[SCALE_BL + 1],
                ctrlPts[SCALE_TL + 0], ctrlPts[SCALE_TL + 1], p);

            if (rotationEnabled) {
                canvas.drawLine(ctrlPts[SCALE_TC + 0], ctrlPts[SCALE_TC + 1],
                    ctrlPts[ROTATE + 0], ctrlPts[ROTATE + 1], p);
            }
        }
    }

    /**
     * Returns the live rectangle, which later setDirty calls keep extending until setClean.
     */
    public RectF getDirtyRect() {
        return dirtyRect;
    }

    /**
     * Ends any transform. It reports onTransformEnd whenever an element is set, even if no drag
     * was active, and drops the drag. Always returns false.
     */
    boolean handleCancel(float mx, float my) {
        if (element != null) {
            listener.onTransformEnd(element);
        }
        current = null;
        movePending = false;
        return false;
    }

    /**
     * Forwards the pointer to the active drag and returns whether one was active. The dirty marks
     * around the call cover the handles before and after the move.
     */
    boolean handleMove(float mx, float my) {
        if (current != null) {
            setDirty();
            current.onMove(mx, my);
            setDirty();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Captures the element's handles in screen space along with its start state. Passing null
     * clears the selection and any drag; the points stay as they were, but draw and the hit tests
     * check element first.
     */
    public void init(CanvasElement element) {
        this.element = element;
        if (element == null) {
            current = null;
        } else {
            setDirty();
            // Inner corners come from the default rectangle and outer corners from the stroked
            // one, each mapped through the view matrix. The slot constants read them in the order
            // TL, TR, BR, BL.
            final float[] f = Pool.floatArray8();
            element.getOoMinimalRectDefault().points(f);
            viewMatrix.mapPoints(f);
            System.arraycopy(f, 0, ctrlPts, INNER_TL, 8);

            element.getOoMinimalRectStroked().points(f);
            viewMatrix.mapPoints(f);
            System.arraycopy(f, 0, ctrlPts, SCALE_TL, 8);
            updateCtrlPoints(ctrlPts);
            Pool.recycle(f);

            // save the initial transform state
            startDrawMatrix.set(element.getDrawMatrix());
            // The parent's draw matrix is inverted so the final matrix is stored relative to the
            // parent.
            startParentMatrixInv.set(element.getParent().getDrawMatrix());
            startParentMatrixInv.invert(startParentMatrixInv);
            // Every later edit maps these start points to the live ones. Calling init again, as
            // onViewMatrixUpdate does, therefore rebases later edits on the element's current
            // state.
            System.arraycopy(ctrlPts, 0, startControlPoints, 0, ctrlPts.length);
            startAngle = calculateRotation(ctrlPts);
            startWidth = calculateWidth(startAngle, ctrlPts);
            startHeight = calculateHeight(startAngle, ctrlPts);
        }
    }

    /**
     * True when the pointer is within the slop radius of any visible anchor; unlike
     * startAnchorHit, it starts no drag.
     */
    boolean isAnchorHit(float mx, float my) {
        if (element != null) {
            for (int i = 0; i < ANCHOR_LENGTH; i+= 2) {

                final float x = ctrlPts[i];
                final float y = ctrlPts[i + 1];

                if (!rotationEnabled && i == ROTATE) continue;

                if (Math.hypot(x - mx, y - my) < dimenControlSlop) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isDragging() {
        return current != null;
    }

    /**
     * Hit test against the outer box formed by the four corners in slots 0 to 7.
     */
    boolean isTranslateHit(float mx, float my) {
        return element == null ? false : contains(ctrlPts, CORNER_LENGTH, mx, my);
    }

    /**
     * Copies the new view matrix and re-runs init, so the handles follow pan and zoom and the
     * start state is taken again in the new screen space.
     */
    public void onViewMatrixUpdate(Matrix viewMatrix) {
        this.viewMatrix.set(viewMatrix);
        init(element);
    }

    /**
     * Turns every stored point, including the inner corners and the center itself, by the given
     * degrees about the center. The center therefore stays in place, and the element matrix is
     * then derived again.
     */
    public void rotate(float degrees) {
        final Matrix m = Pool.matrix();

        m.setRotate(degrees, ctrlPts[CENTER + 0], ctrlPts[CENTER + 1]);
        m.mapPoints(ctrlPts);
        Pool.recycle(m);

        applyPointsToElement(startControlPoints, ctrlPts);
    }

    public void setCanvasControlsListener(CanvasControlsListener listener) {
        this.listener = listener;
    }

    /**
     * The next setDirty replaces dirtyRect instead of extending it.
     */
    public void setClean() {
        this.isDirty = false;
    }

    /**
     * Bounding box of the rotate handle and the eight scale handles, grown by twice the handle
     * radius on each side so the drawn circles fit. With a 10 px radius the box grows 20 px per
     * side. The rotate handle is included even when rotation is disabled.
     */
    public void setDirty() {
        temp.set(ctrlPts[ROTATE + 0], ctrlPts[ROTATE + 1], ctrlPts[ROTATE + 0], ctrlPts[ROTATE + 1]);
        for (int i = 0; i < ANCHOR_LENGTH; i+= 2) {
            final float x = ctrlPts[i];
            final float y = ctrlPts[i + 1];
            temp.union(x, y);
        }

        temp.inset(-2 * dimenControlRadius, -2 * dimenControlRadius);

        // While already dirty, the new box is added to the old one, so a move covers both
        // positions.
        if (isDirty) {
            dirtyRect.union(temp);
        } else {
            dirtyRect.set(temp);
        }
        this.isDirty = true;
    }

    public void setMovePending(boolean movePending) {
        this.movePending = movePending;
    }

    /**
     * Hides the rotate handle from draw and from both anchor hit tests.
     */
    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
    }

    /**
     * Starts a drag on the first anchor, in slot order, within the slop radius. Where handles
     * overlap, corners win over edge midpoints, and midpoints win over the rotate handle. The
     * rotate handle gets a RotateDragAction; any other anchor gets a ScaleDragAction with the slot
     * index as its type. Both pivot on the current center, and the listener is told the transform
     * started.
     */
    boolean startAnchorHit(float mx, float my) {
        if (element != null) {
            for (int i = 0; i < ANCHOR_LENGTH; i+= 2) {

                final float x = ctrlPts[i];
                final float y = ctrlPts[i + 1];

                if (!rotationEnabled && i == ROTATE) continue;

                if (Math.hypot(x - mx, y - my) < dimenControlSlop) {
                    if (i == ROTATE) {
                        current = new RotateDragAction(element, ctrlPts[CENTER + 0], ctrlPts[CENTER + 1], mx, my);
                    } else {
                        current = new ScaleDragAction(i, element, ctrlPts[CENTER + 0], ctrlPts[CENTER + 1], mx, my);
                    }
                    listener.onTransfromStart(element);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Begins a move only when no drag is running and the pointer is inside the outer box; the 8
     * here is the same four-corner float count as CORNER_LENGTH.
     */
    boolean startTranslate(float mx, float my) {
        boolean hit = false;
        if (element != null && current == null && contains(ctrlPts, 8, mx, my)) {
            current = new TranslateDragAction(element, mx, my);
            listener.onTransfromStart(element);
            hit = true;
        }
        return hit;
    }

    /**
     * Shifts all 14 stored points, so every handle and the inner corners move together. The
     * element matrix is then derived again from the start state.
     */
    public void translate(float dx, float dy) {
        for (int i = 0; i < ctrlPts.length; i+= 2) {
            ctrlPts[i + 0] += dx;
            ctrlPts[i + 1] += dy;
        }

        applyPointsToElement(startControlPoints, ctrlPts);
    }

    /**
     * Moves the element by the pointer's change since the previous event.
     */
    class TranslateDragAction extends DragAction {
        public TranslateDragAction(CanvasElement element, float x, float y) {
            super(x, y);
        }

        @Override
        void onMove(float x, float y, float lastX, float lastY) {
            translate(x - lastX, y - lastY);
        }
    }

    /**
     * Resizes by moving the inner edges attached to the dragged handle. The work happens in the
     * box's own axes: points and pointer are turned back by the rotation found when the drag
     * began. They are edited there, then turned forward again about the same pivot (cx, cy).
     */
    class ScaleDragAction extends DragAction {
        private int type;
        private float cx;
        private float cy;
        private float[] xy = new float[2];
        float lastMapX;
        float lastMapY;
        private double controlAngle;

        public ScaleDragAction(int type, CanvasElement element, float cx, float cy, float lastX, float lastY) {
            super(lastX, lastY);
            this.type = type;
            this.controlAngle = calculateRotation(ctrlPts);
            this.cx = cx;
            this.cy = cy;

            // rotate the last-xy
            final Matrix m = Pool.matrix();
            // The pointer is tracked in the unrotated frame, so lastMapX and lastMapY take the
            // place of the inherited last point when computing deltas.
            m.setRotate(-(float) controlAngle, cx, cy);
            this.xy[0] = lastX;
            this.xy[1] = lastY;
            m.mapPoints(xy);
            lastMapX = xy[0];
            lastMapY = xy[1];
            Pool.recycle(m);
        }

        @Override
        void onMove(float x, float y, float lastX, float lastY) {

            final Matrix m = Pool.matrix();
            m.setRotate(-(float) controlAngle, cx, cy);
            m.mapPoints(ctrlPts);

            xy[0] = x;
            xy[1] = y;
            m.mapPoints(xy);
            final float mx = xy[0] - lastMapX;
            final float my = xy[1] - lastMapY;
            lastMapX = xy[0];
            lastMapY = xy[1];

            // t, b, l and r are the margins between the outer and inner box on each side, measured
            // before any edit.
            final float t = ctrlPts[INNER_TL + 1] - ctrlPts[SCALE_TL + 1];
            final float b = ctrlPts[SCALE_BL + 1] - ctrlPts[INNER_BL + 1];
            final float l = ctrlPts[INNER_TL] - ctrlPts[SCALE_TL];
            final float r = ctrlPts[SCALE_BR] - ctrlPts[INNER_BR];

            // adjust inner points
            switch(type) {
                // Each handle moves the inner edges it touches by the pointer delta: a corner
                // moves one horizontal and one vertical edge, a midpoint only its own edge.
                // Because the box is axis-aligned here, outer coordinate plus margin equals the
                // old inner coordinate. SCALE_TL therefore moves the inner left edge by mx and the
                // inner top edge by my.
                case SCALE_TL:
                    ctrlPts[INNER_BL] = ctrlPts[SCALE_BL] + l + mx;
                    ctrlPts[INNER_TL] = ctrlPts[SCALE_TL] + l + mx;
                    ctrlPts[INNER_TL + 1] = ctrlPts[SCALE_TL + 1] + t + my;
                    ctrlPts[INNER_TR + 1] = ctrlPts[SCALE_TR + 1] + t + my;
                    break;
                case SCALE_TC:
                    ctrlPts[INNER_TL + 1] = ctrlPts[SCALE_TL + 1] + t + my;
                    ctrlPts[INNER_TR + 1] = ctrlPts[SCALE_TR + 1] + t + my;
                    break;
                case SCALE_TR:
                    ctrlPts[INNER_BR] = ctrlPts[SCALE_BR] - r + mx;
                    ctrlPts[INNER_TR] = ctrlPts[SCALE_TR] - r + mx;
                    ctrlPts[INNER_TR + 1] = ctrlPts[SCALE_TR + 1] + t + my;
                    ctrlPts[INNER_TL + 1] = ctrlPts[SCALE_TL + 1] + t + my;
                    break;
                case SCALE_BL:
                    ctrlPts[INNER_BL] = ctrlPts[SCALE_BL] + l + mx;
                    ctrlPts[INNER_TL] = ctrlPts[SCALE_TL] + l + mx;
                    ctrlPts[INNER_BL + 1] = ctrlPts[SCALE_BL + 1] - b + my;
                    ctrlPts[INNER_BR + 1] = ctrlPts[SCALE_BR + 1] - b + my;
                    break;
                case SCALE_BC:
                    ctrlPts[INNER_BL + 1] = ctrlPts[SCALE_BL + 1] - b + my;
                    ctrlPts[INNER_BR + 1] = ctrlPts[SCALE_BR + 1] - b + my;
                    break;
                case SCALE_BR:
                    ctrlPts[INNER_TR] = ctrlPts[SCALE_TR] - r + mx;
                    ctrlPts[INNER_BR] = ctrlPts[SCALE_BR] - r + mx;
                    ctrlPts[INNER_BR + 1] = ctrlPts[SCALE_BR + 1] - b + my;
                    ctrlPts[INNER_BL + 1] = ctrlPts[SCALE_BL + 1] - b + my;
                    break;
                case SCALE_LC:
                    ctrlPts[INNER_TL] = ctrlPts[SCALE_TL] + l + mx;
                    ctrlPts[INNER_BL] = ctrlPts[SCALE_BL] + l + mx;
                    break;
                case SCALE_RC:
                    ctrlPts[INNER_TR] = ctrlPts[SCALE_TR] - r + mx;
                    ctrlPts[INNER_BR] = ctrlPts[SCALE_BR] - r + mx;
                    break;
            }

            // detect if points crossed, and set signs of dx/dy accordingly
            // first flip top <=> bottom
            final float dyT = setSign(t, ctrlPts[INNER_TR + 1] > ctrlPts[INNER_BR + 1]);
            final float dyB = setSign(b, ctrlPts[INNER_TR + 1] > ctrlPts[INNER_BR + 1]);
            // then flip left <=> right
            final float dxL = setSign(l, ctrlPts[INNER_TL] > ctrlPts[INNER_TR] );
            final float dxR = setSign(r, ctrlPts[INNER_TL] > ctrlPts[INNER_TR] );

            // now that we have the correct deltas, we can calculate the new control points
            ctrlPts[SCALE_TL] = ctrlPts[INNER_TL] - dxL;
            // The outer box is rebuilt around the new inner box with the same margins. Example:
            // with t 4, inner top 10 and inner bottom 50, the box is uncrossed, dyT is 4 and the
            // outer top is 6. Drag the top to 60 and it passes the bottom; dyT becomes -4 and the
            // outer top goes to 64, still outside the flipped box.
            ctrlPts[SCALE_TL + 1] = ctrlPts[INNER_TL + 1] - dyT;
            ctrlPts[SCALE_TR + 1] = ctrlPts[INNER_TR + 1] - dyT;
            ctrlPts[SCALE_TR] = ctrlPts[INNER_TR] + dxR;
            ctrlPts[SCALE_BL] = ctrlPts[INNER_BL] - dxL;
            ctrlPts[SCALE_BL + 1] = ctrlPts[INNER_BL + 1] + dyB;
            ctrlPts[SCALE_BR] = ctrlPts[INNER_BR] + dxR;
            ctrlPts[SCALE_BR + 1] = ctrlPts[INNER_BR + 1] + dyB;

            // Midpoints, center and rotate handle are recomputed while the box is still unrotated,
            // then turned forward with the rest.
            updateCtrlPoints(ctrlPts);

            // Turning forward about the same pivot as the backward turn returns unedited points to
            // where they were.
            m.setRotate((float) controlAngle, cx, cy);
            m.mapPoints(ctrlPts);
            Pool.recycle(m);

            applyPointsToElement(startControlPoints, ctrlPts);
        }
    }

    /**
     * Rotates by the change in the pointer's angle around the center fixed at drag start. The
     * angle is 0 straight below the center and pi/2 straight left of it, so moving from below to
     * the left turns the element 90 degrees, clockwise on screen. When the pointer passes straight
     * above the center, atan2 jumps by 2 pi. That gives a turn of about 360 degrees, which leaves
     * the points nearly where they were.
     */
    class RotateDragAction extends DragAction {

        private float cx;
        private float cy;
        private float lastRads;

        public RotateDragAction(CanvasElement element, float cx, float cy, float lastX, float lastY) {
            super(lastX, lastY);
            this.cx = cx;
            this.cy = cy;
            this.lastRads = (float)Math.atan2(cx - lastX, lastY - cy);

        }

        @Override
        void onMove(float x, float y, float lastX, float lastY) {
            final float rads = (float)Math.atan2(cx - x, y - cy);
            rotate((float) Math.toDegrees(rads - lastRads));
            lastRads = rads;
        }
    }

    /**
     * Base for drag gestures. onMove(x, y) marks the dirty area and lets the subclass act on the
     * change from the previous point, then stores the new point. lastX and lastY therefore hold
     * the prior event during the subclass call.
     */
    private abstract class DragAction {
        private float lastX;
        private float lastY;

        public DragAction(float lastX, float lastY) {
            this.lastX = lastX;
            this.lastY = lastY;
        }

        void onMove(float x, float y) {
            setDirty();
            onMove(x, y, lastX, lastY);
            lastX = x;
            lastY = y;
            setDirty();
        }

        abstract void onMove(float x, float y, float lastX, float lastY);
    }

    /**
     * Start is reported from startAnchorHit and startTranslate, end from handleCancel. The
     * listener must be set before those run while an element is selected.
     */
    public interface CanvasControlsListener {
        void onTransfromStart(CanvasElement mCurrentElement);

        void onTransformEnd(CanvasElement mCurrentElement);
    }
}
