package com.obtato.pop.ui.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The order of a grid's items during one drag: slot i holds the adapter position of the view that
 * now shows there.
 */
class DragSortPositions {
    private final List<Integer> order;

    DragSortPositions(View grid, int count) {
        order = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
    }

    /** The slot where the view of the given adapter position now shows. */
    int getAdjusted(int position) {
        return order.indexOf(position);
    }

    /** The adapter position of the view that now shows in the given slot. */
    int getPosition(int slot) {
        return order.get(slot);
    }

    void move(int from, int to) {
        order.add(to, order.remove(from));
    }
}
