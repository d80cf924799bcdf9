package com.obtato.pop.ui.widget;

import android.widget.GridView;

/**
 * Scrolls a grid so that the given item comes to its top.
 */
public class ScrollPositionGridView {

    public static void smoothScrollToPositionFromTop(GridView gridView, int position) {
        gridView.smoothScrollToPositionFromTop(position, 0);
    }
}
