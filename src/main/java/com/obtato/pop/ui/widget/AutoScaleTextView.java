/*
 * Shrinks the font so the text fits on one line within the view's width minus its horizontal
 * padding. A binary search runs between the size the view had at construction and a minimum read
 * from a styled attribute, which defaults to 10. The search reruns on every text change and on
 * every width change, and the chosen size is applied in pixels.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.obtato.pop.AttrIds;

public class AutoScaleTextView extends TextView {
    private float minTextSize;
    /**
     * Captured once in the constructor, so it stays the upper bound of every search even after the
     * shown size has been shrunk.
     */
    private float currentTextSize;

    /**
     * Scratch paint that is re-copied from the view's paint before each search, so measuring at
     * trial sizes leaves the displayed paint untouched.
     */
    private Paint paint = new Paint();

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs, AttrIds.AutoScaleTextView, defStyle, 0);
        minTextSize = attributes.getDimension(0, 10);
        attributes.recycle();

        currentTextSize = getTextSize();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
    }

    private void fitText(String text, int width) {
        if (width <= 0) {
            return;
        }
        if (text == null || text.length() == 0) {
            return;
        }

        int lessWidth = width - getPaddingLeft() - getPaddingRight();
        paint.set(getPaint());

        //采用二分法计算
        float max = currentTextSize;
        float min = minTextSize;
        // Halves the interval until it is under half a pixel. For example, max 30 and min 10 try
        // 20, then 25 or 15, and stop after six steps. min only ever moves to a size that measured
        // narrower than the available width, so the result errs on the small side.
        while (max - min > 0.5f) {
            float mid = (max + min) / 2;
            paint.setTextSize(mid);
            float widthm = paint.measureText(text);
            if (widthm >= lessWidth) {
                //如果测量过大，去小的范围中查找
                max = mid;
            } else {
                //如果测量过小，去大的范围中查找
                min = mid;
            }
        }
        //如果大小不够，缩小一定
        setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // getWidth is 0 before the first layout, so early text changes are dropped by the width
        // check and the first fit happens in onSizeChanged.
        fitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw) {
            fitText(getText().toString(), w);
        }
    }
}
