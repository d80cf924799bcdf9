package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a list and its empty/loading/failed views and shows one child at a time, by id; -1 shows
 * none.
 */
public class EmptyRecyclerViewLayout extends FrameLayout {
    private int shownViewId = -1;

    public EmptyRecyclerViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showView(int childId) {
        shownViewId = childId;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(child.getId() == childId ? VISIBLE : GONE);
        }
    }

    public int getShownViewId() {
        return shownViewId;
    }
}
