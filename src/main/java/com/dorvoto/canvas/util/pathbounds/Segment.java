/*
 * Holds one path vertex as a point plus incoming and outgoing handles stored relative to it, and
 * converts between that form and an array of absolute coordinates, optionally mapped through a
 * Matrix. PathBounds reads that array to get cubic control points and uses isSmooth to choose
 * between a round join and a bevel join.
 */
package com.dorvoto.canvas.util.pathbounds;

import android.graphics.Matrix;

public class Segment {
    private final SegmentPoint point;
    private final SegmentPoint handleIn;
    private final SegmentPoint handleOut;

    /**
     * Four values give the point and the incoming handle, and six add the outgoing handle; any
     * other length uses only the first two as the point and leaves both handles zero.
     */
    public Segment(float[] coordinates) {
        if (coordinates.length == 4) {
            point = new SegmentPoint(coordinates[0], coordinates[1]);
            handleIn = new SegmentPoint(coordinates[2], coordinates[3]);
            handleOut = new SegmentPoint(0.0D, 0.0D);
        } else if (coordinates.length == 6) {
            point = new SegmentPoint(coordinates[0], coordinates[1]);
            handleIn = new SegmentPoint(coordinates[2], coordinates[3]);
            handleOut = new SegmentPoint(coordinates[4], coordinates[5]);
        } else {
            point = new SegmentPoint(coordinates[0], coordinates[1]);
            handleIn = new SegmentPoint(0.0D, 0.0D);
            handleOut = new SegmentPoint(0.0D, 0.0D);
        }

    }

    /**
     * Compares the cross product with the product of the two lengths, so the test holds when the
     * sine of the angle between the handles is at most 1e-8; opposite handles such as (1,0) and
     * (-2,0) count as collinear, as does any zero vector.
     */
    public static boolean isHandlesCollinear(SegmentPoint handle1, SegmentPoint handle2) {
        return Math.abs(handle1.x * handle2.y - handle1.y * handle2.x) <= Math.sqrt((handle1.x * handle1.x + handle1.y * handle1.y) * (handle2.x * handle2.x + handle2.y * handle2.y)) * 1.0E-8D;
    }

    private static boolean isPointZero(SegmentPoint point) {
        return point.x == 0.0D && point.y == 0.0D;
    }

    public SegmentPoint getHandleIn() {
        return handleIn;
    }

    public SegmentPoint getHandleOut() {
        return handleOut;
    }

    public SegmentPoint getPoint() {
        return point;
    }

    public boolean hasHandles() {
        return !isPointZero(this.handleIn) || !isPointZero(this.handleOut);
    }

    /**
     * Both handles must be non-zero and lie on one line, in the same or opposite directions.
     */
    public boolean isSmooth() {
        return !isPointZero(this.handleIn) && !isPointZero(this.handleOut) && isHandlesCollinear(this.handleIn, this.handleOut);
    }

    // Writes the point and absolute handle positions into coords, mapped through matrix;
    // with change set, the mapped values are stored back into this segment.
    public double[] transformCoordinates(Matrix matrix, double[] coords, boolean change) {
        SegmentPoint point = this.point;
        SegmentPoint handleIn = this.handleIn;
        SegmentPoint handleOut = this.handleOut;
        // When writing back, zero handles are skipped: they are not packed into coords and stay
        // zero afterwards.
        if (change && isPointZero(handleIn)) {
            handleIn = null;
        }

        if (change && isPointZero(handleOut)) {
            handleOut = null;
        }

        double x = point.x;
        double y = point.y;
        // Entries are packed from index 0, so when the incoming handle is skipped the outgoing one
        // lands at 2 and 3; the write-back below reads them in the same order.
        int i = 0;
        int i2 = i + 1;
        coords[i] = x;
        coords[i2++] = y;
        if (handleIn != null) {
            coords[i2++] = x + handleIn.x;
            coords[i2++] = y + handleIn.y;
        }

        if (handleOut != null) {
            coords[i2++] = x + handleOut.x;
            coords[i2++] = y + handleOut.y;
        }

        if (matrix != null) {
            // Every entry of coords is mapped, so its length should be even; slots left unfilled
            // are mapped too but are not read back into handles.
            float[] srcArr = new float[coords.length];

            for(i = 0; i < coords.length; ++i) {
                srcArr[i] = (float) coords[i];
            }

            matrix.mapPoints(srcArr);

            for(i = 0; i < coords.length; ++i) {
                coords[i] = (double) srcArr[i];
            }

            x = coords[0];
            y = coords[1];
            if (change) {
                point.x = x;
                point.y = y;
                i = 2;
                if (handleIn != null) {
                    handleIn.x = coords[i++] - x;
                    handleIn.y = coords[i++] - y;
                }

                if (handleOut != null) {
                    handleOut.x = coords[i++] - x;
                    handleOut.y = coords[i++] - y;
                }
            } else {
                // Without write-back both handles stay non-null, so i2 is already past them and
                // these fills do not run.
                i = i2;
                if (handleIn == null) {
                    coords[i++] = x;
                    coords[i++] = y;
                }

                if (handleOut == null) {
                    coords[i++] = x;
                    coords[i++] = y;
                }
            }
        }

        return coords;
    }
}
