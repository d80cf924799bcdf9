package com.dorvoto.canvas.util.pathbounds;

import android.graphics.Matrix;

/**
 * The cubic curve between two segments: from the first point along its outgoing handle and the
 * second segment's incoming handle to the second point.
 */
public class Curve {
    private static final double EPSILON = 1.0E-12D;
    private static final double CURVETIME_EPSILON = 1.0E-8D;

    private final Segment segment1;
    private final Segment segment2;

    public Curve(Segment segment1, Segment segment2) {
        this.segment1 = segment1;
        this.segment2 = segment2;
    }

    /**
     * Adds the extent of one coordinate of the cubic (v0 to v3, handles v1 and v2) to min and max
     * at index coord. padding is a stroke width: extrema inside the curve get half of it on each
     * side, the end point none (joins and caps bound the ends). roots needs room for two values.
     */
    public static void addBounds(double v0, double v1, double v2, double v3, int coord, double padding,
                                 double[] min, double[] max, double[] roots) {
        padding /= 2.0D;
        double minPad = min[coord] + padding;
        double maxPad = max[coord] - padding;
        if (v0 < minPad || v1 < minPad || v2 < minPad || v3 < minPad
                || v0 > maxPad || v1 > maxPad || v2 > maxPad || v3 > maxPad) {
            if ((v1 < v0) != (v1 < v3) && (v2 < v0) != (v2 < v3)) {
                // Handles between the end values: the end points are the extrema.
                add(v0, 0, coord, min, max);
                add(v3, 0, coord, min, max);
            } else {
                // Roots of the derivative divided by 3.
                double a = 3.0D * (v1 - v2) - v0 + v3;
                double b = 2.0D * (v0 + v2) - 4.0D * v1;
                double c = v1 - v0;
                int count = solveQuadratic(a, b, c, roots);
                add(v3, 0, coord, min, max);
                for (int i = 0; i < count; i++) {
                    double t = roots[i];
                    double u = 1.0D - t;
                    if (CURVETIME_EPSILON <= t && t <= 1.0D - CURVETIME_EPSILON) {
                        add(u * u * u * v0 + 3.0D * u * u * t * v1 + 3.0D * u * t * t * v2 + t * t * t * v3,
                                padding, coord, min, max);
                    }
                }
            }
        }
    }

    private static void add(double value, double padding, int coord, double[] min, double[] max) {
        double left = value - padding;
        double right = value + padding;
        if (left < min[coord]) {
            min[coord] = left;
        }
        if (right > max[coord]) {
            max[coord] = right;
        }
    }

    /**
     * Real roots of a*t*t + b*t + c = 0 written into roots; returns how many.
     */
    private static int solveQuadratic(double a, double b, double c, double[] roots) {
        if (Math.abs(a) < EPSILON) {
            if (Math.abs(b) < EPSILON) {
                return 0;
            }
            roots[0] = -c / b;
            return 1;
        }
        double discriminant = b * b - 4.0D * a * c;
        if (discriminant < 0.0D) {
            return 0;
        }
        if (discriminant == 0.0D) {
            roots[0] = -b / (2.0D * a);
            return 1;
        }
        double q = -0.5D * (b + Math.copySign(Math.sqrt(discriminant), b));
        roots[0] = q / a;
        roots[1] = c / q;
        return 2;
    }

    public SegmentPoint getPoint1() {
        return segment1.getPoint();
    }

    public boolean isFirstSegment(Segment segment) {
        return segment == segment1;
    }

    /**
     * Unit normal at curve time t (0 to 1) of the curve mapped through matrix: the tangent turned
     * by -90 degrees, (x, y) to (y, -x).
     */
    public SegmentPoint getNormalAtTime(Matrix matrix, double t) {
        SegmentPoint p0 = segment1.getPoint();
        SegmentPoint p3 = segment2.getPoint();
        SegmentPoint p1 = p0.add(segment1.getHandleOut()).transform(matrix);
        SegmentPoint p2 = p3.add(segment2.getHandleIn()).transform(matrix);
        p0 = p0.transform(matrix);
        p3 = p3.transform(matrix);
        double x0 = p0.x, y0 = p0.y, x1 = p1.x, y1 = p1.y, x2 = p2.x, y2 = p2.y, x3 = p3.x, y3 = p3.y;
        if (Math.abs(x1 - x0) < EPSILON && Math.abs(y1 - y0) < EPSILON) {
            x1 = x0;
            y1 = y0;
        }
        if (Math.abs(x2 - x3) < EPSILON && Math.abs(y2 - y3) < EPSILON) {
            x2 = x3;
            y2 = y3;
        }
        double cx = 3.0D * (x1 - x0);
        double bx = 3.0D * (x2 - x1) - cx;
        double ax = x3 - x0 - cx - bx;
        double cy = 3.0D * (y1 - y0);
        double by = 3.0D * (y2 - y1) - cy;
        double ay = y3 - y0 - cy - by;
        double x;
        double y;
        boolean atEnd = t < CURVETIME_EPSILON || t > 1.0D - CURVETIME_EPSILON;
        if (t < CURVETIME_EPSILON) {
            x = cx;
            y = cy;
        } else if (t > 1.0D - CURVETIME_EPSILON) {
            x = 3.0D * (x3 - x2);
            y = 3.0D * (y3 - y2);
        } else {
            x = (3.0D * ax * t + 2.0D * bx) * t + cx;
            y = (3.0D * ay * t + 2.0D * by) * t + cy;
        }
        if (x == 0.0D && y == 0.0D && atEnd) {
            // Handles that coincide with their points: use the direction between the handles.
            x = x2 - x1;
            y = y2 - y1;
        }
        double length = Math.sqrt(x * x + y * y);
        if (length != 0.0D) {
            x /= length;
            y /= length;
        }
        return new SegmentPoint(y, -x);
    }
}
