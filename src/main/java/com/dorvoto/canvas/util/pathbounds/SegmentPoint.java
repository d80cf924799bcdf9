/*
 * Double-precision 2D point and vector math for the path bounds code; the arithmetic methods
 * return new instances, and transform maps a point through an Android Matrix.
 */
package com.dorvoto.canvas.util.pathbounds;

import android.graphics.Matrix;
import android.graphics.PointF;

public class SegmentPoint extends PointF {
    /**
     * These double fields hide PointF's float x and y, and every method here reads and writes only
     * these.
     */
    public double x;
    public double y;

    public SegmentPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public SegmentPoint add(SegmentPoint segmentPoint) {
        return new SegmentPoint(this.x + segmentPoint.x, this.y + segmentPoint.y);
    }

    public double cross(SegmentPoint segmentPoint) {
        return this.x * segmentPoint.y - this.y * segmentPoint.x;
    }

    public double dot(SegmentPoint segmentPoint) {
        return this.x * segmentPoint.x + this.y * segmentPoint.y;
    }

    /**
     * Gives the angle in degrees from this vector to the argument, in the range -180 to 180; e.g.
     * (1,0) to (0,1) has cross 1 and dot 0, giving 90.
     */
    public double getDirectedAngle(SegmentPoint segmentPoint) {
        return Math.atan2(cross(segmentPoint), dot(segmentPoint)) * 180.0D / Math.PI;
    }

    public double getDistance(SegmentPoint segmentPoint) {
        double xDist = segmentPoint.x - this.x;
        double yDist = segmentPoint.y - this.y;
        return Math.sqrt(xDist * xDist + yDist * yDist);
    }

    public SegmentPoint multiply(double multiplyNum) {
        return new SegmentPoint(this.x * multiplyNum, this.y * multiplyNum);
    }

    /**
     * Multiplies component by component.
     */
    public SegmentPoint multiply(SegmentPoint multiplySegmentPoint) {
        return new SegmentPoint(this.x * multiplySegmentPoint.x, this.y * multiplySegmentPoint.y);
    }

    public SegmentPoint negateCopy() {
        return new SegmentPoint(-this.x, -this.y);
    }

    /**
     * angle is in degrees; -90 turns (x,y) into (y,-x), matching rotateMinus90 up to rounding.
     */
    public SegmentPoint rotate(double angle) {
        if (angle == 0.0D) {
            return new SegmentPoint(this.x, this.y);
        } else {
            angle = Math.PI * angle / 180.0D;
            double sinOfAngle = Math.sin(angle);
            double cosOfAngle = Math.cos(angle);
            return new SegmentPoint(this.x * cosOfAngle - this.y * sinOfAngle, sinOfAngle * this.x + cosOfAngle * this.y);
        }
    }

    public SegmentPoint rotateMinus90() {
        return new SegmentPoint(y, -x);
    }

    public SegmentPoint subtract(SegmentPoint segmentPoint) {
        return new SegmentPoint(this.x - segmentPoint.x, this.y - segmentPoint.y);
    }

    @Override
    public String toString() {
        return x + " " + y;
    }

    /**
     * A null or identity matrix returns this same instance rather than a copy, so callers should
     * not modify the result in place; mapping goes through float and loses double precision.
     */
    public SegmentPoint transform(Matrix matrix) {
        if (matrix != null && !matrix.isIdentity()) {
            float[] coords11 = new float[]{(float)this.x, (float)this.y};
            matrix.mapPoints(coords11);
            return new SegmentPoint(coords11[0], coords11[1]);
        } else {
            return this;
        }
    }
}
