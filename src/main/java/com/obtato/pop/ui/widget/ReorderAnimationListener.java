package com.obtato.pop.ui.widget;

import android.view.View;
import android.view.animation.Animation;

/**
 * Lays a moved grid item out at its new place when its slide ends, and lets the grid take the next
 * move.
 */
class ReorderAnimationListener implements Animation.AnimationListener {
    private final DragSortHeaderGridView grid;
    private final View view;
    private final int left, top;

    ReorderAnimationListener(DragSortHeaderGridView grid, View view, int left, int top) {
        this.grid = grid;
        this.view = view;
        this.left = left;
        this.top = top;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.clearAnimation();
        view.layout(left, top, left + view.getWidth(), top + view.getHeight());
        grid.isReordering = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
