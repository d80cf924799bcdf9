package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

/**
 * The ViewAnimator TransitionItem flips between its unselected and selected text.
 */
public class CustomViewAnimator extends ViewAnimator {

    public CustomViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
