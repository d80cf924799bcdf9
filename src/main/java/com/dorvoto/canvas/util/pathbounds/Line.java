package com.dorvoto.canvas.util.pathbounds;

/**
 * A line through a point, given by a direction vector or, unless asVector, by a second point.
 */
public class Line {
    private final double px;
    private final double py;
    private final double vx;
    private final double vy;

    public Line(SegmentPoint point, SegmentPoint vector, boolean asVector) {
        px = point.x;
        py = point.y;
        vx = asVector ? vector.x : vector.x - point.x;
        vy = asVector ? vector.y : vector.y - point.y;
    }

    /**
     * Where the two lines cross, or null when they are parallel or, unless infinite, when the
     * crossing lies outside either segment.
     */
    public SegmentPoint intersect(Line line, boolean infinite) {
        double cross = vx * line.vy - vy * line.vx;
        if (Math.abs(cross) < 1.0E-12D) {
            return null;
        }
        double dx = px - line.px;
        double dy = py - line.py;
        double u1 = (line.vx * dy - line.vy * dx) / cross;
        double u2 = (vx * dy - vy * dx) / cross;
        double epsilon = 1.0E-12D;
        if (infinite || (-epsilon < u1 && u1 < 1 + epsilon && -epsilon < u2 && u2 < 1 + epsilon)) {
            if (!infinite) {
                u1 = u1 <= 0 ? 0 : u1 >= 1 ? 1 : u1;
            }
            return new SegmentPoint(px + u1 * vx, py + u1 * vy);
        }
        return null;
    }
}
