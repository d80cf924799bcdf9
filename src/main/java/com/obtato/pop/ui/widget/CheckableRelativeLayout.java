/*
 * Relative layout whose checked flag is pushed down to each direct child that implements
 * Checkable. It adds no drawable state of its own, so only the children's appearance changes.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean checked = false;

    @Override
    public void setChecked(boolean checked) {
        // There is no change check, so every call re-applies the value to all Checkable children.
        // Deeper descendants are reached only through a Checkable direct child.
        this.checked = checked;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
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
}
