/*
 * Fits every child into one rectangle with the mockup's aspect ratio, centred in the frame after a
 * 5% gap on each side. setMockupSize must be called first; until then layout logs a warning and
 * leaves children where they are.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.obtato.pop.util.Log;

public class MockupHostView extends FrameLayout {
    private int mockupWidth;
    private int mockupHeight;
    private static final String TAG = MockupHostView.class.getSimpleName();

    public MockupHostView(Context context) {
        this(context, null);
    }

    public MockupHostView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MockupHostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMockupSize(int width, int height) {
        this.mockupWidth = width;
        this.mockupHeight = height;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mockupWidth == 0 || mockupHeight == 0) {
            Log.w(TAG, "invalid mockupWidth:" + mockupWidth + " or mockupHeight:" + mockupHeight);
            return;
        }
        int frameWidth = right - left;
        // Each gap is 5% of its dimension, rounded down to whole pixels.
        final int horizontalGap = 5 * frameWidth / 100;
        frameWidth -= 2 * horizontalGap;
        int frameHeight = bottom - top;
        final int verticalGap = 5 * frameHeight / 100;
        frameHeight -= 2 * verticalGap;
        // Example: a 1000x2000 frame and a 750x1334 mockup leave 900x1800 after the gaps; scales
        // 1.2 and about 1.35 pick 1.2, giving 900x1601 at left 50, top 100+(1800-1601)/2=199.
        float scale = frameWidth / (float) mockupWidth;
        float scaleV = frameHeight / (float) mockupHeight;
        if (scale >= scaleV) {
            scale = scaleV;
        }
        // compute paddings
        int computedWidth = Math.round(mockupWidth * scale);
        int computedHeight = Math.round(mockupHeight * scale);
        int cl = horizontalGap + (frameWidth - computedWidth) / 2;
        int ct = verticalGap + (frameHeight - computedHeight) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // All children get the same bounds and stack on top of each other.
            child.layout(cl, ct, cl + computedWidth, ct + computedHeight);
        }
    }
}
