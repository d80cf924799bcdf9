/*
 * Recycles Matrix, Bounds, 8- and 9-element float arrays, Rect and RectF through static pools that
 * hold up to ten idle objects each. Each getter takes a pooled object, or makes one when its pool
 * is empty; recycle hands it back, and a release to a full pool is discarded. Objects from
 * bounds(), floatArray8(), floatArray9(), rect() and rectF() keep their old values, so callers
 * must overwrite them; matrix() resets its result.
 */
package com.dorvoto.canvas.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.util.Pools;

public class Pool {

    /**
     * SimplePool is unsynchronized, so use from several threads needs outside locking; releasing
     * an instance already in its pool throws IllegalStateException.
     */
    private static final Pools.SimplePool<Matrix> MATRIX_POOL = new Pools.SimplePool<>(10);
    private static final Pools.SimplePool<Bounds> BOUNDS_POOL = new Pools.SimplePool<>(10);
    private static final Pools.SimplePool<float[]> FLOAT8_POOL = new Pools.SimplePool<>(10);
    private static final Pools.SimplePool<float[]> FLOAT9_POOL = new Pools.SimplePool<>(10);
    private static final Pools.SimplePool<RectF> RECTF_POOL = new Pools.SimplePool<>(10);
    private static final Pools.SimplePool<Rect> RECT_POOL = new Pools.SimplePool<>(10);

    public static final Bounds bounds() {
        Bounds bounds = BOUNDS_POOL.acquire();
        if (bounds == null) {
            bounds = new Bounds();
        }
        return bounds;
    }

    public static final Bounds bounds(float left, float top, float right, float bottom) {
        final Bounds bounds = bounds();
        bounds.set(left, top, right, bottom);
        return bounds;
    }

    public static final Bounds bounds(Bounds src) {
        final Bounds dst = bounds();
        dst.set(src);
        return dst;
    }

    public static final float[] floatArray8() {
        float[] floats = FLOAT8_POOL.acquire();
        if (floats == null) {
            floats = new float[8];
        }
        return floats;
    }

    public static final float[] floatArray8(float ax, float ay, float bx, float by,
                                            float cx, float cy, float dx, float dy) {
        final float[] floats = floatArray8();
        floats[0] = ax;
        floats[1] = ay;
        floats[2] = bx;
        floats[3] = by;
        floats[4] = cx;
        floats[5] = cy;
        floats[6] = dx;
        floats[7] = dy;
        return floats;
    }

    public static final float[] floatArray8(float[] src) {
        final float[] dst = floatArray8();
        System.arraycopy(src, 0, dst, 0, 8);
        return dst;
    }

    public static final float[] floatArray9() {
        float[] floats = FLOAT9_POOL.acquire();
        if (floats == null) {
            floats = new float[9];
        }
        return floats;
    }

    public static final Matrix invert(Matrix matrix) {
        Matrix dst = MATRIX_POOL.acquire();
        if (dst == null) {
            dst = new Matrix();
        }
        // dst is not reset first; Matrix.invert fills it only when matrix is invertible, and its
        // boolean result is not returned.
        matrix.invert(dst);
        return dst;
    }

    public static final Matrix matrix() {
        Matrix matrix = MATRIX_POOL.acquire();
        if (matrix == null) {
            matrix = new Matrix();
        }
        // Reset to identity, since a pooled matrix still holds its last values.
        matrix.reset();
        return matrix;
    }

    public static final Matrix matrix(Matrix src) {
        Matrix matrix = MATRIX_POOL.acquire();
        if (matrix == null) {
            matrix = new Matrix();        
        }
        matrix.set(src);
        return matrix;
    }

    public static final Rect rect() {
        Rect rect = RECT_POOL.acquire();
        if (rect == null) {
            rect = new Rect();
        }
        return rect;
    }

    public static final RectF rectF() {
        RectF rect = RECTF_POOL.acquire();
        if (rect == null) {
            rect = new RectF();
        }
        return rect;
    }

    public static final RectF rectF(float left, float top, float right, float bottom) {
        final RectF rect = rectF();
        rect.set(left, top, right, bottom);
        return rect;
    }

    public static final void recycle(Matrix matrix) {
        MATRIX_POOL.release(matrix);
    }

    /**
     * Passing the same matrix twice throws on the second release, since it is then already in the
     * pool.
     */
    public static final void recycle(Matrix a, Matrix b) {
        MATRIX_POOL.release(a);
        MATRIX_POOL.release(b);
    }
    public static final void recycle(Rect rect) {
        RECT_POOL.release(rect);
    }

    public static final void recycle(RectF rect) {
        RECTF_POOL.release(rect);
    }

    public static final void recycle(Bounds bounds) {
        BOUNDS_POOL.release(bounds);
    }

    public static final void recycle(Bounds a, Bounds b) {
        BOUNDS_POOL.release(a);
        BOUNDS_POOL.release(b);
    }

    /**
     * Exactly 8 elements go to the 8-element pool, any other length to the 9-element pool.
     */
    public static final void recycle(float[] floats) {
        if (floats.length == 8) {
            FLOAT8_POOL.release(floats);
        } else {
            FLOAT9_POOL.release(floats);
        }
    }

    /**
     * Each array is routed by its own length, so a and b may go to different pools.
     */
    public static final void recycle(float[] a, float[] b) {
        recycle(a);
        recycle(b);
    }

}
