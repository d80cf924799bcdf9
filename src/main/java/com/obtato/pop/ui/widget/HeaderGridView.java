package com.obtato.pop.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid the drag-sort grid builds on, with room kept below its last row.
 */
public class HeaderGridView extends GridView {

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Room below the last row, which scrolls clear of whatever floats over the grid's bottom. */
    public void setBottomHeight(int height) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), height);
        setClipToPadding(false);
    }

}
