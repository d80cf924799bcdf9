/*
 * Holds a quadrilateral as four corners a, b, c, d and answers geometric questions about it:
 * axis-aligned extents and center, edge and diagonal lengths, rotation, point containment and
 * overlap with an axis-aligned rectangle. Extents and edge measures are computed lazily from the
 * corners and cached behind two flags. Every method that rewrites corners (set, mapPoints,
 * toMinimumBoundingRect) clears both flags, so the next getter recomputes. set(Bounds) copies the
 * caches and flags along with the corners.
 */
package com.dorvoto.canvas.util;

import android.graphics.Matrix;

import java.util.Arrays;

public final class Bounds {

    /**
     * Cohen–Sutherland outcode bits, one per side of the rectangle a point lies beyond; y grows
     * downward, so TOP means y is less than the rectangle's top.
     */
    private static final int OUT_LEFT = 1;
    private static final int OUT_TOP = 2;
    private static final int OUT_RIGHT = 4;
    private static final int OUT_BOTTOM = 8;

    /**
     * Each flag is true while its group of cached fields below matches the current corners.
     */
    private boolean hasInitBounds;
    private float left;
    private float top;
    private float right;
    private float bottom;

    private boolean hasInitEdges;
    private float rotation;
    private float centerX;
    private float centerY;
    /**
     * verEdgeSize is the length of edge a–d, horEdgeSize of edge a–b.
     */
    private float verEdgeSize;
    private float horEdgeSize;

    /**
     * Length of the diagonal a–c.
     */
    private float crossSize;

    /**
     * Corners as x,y pairs in order a, b, c, d; set(left, top, right, bottom) fills them as
     * top-left, top-right, bottom-right, bottom-left.
     */
    private final float[] points = new float[8];

    public Bounds() {}

    private static boolean approxEqual(float a, float b) {
        return Math.abs(a - b) < 0.001;
    }

    private final void initDimens() {
        if (hasInitBounds) {
            return;
        }
        hasInitBounds = true;
        left = points[0];
        right = points[0];
        top = points[1];
        bottom = points[1];
        // finds the coordinates of the bounding min max rect
        for (int i = 2; i < 8; i++) {
            // The body reads an x and, after the inner ++i, a y, so x indices are 2, 4, 6 and y
            // indices 3, 5, 7.
            left = points[i] <= left ? points[i] : left;
            right = points[i] >= right ? points[i] : right;
            ++i;
            top = points[i] <= top ? points[i] : top;
            bottom = points[i] >= bottom ? points[i] : bottom;
        }
        // The center is the middle of the extents, not the mean of the corners; corners
        // (0,0),(10,0),(10,20),(0,20) give (5,10).
        centerX = left + (right - left) / 2f;
        centerY = top + (bottom - top) / 2f;
    }

    private final void initEdges() {
        if (hasInitEdges) {
            return;
        }
        hasInitEdges = true;

        final float dx1 = points[0] - points[2];
        final float dy1 = points[1] - points[3];

        final float dx2 = points[0] - points[6];
        final float dy2 = points[1] - points[7];

        final float dx3 = points[0] - points[4];
        final float dy3 = points[1] - points[5];

        // Adding 450 (90 plus a full turn) keeps the angle positive before the modulo, so the
        // result lies in [0, 360). For set(0,0,10,20), dx2=0 and dy2=-20, atan2 gives -90°, and
        // (-90+450)%360 = 0.
        rotation = (((float) Math.toDegrees(Math.atan2(dy2, dx2))) + 450) % 360;
        crossSize = (float) Math.sqrt((dx3 * dx3) + (dy3 * dy3));
        verEdgeSize = (float) Math.sqrt((dx2 * dx2) + (dy2 * dy2));
        horEdgeSize = (float) Math.sqrt((dx1 * dx1) + (dy1 * dy1));
    }

    /**
     * Returns true at once if the second endpoint is inside. Otherwise it slides the first
     * endpoint onto the side it lies beyond, until that endpoint is inside (true) or both share an
     * outside side (false). A non-positive width or height marks every point outside on both sides
     * of that axis, so the result is false.
     */
    public static final boolean intersectsLine(double lX1, double lY1, double lX2, double lY2,
                                        double rX, double rY, double rWidth, double rHeight){
        int out1, out2;
        if ((out2 = outcode(lX2, lY2, rX, rY, rWidth, rHeight)) != 0){
            do {
                out1 = outcode(lX1, lY1, rX, rY, rWidth, rHeight);
                if (out1 == 0)
                    return true;
                if ((out1 & out2) != 0)
                    return false;
                if ((out1 & (OUT_LEFT | OUT_RIGHT)) != 0) {
                    double x = rX;
                    if ((out1 & OUT_RIGHT) != 0)
                        x = rX + rWidth;
                    // lX2 differs from lX1 because out2 lacks out1's side bit, so the second
                    // endpoint lies across x.
                    lY1 = lY1 + (x - lX1) * (lY2 - lY1) / (lX2 - lX1);
                    lX1 = x;
                } else {/* top or bottom*/
                    double y = rY;
                    if ((out1 & OUT_BOTTOM) != 0)
                        y = rY + rHeight;
                    lX1 = lX1 + (y - lY1) * (lX2 - lX1) / (lY2 - lY1);
                    lY1 = y;
                }

            } while (true);
        }
        return true;
    }

    /**
     * Strict comparisons make points on the border count as inside (0).
     */
    private static final int outcode(double pX, double pY,
                                     double rX, double rY,
                                     double rWidth, double rHeight) {
        int out = 0;
        if (rWidth <= 0) {
            out |= OUT_LEFT | OUT_RIGHT;
        } else if (pX < rX) {
            out |= OUT_LEFT;
        } else if (pX > rX + rWidth) {
            out |= OUT_RIGHT;
        }
        if (rHeight <= 0) {
            out |= OUT_TOP | OUT_BOTTOM;
        } else if (pY < rY) {
            out |= OUT_TOP;
        } else if (pY > rY + rHeight) {
            out |= OUT_BOTTOM;
        }
        return out;
    }

    /**
     * Even-odd ray casting, starting with edge d–a since j begins at 3: each edge straddling y
     * whose crossing lies right of x flips the result.
     */
    private static boolean polygonContains(float[] points, float x, float y) {
        boolean bResult = false;
        for (int i = 0, j = 3; i < 4; j = i++) {
            if ((points[2 * i + 1] > y) != (points[2 * j + 1] > y) &&
                    x < (points[2 * j] - points[2 * i]) * (y - points[2 * i + 1]) / (points[2 * j + 1] - points[2 * i + 1]) + points[2 * i]) {
                bResult = !bResult;
            }
        }
        return bResult;
    }
    public final float bottom() {
        if (!hasInitBounds) {
            initDimens();
        }
        return bottom;
    }

    public final float centerX() {
        if (!hasInitBounds) {
            initDimens();
        }
        return centerX;
    }

    public final float centerY() {
        if (!hasInitBounds) {
            initDimens();
        }
        return centerY;
    }

    public final boolean contains(float x, float y) {
        return polygonContains(points, x, y);
    }

    @Override
    public final boolean equals(Object b) {
        return b != null && b instanceof Bounds ? Arrays.equals(((Bounds) b).points, points) : false;
    }

    public final float height() {
        return bottom() - top();
    }

    public final float horizontalEdgeSize() {
        if (!hasInitEdges) {
            initEdges();
        }
        return horEdgeSize;
    }

    /**
     * Takes edges, not a size. The corner check catches a rectangle lying wholly inside the quad,
     * which no edge crosses.
     */
    public boolean intersects(float left, float top, float right, float bottom) {
        final float w = right - left;
        final float h = bottom - top;
        return intersectsLine(points[0], points[1], points[2], points[3], left, top, w, h) ||
                intersectsLine(points[2], points[3], points[4], points[5], left, top, w, h) ||
                intersectsLine(points[4], points[5], points[6], points[7], left, top, w, h) ||
                intersectsLine(points[6], points[7], points[0], points[1], left, top, w, h) ||
                this.contains(left, top);
    }
    public final float left() {
        if (!hasInitBounds) {
            initDimens();
        }
        return left;
    }

    /**
     * Corners change, so both caches are dropped.
     */
    public final void mapPoints(final Matrix matrix) {
        matrix.mapPoints(points);
        hasInitBounds = false;
        hasInitEdges = false;
    }

    public final float[] points(final float[] dest) {
        System.arraycopy(points, 0, dest, 0, 8);
        return dest;
    }

    public final float right() {
        if (!hasInitBounds) {
            initDimens();
        }
        return right;
    }

    public final float rotation() {
        if (!hasInitEdges) {
            initEdges();
        }
        return rotation;
    }

    /**
     * Compares only lengths within 0.001, ignoring position and rotation; the diagonal separates a
     * rectangle from a parallelogram with equal sides.
     */
    public final boolean sameShape(Bounds bounds) {
        initEdges();
        bounds.initEdges();
        return approxEqual(verEdgeSize, bounds.verEdgeSize)
                && approxEqual(horEdgeSize, bounds.horEdgeSize)
                && approxEqual(crossSize, bounds.crossSize);
    }

    public final void set(float left, float top, float right, float bottom) {
        set(left, top, right, top, right, bottom, left, bottom);
    }

    public final void set(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy) {
        points[0] = ax;
        points[1] = ay;
        points[2] = bx;
        points[3] = by;
        points[4] = cx;
        points[5] = cy;
        points[6] = dx;
        points[7] = dy;
        hasInitBounds = false;
        hasInitEdges = false;
    }

    public final void set(Bounds bounds) {
        System.arraycopy(bounds.points, 0, points, 0, 8);
        left = bounds.left;
        top = bounds.top;
        right = bounds.right;
        bottom = bounds.bottom;
        centerX = bounds.centerX;
        centerY = bounds.centerY;
        verEdgeSize = bounds.verEdgeSize;
        horEdgeSize = bounds.horEdgeSize;
        hasInitBounds = bounds.hasInitBounds;
        hasInitEdges = bounds.hasInitEdges;
        rotation = bounds.rotation;
        crossSize = bounds.crossSize;
    }

    public final void toMinimumBoundingRect(){
        toMinimumBoundingRect(0);
    }

    /**
     * Rotates the corners by minus rotation() about the cached center and pads them outward. It
     * then takes min/max sides and rotates back, giving a rectangle along the quad's own rotation.
     * With rotation 0 and padding 2, set(0,0,10,20) becomes (-2,-2),(12,-2),(12,22),(-2,22).
     */
    public final void toMinimumBoundingRect(float padding) {
        final float rotation = (float) Math.toRadians(rotation());
        final float rcos = (float) Math.cos(rotation);
        final float rsin = (float) Math.sin(rotation);

        // remove rotation from points
        float dx, dy, px, py;
        for (int i = 0; i < 8; i += 2) {
            dx = points[i] - centerX;
            dy = points[i + 1] - centerY;
            // i % 6 == 0 picks corners a and d (i = 0, 6), which move left; i < 4 picks a and b,
            // which move up.
            px = i % 6 == 0 ? -padding : padding;
            py = i < 4 ? -padding : padding;
            points[i] = px + (centerX + (rcos * dx + rsin * dy));
            points[i + 1] = py + (dx * -rsin + dy * rcos + centerY);
        }
        // Only a and d feed the left side, a and b the top, b and c the right, c and d the bottom,
        // so this depends on the corner order set keeps.
        points[0] = Math.min(points[0], points[6]);
        points[1] = Math.min(points[1], points[3]);
        points[2] = Math.max(points[2], points[4]);
        points[5] = Math.max(points[7], points[5]);

        // Rebuilds b, c and d from the four sides, making an axis-aligned rectangle in the
        // unrotated frame.
        points[3] = points[1];
        points[4] = points[2];
        points[6] = points[0];
        points[7] = points[5];

        // add rotation back to points
        for (int i = 0; i < 8; i += 2) {
            dx = points[i] - centerX;
            dy = points[i + 1] - centerY;
            points[i] = centerX + (rcos * dx + -rsin * dy);
            points[i + 1] = dx * rsin + dy * rcos + centerY;
        }
        hasInitBounds = false;
        hasInitEdges = false;
    }

    public final float top() {
        if (!hasInitBounds) {
            initDimens();
        }
        return top;
    }

    public final float verticalEdgeSize() {
        if (!hasInitEdges) {
            initEdges();
        }
        return verEdgeSize;
    }

    public final float width() {
        if (!hasInitBounds) {
            initDimens();
        }
        return right - left;
    }
}
