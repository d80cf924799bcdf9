// Stand-in for com.jni.bitmap_operations.JniBitmapHolder (the JNI bitmap-operations library), in plain Java:
// holds its own copy of a bitmap, turns it by 90 degrees, scales it by nearest neighbour or bilinear
// interpolation, and hands it back.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class JniBitmapHolder {
    public enum ScaleMethod {
        NearestNeighbour, BilinearInterpolation
    }

    private Bitmap mBitmap;

    public JniBitmapHolder() {
    }

    public void storeBitmap(Bitmap bitmap) {
        free();
        mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public void rotateBitmapCw90() {
        rotate(90);
    }

    public void rotateBitmapCcw90() {
        rotate(-90);
    }

    public void scaleBitmap(int newWidth, int newHeight, ScaleMethod scaleMethod) {
        if (mBitmap == null || (mBitmap.getWidth() == newWidth && mBitmap.getHeight() == newHeight)) {
            return;
        }
        replace(Bitmap.createScaledBitmap(mBitmap, newWidth, newHeight, scaleMethod == ScaleMethod.BilinearInterpolation));
    }

    /** Hands back the held bitmap; the holder keeps nothing after. */
    public Bitmap getBitmapAndFree() {
        Bitmap bitmap = mBitmap;
        mBitmap = null;
        return bitmap;
    }

    private void rotate(float degrees) {
        if (mBitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        replace(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, false));
    }

    private void replace(Bitmap bitmap) {
        if (bitmap != mBitmap) {
            mBitmap.recycle();
            mBitmap = bitmap;
        }
    }

    private void free() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
