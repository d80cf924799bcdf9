/*
 * Image view that is always measured as a square and shows bitmaps wrapped in
 * CircleBitmapDrawable. Resource ids are decoded to bitmaps first, so they go through the same
 * wrapping.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {
    /**
     * Chooses which measured side becomes the square's edge; false uses the width.
     */
    private boolean dependHeight = false;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDependHeight(boolean dependHeight) {
        this.dependHeight = dependHeight;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (null != bm) {
            setImageDrawable(new CircleBitmapDrawable(bm));
        } else {
            setImageDrawable(null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.dependHeight) {
            // After normal measuring, one side is copied to the other. With dependHeight set, a
            // measured 120x80 becomes 80x80; otherwise it becomes 120x120.
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        } else {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    @Override
    public void setImageResource(int resId) {
        // When the resource cannot be decoded as a bitmap, decodeResource yields null and
        // setImageBitmap clears the image.
        setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }
}
