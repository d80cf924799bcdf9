package com.obtato.pop.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that, with adjustViewBounds on, resizes to the drawable's aspect ratio and, unlike
 * AT_MOST, does this only for UNSPECIFIED dimensions, so it can grow past its content.
 */
public class StretchableImageView extends ImageView {
    /**
     * Kept here because ImageView exposes no getter for it on all API levels.
     */
    protected boolean adjustViewBounds;

    public StretchableImageView(Context context, AttributeSet attrs,  int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        super.setAdjustViewBounds(adjustViewBounds);
        this.adjustViewBounds = adjustViewBounds;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        if (!adjustViewBounds) {
            return;
        }
        int w;
        int h;
        // Desired aspect ratio of the view's contents (not including padding)
        float desiredAspect = 0.0f;
        // We are allowed to change the view's width
        boolean resizeWidth = false;
        // We are allowed to change the view's height
        boolean resizeHeight = false;

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthSpecMode != MeasureSpec.EXACTLY) {
            resizeWidth = true;
        }
        if (heightSpecMode != MeasureSpec.EXACTLY) {
            resizeHeight = true;
        }

        // Get the intrinsic width and height
        int dwidth = drawable.getIntrinsicWidth();
        int dheight = drawable.getIntrinsicHeight();
        // A zero intrinsic size is treated as 1 so the aspect ratio never divides by zero.
        if (dwidth == 0) {
            dwidth = 1;
        }
        if (dheight == 0) {
            dheight = 1;
        }
        desiredAspect = (float) dwidth / dheight;

        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();
        int paddingWidth = pleft + pright;
        int paddingHeight = ptop + pbottom;
        w = getMeasuredWidth();
        h = getMeasuredHeight();

        if (!resizeWidth && !resizeHeight) {
            return;
        }

        float actualAspect = (float) (w - paddingWidth)
                / (h - paddingHeight);

        // The tolerance stops float rounding from triggering a resize when the aspects already
        // match.
        if (Math.abs(actualAspect - desiredAspect) > 0.0000001) {
            // View bounds must be adjusted

            boolean done = false;

            // Try adjusting width to be proportional to height
            if (resizeWidth) {
                // Example: a 2:1 drawable, 100 px content height and 10 px padding give a width of
                // 210.
                int newWidth = (int) (desiredAspect * (h - paddingHeight))
                        + paddingWidth;
                // only an unconstrained width takes the new value
                if (widthSpecMode == MeasureSpec.UNSPECIFIED) {
                    done = true;
                    w = newWidth;
                }
            }
            // Try adjusting height to be proportional to width
            if (!done && resizeHeight) {
                int newHeight = (int) ((w - paddingWidth) / desiredAspect)
                        + paddingHeight;
                // only an unconstrained height takes the new value
                if (heightSpecMode == MeasureSpec.UNSPECIFIED) {
                    h = newHeight;
                }
            }
        }

        setMeasuredDimension(w, h);
    }
}
