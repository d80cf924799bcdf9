/*
 * Grid that lets the user reorder items by long-pressing and dragging with the platform
 * drag-and-drop framework. The long-click listener starts a drag whose local state is the pressed
 * adapter position. On drag start the listener rebuilds positions and fades the dragged cell. Each
 * hover over another slot animates the cells in between one slot over, records the move in
 * positions and updates draggedPosition. On drop, the original and final slots go to the
 * reordering listener; the adapter itself is not modified here.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;

import in.obtato.pop.R;

public class DragSortHeaderGridView extends HeaderGridView {

    public interface OnReorderingListener {
        void onReordering(int from, int to);
    }

    private static final SparseArray<String> labelCache = null;

    /**
     * Gates both starting drags on long press and handling any drag event.
     */
    boolean editable = true;

    /**
     * Rebuilt from the adapter count at every drag start. getChildAtPosition reads it, so child
     * lookups need a drag to have started.
     */
    protected DragSortPositions positions;
    /**
     * Current slot of the dragged item, updated after each move, while the drag's local state
     * keeps the slot where the drag began.
     */
    protected int draggedPosition;

    protected OnReorderingListener reorderingListener;
    Animation fadeAnimation;

    /**
     * The caller's listener is stored rather than installed, because the superclass keeps
     * longClickListener and the override below only saves the caller's one here.
     */
    AdapterView.OnItemLongClickListener userLongClickListener = null;
    protected AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapt, View v, int position, long id) {
            if (editable) {
                // on long press ...
                if (userLongClickListener == null || !userLongClickListener.onItemLongClick(adapt, v, position, id)) {
                    v.startDrag(null, new View.DragShadowBuilder(v), position, 0);
                }
                // and start drag it
                return true;
            } else {
                return false;
            }
        }
    };

    public DragSortHeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Calls super directly because this class's override would only store the listener.
        super.setOnItemLongClickListener(longClickListener);

        // init dragging
        setOnDragListener(dragListener);
    }

    public DragSortHeaderGridView(Context context) {
        this(context, null);
    }

    public DragSortHeaderGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.userLongClickListener = longClickListener;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setOnReorderingListener(OnReorderingListener reorderingListener) {
        this.reorderingListener = reorderingListener;
    }

    /**
     * While true, DRAG_LOCATION events start no new move.
     */
    protected boolean isReordering = false;

    private OnDragListener dragListener = new OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Returning false here, including for DRAG_STARTED, tells the framework this view does
            // not take part in the drag.
            if (editable == false) {
                return false;
            }
            final int action = event.getAction();
            final int x = Math.round(event.getX());
            final int y = Math.round(event.getY());
            int newPosition;
            switch (action) {
                // store the currently dragged item
                case DragEvent.ACTION_DRAG_STARTED:
                    positions = new DragSortPositions(DragSortHeaderGridView.this, getAdapter().getCount());
                    draggedPosition = (Integer) event.getLocalState();
                    if (fadeAnimation == null) {
                        fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                    }
                    View draggedView = getChildAtPosition(draggedPosition);
                    draggedView.startAnimation(fadeAnimation);
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    if (!isReordering) {
                        // pointToPosition returns the adapter position under the pointer, or -1
                        // outside any cell. A hit is mapped through positions so it matches the
                        // slots that moveItem works in.
                        newPosition = (int) pointToPosition(x, y);
                        if (newPosition == -1) {
                            newPosition = -1;
                        } else {
                            newPosition = positions.getAdjusted(newPosition);
                        }
                        // For example, dragging from slot 2 over slot 5 runs moveItem(2, 5): cells
                        // at 5, 4 and 3 each animate one slot back, the dragged view is laid into
                        // slot 5's bounds, and draggedPosition becomes 5.
                        if (-1 != newPosition && draggedPosition != newPosition) {
                            moveItem(draggedPosition, newPosition);
                            positions.move(draggedPosition, newPosition);
                            draggedPosition = newPosition;
                            isReordering = true;
                        }
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    newPosition = pointToPosition(x, y);
                    if (newPosition == -1) {
                        newPosition = -1;
                    } else {
                        newPosition = positions.getAdjusted(newPosition);
                    }
                    // Ends the fade on the dragged cell before reporting the result.
                    View itemView = getChildAtPosition(draggedPosition);
                    itemView.clearAnimation();

                    if (reorderingListener != null) {
                        // Uses the slot the drag started from, not draggedPosition, so
                        // intermediate moves are folded together. A drag from 2 ending on 5
                        // reports onReordering(2, 5), while dropping back on 2 or outside any cell
                        // reports nothing.
                        int oldPosition = ((Integer) event.getLocalState()).intValue();
                        if (newPosition != -1 && newPosition != oldPosition) {
                            // The grid holds no header row, so adapter positions are reported as they are.
                            reorderingListener.onReordering(oldPosition, newPosition);
                        }
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    View endedView = getChildAtPosition(draggedPosition);
                    // The dragged row may have scrolled out of view, leaving no child to clear.
                    if (endedView != null) {
                        endedView.clearAnimation();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Shifts every cell between the two slots one slot toward oldPosition with animation, then
     * places the dragged view straight into the target slot. The target's bounds are captured
     * before any animation starts, so the dragged view takes the target's original spot.
     */
    protected void moveItem(int oldPosition, int newPosition) {
        if (oldPosition == newPosition) {
            return;
        }
        View oldView = getChildAtPosition(oldPosition);
        View newView = getChildAtPosition(newPosition);
        Rect oldViewBounds = new Rect();
        if (newPosition < oldPosition) {
            // start moving from bottom to top
            getViewBounds(newView, oldViewBounds);
            for (int i = newPosition; i < oldPosition; i++) {
                animateMove(i, i + 1);
            }
            oldView.layout(oldViewBounds.left, oldViewBounds.top, oldViewBounds.right, oldViewBounds.bottom);
        } else {
            // start moving item from top to bottom
            getViewBounds(newView, oldViewBounds);
            for (int i = newPosition; i > oldPosition; i--) {
                animateMove(i, i - 1);
            }
            oldView.layout(oldViewBounds.left, oldViewBounds.top, oldViewBounds.right, oldViewBounds.bottom);
        }
    }

    private void animateMove(int oldPosition, int newPosition) {
        View oldView = getChildAtPosition(oldPosition);
        View newView = getChildAtPosition(newPosition);
        Rect oldViewBounds = new Rect();
        getViewBounds(oldView, oldViewBounds);
        Rect newViewBounds = new Rect();
        getViewBounds(newView, newViewBounds);
        // Translates by the difference between this cell's bounds and its neighbour's. Fill before
        // and after keep the cell at the shifted offset once the 150 ms run ends. The listener
        // receives the view and the neighbour's left and top.
        Animation animation = new TranslateAnimation(0, newViewBounds.left - oldViewBounds.left, 0, newViewBounds.top - oldViewBounds.top);
        animation.setDuration(150);
        animation.setFillEnabled(true);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        ReorderAnimationListener animationListener = new ReorderAnimationListener(this, oldView, newView.getLeft(), newView.getTop());
        animation.setAnimationListener(animationListener);
        oldView.startAnimation(animation);
    }

    private void getViewBounds(View view, Rect rect) {
        rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    final View getChildAtPosition(int position) {

        // Maps a slot through positions to an adapter position, then subtracts the first visible
        // position to get a child index. For example, slot 12 mapped to itself with first visible
        // 8 gives child 4. getChildAt returns null when that cell is off screen.
        return getChildAt(positions.getPosition(position) - getFirstVisiblePosition());
    }

}
