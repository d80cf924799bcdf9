/*
 * Frame layout that carries a checked flag and exposes it as the platform checked drawable state,
 * so state-list backgrounds react to it. It notifies one optional listener whenever the flag
 * actually flips.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {
    public CheckableFrameLayout(Context context) {
        super(context);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static final int[] checkedState = {android.R.attr.state_checked};

    private boolean checked = false;

    @Override
    public void setChecked(boolean checked) {
        // Only a real change refreshes the drawable state and calls the listener, so repeated
        // setChecked(true) calls fire nothing.
        if (checked != this.checked) {
            this.checked = checked;
            refreshDrawableState();
            if (null != checkedChangeListener) {
                checkedChangeListener.onCheckedChanged(this, this.checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so the superclass array has room for the merged checked
        // attribute.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedState);
        }
        return drawableState;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View checkableView, boolean isChecked);
    }

    /**
     * Holds a single listener: setting a new one replaces the old, and null turns notifications
     * off.
     */
    private OnCheckedChangeListener checkedChangeListener;

    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }
}
