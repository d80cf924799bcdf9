package com.dorvoto.ui.widgets;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A SwipeRefreshLayout around an EmptyRecyclerViewLayout: the pull starts only when the child that
 * layout shows (the list or an empty view) is scrolled to its top.
 */
public class EmptySwipeToRefreshLayout extends SwipeRefreshLayout {

    public EmptySwipeToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EmptyRecyclerViewLayout) {
                View shown = child.findViewById(((EmptyRecyclerViewLayout) child).getShownViewId());
                return shown != null && shown.canScrollVertically(-1);
            }
        }
        return super.canChildScrollUp();
    }
}
