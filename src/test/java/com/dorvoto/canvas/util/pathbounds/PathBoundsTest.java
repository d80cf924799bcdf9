package com.dorvoto.canvas.util.pathbounds;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.dorvoto.canvas.plexi.model.Path;
import com.dorvoto.canvas.util.Bounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathBoundsTest {

    private static Path path(boolean closed, float[]... segments) {
        Path path = new Path();
        path.closed = closed;
        path.segments = segments;
        return path;
    }

    @Test
    public void curvedPathBoundsReachTheCurveAndItsStroke() {
        // From (0,0) with its handle 40 up, to (100,0) with its handle 40 up: the arch peaks at y = -30.
        PathBounds pathBounds = new PathBounds(false, path(false, new float[]{0, 0, 0, 0, 0, -40},
                new float[]{100, 0, 0, -40}));
        Paint paint = new Paint();
        paint.setStrokeWidth(10);
        Bounds regular = new Bounds();
        Bounds stroke = new Bounds();

        pathBounds.calculateBounds(paint, new Matrix(), regular, new Bounds(), stroke);

        assertEquals(0, regular.left(), 0.01);
        assertEquals(-30, regular.top(), 0.01);
        assertEquals(100, regular.right(), 0.01);
        assertEquals(0, regular.bottom(), 0.01);
        // Butt caps stand across the vertical ends; the arch gets half the width above it.
        assertEquals(-5, stroke.left(), 0.01);
        assertEquals(-35, stroke.top(), 0.01);
        assertEquals(105, stroke.right(), 0.01);
        assertEquals(0, stroke.bottom(), 0.01);
    }
}
