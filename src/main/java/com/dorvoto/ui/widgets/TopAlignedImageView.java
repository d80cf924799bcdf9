/*
 * Scales its drawable to cover the whole view, centered horizontally and pinned to the top, by
 * rebuilding the image matrix whenever the frame or the drawable changes.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopAlignedImageView extends ImageView {
    /**
     * Stays false until the first frame change, so setupScaleMatrix does nothing before layout,
     * including drawable calls made during construction.
     */
    private boolean mHasFrame;

    private Matrix mMatrix;

    public TopAlignedImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        mMatrix = new Matrix();
    }

    private void setupScaleMatrix(int bwidth, int bheight) {
        if (mHasFrame) {
            Drawable d = getDrawable();
            if (d == null) {
                return;
            }

            int dwidth = d.getIntrinsicWidth();
            int dheight = d.getIntrinsicHeight();

            Matrix matrix = mMatrix;
            // Taking the larger ratio makes the image cover both sides; e.g. a 200x100 view and
            // 100x100 drawable give scale 2: shift by -50, scale to 200x200 starting at x -100,
            // then move right 100 so it spans 0..200 with its top at 0 and lower half outside the
            // view.
            float scale = Math.max((float) bheight / (float) dheight, (float) bwidth / (float) dwidth);
            matrix.setTranslate(-dwidth / 2f, 0);
            matrix.postScale(scale, scale, 0, 0);
            matrix.postTranslate(bwidth / 2f, 0);
            setImageMatrix(matrix);
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        final boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            mHasFrame = true;
            setupScaleMatrix(r - l, b - t);
        }
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setupScaleMatrix(getWidth(), getHeight());
    }
}
