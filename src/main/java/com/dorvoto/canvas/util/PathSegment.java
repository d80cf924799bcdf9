/*
 * Records a polyline as x,y pairs starting at the constructor point, plus a closed flag, and
 * carries it across a Parcel. getContourPoints returns the live list, so changes to it change the
 * segment.
 */
package com.dorvoto.canvas.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PathSegment implements Parcelable {
    List<float[]> contourPoints;
    boolean isClosed;

    public PathSegment(float x, float y) {
        contourPoints = new ArrayList<float[]>();
        contourPoints.add(new float[]{x, y});
    }

    public void lineTo(float x, float y) {
        contourPoints.add(new float[]{x, y});
    }

    public void close() {
        isClosed = true;
    }

    public List<float[]> getContourPoints() {
        return contourPoints;
    }

    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Layout: closed byte, point count, then each point's length and values; the Parcel
        // constructor must read in the same order.
        out.writeByte((byte) (isClosed ? 1 : 0));
        out.writeInt(contourPoints.size());
        for(float[] point : contourPoints) {
            out.writeInt(point.length);
            out.writeFloatArray(point);
        }
    }

    public static final Parcelable.Creator<PathSegment> CREATOR
            = new Parcelable.Creator<PathSegment>() {
        public PathSegment createFromParcel(Parcel in) {
            return new PathSegment(in);
        }

        public PathSegment[] newArray(int size) {
            return new PathSegment[size];
        }
    };

    protected PathSegment(Parcel in) {
        isClosed = in.readByte() != 0;
        final int contourPointsLength = in.readInt();

        contourPoints = new ArrayList<float[]>();

        for(int i = 0; i < contourPointsLength; i++) {
            // The stored length sizes the array for readFloatArray, which throws if the lengths
            // differ.
            final float[] contourPoint = new float[in.readInt()];
            in.readFloatArray(contourPoint);
            contourPoints.add(contourPoint);
        }
    }

}
