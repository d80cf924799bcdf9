/*
 * Image view with a checked flag published as the checked drawable state, plus an optional overlay
 * drawable taken from the first styled attribute or set later. Toggling the flag runs
 * refreshDrawableState, which rebuilds the state through onCreateDrawableState.
 * drawableStateChanged then pushes that state to the overlay and invalidates, and onDraw paints
 * the overlay over the image across the whole view. Disabling the view washes the image with
 * half-transparent white.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.obtato.pop.AttrIds;

public class CheckableImageView extends ImageView implements Checkable {
    private static final int[] checkedState = {android.R.attr.state_checked};

    public CheckableImageView(Context context) {
        this(context, null);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.CheckableImageView, defStyle, 0);
        final Drawable d = a.getDrawable(0);
        if (d != null) {
            setCheckedDrawable(d);
        }
        a.recycle();
    }

    /**
     *the state of view,checked Or not
     */
    private boolean checked = false;

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Unchanged values skip the drawable state refresh and the redraw.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * The checked drawble
     */
    private Drawable checkedDrawable;

    /**
     * Sets the checked drawble for the imageview
     *
     * @param d the drawble you want to set
     */
    public void setCheckedDrawable(Drawable d) {
        // Detaches the previous overlay so it can no longer invalidate or schedule animation
        // frames on this view.
        if (null != checkedDrawable) {
            checkedDrawable.setCallback(null);
            unscheduleDrawable(checkedDrawable);
        }
        if (null != d) {
            // With the callback set, an animated or state-changing overlay can request redraws.
            // Its visibility and current state are copied so it starts in step with the view.
            d.setCallback(this);
            d.setVisible(getVisibility() == VISIBLE, false);
            d.setState(getDrawableState());
        }
        checkedDrawable = d;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            // White at alpha 0x80 with SRC_ATOP covers only the image's non-transparent pixels,
            // lightening them. Re-enabling clears the filter entirely, which also drops any filter
            // set elsewhere.
            setColorFilter(Color.argb(0x80, 0xff, 0xff, 0xff), PorterDuff.Mode.SRC_ATOP);
        } else {
            setColorFilter(null);
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedState);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (checkedDrawable != null) {
            int[] myDrawableState = getDrawableState();

            // The overlay receives the full state set, including checked, so a state-list overlay
            // can show content only in the checked state.
            checkedDrawable.setState(myDrawableState);

            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (checkedDrawable != null) {

            // Bounds are reset on every draw, so the overlay always spans the full view size,
            // ignoring padding and the image's scale type.
            checkedDrawable.setBounds(0, 0, getWidth(), getHeight());
            checkedDrawable.draw(canvas);
        }
    }
}
