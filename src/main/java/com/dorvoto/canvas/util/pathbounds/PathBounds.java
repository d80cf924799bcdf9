/*
 * Computes three kinds of bounds for one or more paths: the plain geometric box, a minimum
 * bounding rect derived from it, and a box that also covers the stroke drawn with a given Paint.
 * The constructor copies each path's float segments into Segment objects, optionally baking the
 * path's own matrix into them. It then links consecutive segments into Curves, wrapping to the
 * first segment for closed paths. calculateBounds runs getBounds over the curves' control points.
 * For a stroked paint it also adds join and cap outlines per vertex through addJoin and addCap,
 * working in a frame with the bounds' rotation removed and restoring that rotation afterwards.
 */
package com.dorvoto.canvas.util.pathbounds;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dorvoto.canvas.plexi.elements.Util;
import com.dorvoto.canvas.plexi.model.Path;
import com.dorvoto.canvas.util.Bounds;
import com.dorvoto.canvas.util.Pool;

import java.util.Arrays;

public class PathBounds {
    /**
     * Covers a corner that is neither round nor smooth: it adds the two points offset by half the
     * stroke width along the incoming and outgoing normals, plus the miter tip when the paint uses
     * a MITER join and the tip lies within the miter limit.
     */
    private static void addBevelJoin(Paint paint, Segment[] segs, Curve[] crvs, int i, Matrix strMatx, Matrix nrmMatx, RectF br, Path item) {
        Curve currCurve = getCurrCurve(segs, crvs, i, item.closed);
        Curve prevCurve = getPrevCurve(segs, crvs, i, item.closed);
        SegmentPoint point = currCurve.getPoint1().transform(strMatx);
        float radius = paint.getStrokeWidth() / 2.0F;
        SegmentPoint normal1 = prevCurve.getNormalAtTime(strMatx, 1.0D).multiply(radius).transform(nrmMatx);
        SegmentPoint normal2 = currCurve.getNormalAtTime(strMatx, 0.0D).multiply(radius).transform(nrmMatx);
        // Both normals are flipped together when the directed angle from the incoming to the
        // outgoing normal is negative, so the offsets are taken on the side chosen by the turn
        // direction.
        if (normal1.getDirectedAngle(normal2) < 0.0D) {
            normal1 = normal1.negateCopy();
            normal2 = normal2.negateCopy();
        }

        union(br, point.add(normal1));
        union(br, point.add(normal2));
        if (paint.getStrokeJoin() == Paint.Join.MITER) {
            // Each line passes through an offset corner with a direction perpendicular to its
            // normal, that is along the edge, and their crossing is the miter tip; e.g. half-width
            // 2 and miter limit 4 accept a tip up to 8 from the vertex.
            Line line1 = new Line(point.add(normal1), new SegmentPoint(-normal1.y, normal1.x), true);
            Line line2 = new Line(point.add(normal2), new SegmentPoint(-normal2.y, normal2.x), true);
            SegmentPoint intersection = line1.intersect(line2, true);
            if (intersection != null && point.getDistance(intersection) <= paint.getStrokeMiter() * radius) {
                union(br, intersection);
            }
        }

    }

    /**
     * Any cap other than ROUND, including BUTT, goes to addSquareCap, which only moves the cap
     * outward for SQUARE.
     */
    private static void addCap(Paint paint, Segment[] segs, Curve[] crvs, int i, float[] radius, Matrix strMatx, Matrix nrmMatx, RectF result, Path item) {
        if (paint.getStrokeCap() == Paint.Cap.ROUND) {
            addRound(segs[i], strMatx, radius, result);
        } else {
            addSquareCap(paint, segs, crvs, i, strMatx, nrmMatx, result, item);
        }

    }

    /**
     * A ROUND join, or a smooth vertex whose handles are collinear, is covered by a box around the
     * vertex; every other vertex gets bevel or miter geometry.
     */
    private static void addJoin(Paint paint, Segment[] segs, Curve[] crvs, int i, float[] radius, Matrix strMatx, Matrix nrmMatx, RectF result, Path item) {
        if (paint.getStrokeJoin() != Paint.Join.ROUND && !segs[i].isSmooth()) {
            addBevelJoin(paint, segs, crvs, i, strMatx, nrmMatx, result, item);
        } else {
            addRound(segs[i], strMatx, radius, result);
        }

    }

    /**
     * radius holds the full stroke width per axis, so halving it gives a box one stroke width
     * across, centred on the transformed vertex; e.g. width 6 at (10,10) adds (7,7)-(13,13).
     */
    private static void addRound(Segment segment, Matrix strMatx, float[] radius, RectF result) {
        SegmentPoint point = segment.getPoint().transform(strMatx);
        result.union((float)(point.x - (double)(radius[0] / 2.0F)), (float)(point.y - (double)(radius[1] / 2.0F)), (float)(point.x + (double)(radius[0] / 2.0F)), (float)(point.y + (double)(radius[1] / 2.0F)));
    }

    private static void addSquareCap(Paint paint, Segment[] segments, Curve[] curves, int i, Matrix strMatx, Matrix nrmMatx, RectF result, Path item) {
        float radius = paint.getStrokeWidth() / 2.0F;
        SegmentPoint point = segments[i].getPoint().transform(strMatx);
        Curve currCurve = getCurrCurve(segments, curves, i, item.closed);
        // 0 means the segment starts the curve and 1 that it ends it; for an open path's last
        // segment getCurrCurve returns the preceding curve, giving 1. Scaling the end normal by
        // the negative half-width makes the same rotation push the start cap and the end cap in
        // opposite directions along the curve.
        int loc = currCurve.isFirstSegment(segments[i]) ? 0 : 1;
        SegmentPoint vector = currCurve.getNormalAtTime(strMatx, (double) loc).multiply(loc == 0 ? radius : -radius).transform(nrmMatx);
        // A SQUARE cap moves the centre half the stroke width past the endpoint along the tangent,
        // while BUTT keeps it on the endpoint; the two corners on either side are added
        // afterwards.
        if (paint.getStrokeCap() == Paint.Cap.SQUARE) {
            point = point.add(vector.rotate(-90.0D));
        }

        union(result, point.add(vector));
        union(result, point.subtract(vector));
    }

    /**
     * An open path of n segments gets n-1 curves and a closed one gets n, the last running from
     * the final segment back to the first; the length check keeps an empty open path at zero
     * curves instead of a negative array size.
     */
    private static Curve[] createCurves(Segment[] segments, Path item) {
        int count;
        if (!item.closed && segments.length > 0) {
            count = segments.length - 1;
        } else {
            count = segments.length;
        }

        Curve[] curves = new Curve[count];

        for(int i = 0; i < curves.length; ++i) {
            Segment segment1 = segments[i];
            Segment segment2 = i + 1 >= segments.length ? segments[0] : segments[i + 1];
            curves[i] = new Curve(segment1, segment2);
        }

        return curves;
    }

    /**
     * Each Segment copies one float array of the path; when matrixRequired is set, the path's own
     * matrix is converted and written into the segment's point and handles.
     */
    private static Segment[] createSegments(boolean matrixRequired, Path item) {
        Segment[] segments = new Segment[item.segments.length];
        for(int i = 0; i < segments.length; ++i) {
            segments[i] = new Segment(item.segments[i]);
            if (matrixRequired) {
                Matrix matrix = Util.convertMatrix(item.itemProps.matrix, new Matrix());
                segments[i].transformCoordinates(matrix, new double[6], true);
                Pool.recycle(matrix);
            }
        }

        return segments;
    }

    /**
     * Builds a closed four-corner rectangle with straight edges, since each two-float entry
     * becomes a Segment without handles.
     */
    private static Path createShapePath(float x1, float y1, float x2, float y2) {
        Path path = new Path();
        path.closed = true;
        float[][] segments = new float[][]{{x1, y1}, {x2, y1}, {x2, y2}, {x1, y2}};
        path.segments = segments;
        return path;
    }

    /**
     * Treats each pair of consecutive segments as a cubic and feeds Curve.addBounds first the x
     * values and then the y values of its four control points: the start point, its outgoing
     * handle, the next incoming handle and the next point, together with that axis's padding. A
     * closed path makes one extra pass from the last segment back to the first, and null or empty
     * input gives an empty RectF.
     */
    private static RectF getBounds(Segment[] segments, boolean closePath, Matrix matrix, float[] radius) {
        if (segments != null && segments.length != 0) {
            Segment previousSegment = segments[0];
            double[] currentVals = new double[6];
            double[] previousVals = new double[6];
            // Values come back as the point at 0 and 1, the absolute incoming handle at 2 and 3
            // and the absolute outgoing handle at 4 and 5.
            previousSegment.transformCoordinates(matrix, previousVals, false);
            double[] min = Arrays.copyOf(previousVals, 2);
            double[] max = Arrays.copyOf(previousVals, 2);
            int max1 = closePath ? segments.length + 1 : segments.length;
            double[] tempValues = new double[2];
            float xRadius = radius[0];
            float yRadius = radius[1];

            for(int i = 1; i < max1; ++i) {
                Segment currentSegment = i == segments.length ? segments[0] : segments[i];
                currentSegment.transformCoordinates(matrix, currentVals, false);
                Curve.addBounds(previousVals[0], previousVals[4], currentVals[2], currentVals[0], 0, (double)xRadius, min, max, tempValues);
                Curve.addBounds(previousVals[1], previousVals[5], currentVals[3], currentVals[1], 1, (double)yRadius, min, max, tempValues);
                // Swapping the two buffers turns this segment's values into the previous ones for
                // the next pass without reallocating.
                double[] switchValues = currentVals;
                currentVals = previousVals;
                previousVals = switchValues;
            }

            return new RectF((float)min[0], (float)min[1], (float)max[0], (float)max[1]);
        } else {
            return new RectF();
        }
    }

    /**
     * An open path has no curve starting at its last vertex, so that index falls back to the curve
     * ending there; e.g. four segments make curves 0 to 2, and i=3 yields curves[2].
     */
    private static Curve getCurrCurve(Segment[] segments, Curve[] curves, int i, boolean closePath) {
        if (i > 0 && !closePath && i == segments.length - 1) {
            --i;
        }

        return curves != null && i >= 0 && curves.length > i ? curves[i] : null;
    }

    /**
     * Index 0 wraps to the last curve, which for a closed path is the one running back into the
     * first vertex.
     */
    private static Curve getPrevCurve(Segment[] segments, Curve[] curves, int i, boolean closePath) {
        --i;
        return curves != null && i >= 0 && curves.length > i ? curves[i] : (curves != null && curves.length > 0 ? curves[curves.length - 1] : null);
    }

    /**
     * Starts from the control-point bounds padded by the stroke width. It then adds joins at the
     * interior vertices, plus one at vertex 0 for a closed path, while an open path gets caps at
     * its two ends instead. The normal matrix is passed as null, so normals are used as computed.
     */
    private static RectF getStrokeBounds(Paint paint, Segment[] segments, Curve[] curves, Matrix matrix, Path path) {
        boolean closePath = path.closed;
        float[] radius = getStrokePadding(paint.getStrokeWidth(), null);
        RectF bounds = getBounds(segments, closePath, matrix, radius);
        if (paint.getStrokeWidth() <= 0.0F) {
            return bounds;
        } else {
            // For an open path of 5 segments the loop covers joins at 1 to 3 and the caps take 0
            // and 4; closed, the loop covers 1 to 4 and the join at 0 follows.
            int length = segments.length - (closePath ? 0 : 1);

            int i;
            for(i = 1; i < length; ++i) {
                addJoin(paint, segments, curves, i, radius, matrix, null, bounds, path);
            }

            if (closePath) {
                addJoin(paint, segments, curves, 0, radius, matrix, null, bounds, path);
            } else if (length > 0) {
                addCap(paint, segments, curves, 0, radius, matrix, null, bounds, path);
                addCap(paint, segments, curves, segments.length - 1, radius, matrix, null, bounds, path);
            }
            return bounds;
        }
    }

    /**
     * Both axes get the stroke width unchanged; the matrix argument does not affect the result.
     */
    private static float[] getStrokePadding(float radius, Matrix matrix) {
        return new float[]{radius, radius};
    }

    private static void union(RectF objBounds, SegmentPoint point) {
        objBounds.union((float) point.x, (float) point.y);
    }

    /**
     * Parallel arrays indexed by path: the source paths, their copied segments and the curves
     * between those segments.
     */
    private Path[] paths;
    private Segment[][] segments;
    private Curve[][] curves;

    public PathBounds(float startX, float startY, float endX, float endY) {
        this(false, createShapePath(startX, startY, endX, endY));
    }

    public PathBounds(boolean matrixRequired, Path... paths) {
        this.paths = paths;
        segments = new Segment[paths.length][];
        curves = new Curve[paths.length][];
        for(int i = 0; i < paths.length; ++i) {
            Segment[] segments = createSegments(matrixRequired, paths[i]);
            this.segments[i] = segments;
            this.curves[i] = createCurves(segments, paths[i]);
        }
    }

    /**
     * Fills regularBounds with the control-point box of all paths mapped through matrix,
     * minimumBounds with its minimum bounding rect, and strokeBounds with the box that includes
     * the stroke. Stroke geometry is measured with the rotation of regularBounds undone about its
     * centre, so the box stays aligned with the shape, and is then rotated back.
     */
    public final void calculateBounds(Paint paint, Matrix matrix, Bounds regularBounds, Bounds minimumBounds, Bounds strokeBounds) {
        Matrix matrix1 = Pool.matrix();
        RectF bounds = null;

        int i;
        RectF newRect = null;
        for(i = 0; i < paths.length; ++i) {
            // Fill bounds use no padding, and matrix is applied only afterwards through
            // regularBounds.mapPoints.
            newRect = getBounds(segments[i], paths[i].closed, matrix1, new float[]{0.0F, 0.0F});
            if (bounds == null) {
                bounds = new RectF(newRect);
            } else {
                bounds.union(newRect);
            }
        }

        regularBounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        regularBounds.mapPoints(matrix);
        minimumBounds.set(regularBounds);
        minimumBounds.toMinimumBoundingRect();
        // With zero width there is no stroke to add, so the stroke box equals the minimum one.
        if (paint.getStrokeWidth() == 0.0F) {
            strokeBounds.set(minimumBounds);
            Pool.recycle(matrix1);
        } else {
            matrix1.set(matrix);
            matrix1.postRotate(-regularBounds.rotation(), regularBounds.centerX(), regularBounds.centerY());
            newRect = null;

            for(i = 0; i < paths.length; ++i) {
                RectF newStrokeRect = getStrokeBounds(paint, segments[i], curves[i], matrix1, paths[i]);
                if (newRect == null) {
                    newRect = new RectF(newStrokeRect);
                } else {
                    newRect.union(newStrokeRect);
                }
            }

            strokeBounds.set(newRect.left, newRect.top, newRect.right, newRect.bottom);
            float[] matrixValues = Pool.floatArray9();
            matrix.getValues(matrixValues);
            // Different signs on the x and y scale entries mean matrix mirrors the shape, so the
            // stroke box is flipped horizontally about its own centre before it is rotated back.
            boolean xMultiplyIsPositive = matrixValues[0] >= 0.0F;
            boolean yMultiplyIsPositive = matrixValues[4] >= 0.0F;
            Pool.recycle(matrixValues);
            if (xMultiplyIsPositive != yMultiplyIsPositive) {
                matrix1.setScale(-1.0F, 1.0F, strokeBounds.centerX(), strokeBounds.centerY());
                strokeBounds.mapPoints(matrix1);
            }

            // Reapplies the rotation removed above, about the same centre.
            matrix1.setRotate(regularBounds.rotation(), regularBounds.centerX(), regularBounds.centerY());
            strokeBounds.mapPoints(matrix1);
            Pool.recycle(matrix1);
        }
    }
}
