// Stand-in for com.fortysevendeg.swipelistview.SwipeListView (the swipe list view library): a ListView whose
// rows swipe open to the left and closed again. As in the library, a row's front view is its child with the
// id "swipelist_frontview"; opening slides it left until offsetLeft pixels of the list's width stay
// covered, showing the back view beneath. Rows without a front view don't swipe.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

public class SwipeListView extends ListView {
    private final int mFrontViewId;
    private final int mTouchSlop;
    private final Set<Integer> mOpened = new HashSet<Integer>();
    private float mOffsetLeft;
    private BaseSwipeListViewListener mListener;

    private float mDownX;
    private float mDownY;
    private int mDownPosition = INVALID_POSITION;
    private View mDownFront;
    private float mDownTranslation;
    private boolean mSwiping;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Ignores the swipeFrontView and swipeOffsetLeft layout attributes that the library reads;
        // only the id named swipelist_frontview and setOffsetLeft count here.
        mFrontViewId = context.getResources().getIdentifier("swipelist_frontview", "id", context.getPackageName());
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOffsetLeft(float offsetLeft) {
        mOffsetLeft = offsetLeft;
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        mListener = listener;
    }

    public void closeOpenedItems() {
        for (Integer position : new HashSet<Integer>(mOpened)) {
            View front = frontViewAt(position);
            if (front != null) {
                front.animate().translationX(0);
            }
            setOpened(position, false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSwiping = false;
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                mDownFront = isEnabled() ? frontViewAt(mDownPosition) : null;
                mDownTranslation = mDownFront != null ? mDownFront.getTranslationX() : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startsSwipe(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwiping) {
            if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || !startsSwipe(ev)) {
                return super.onTouchEvent(ev);
            }
            // The list stops scrolling and pressing rows while a row swipes.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        float open = -openDistance();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDownFront.setTranslationX(Math.max(open, Math.min(0, mDownTranslation + ev.getX() - mDownX)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Opens only when dragged past half the open distance, unlike the library, which
                // also opens or closes a row on a fast fling.
                boolean toOpen = open < 0 && mDownFront.getTranslationX() < open / 2;
                mDownFront.animate().translationX(toOpen ? open : 0);
                setOpened(mDownPosition, toOpen);
                mSwiping = false;
                mDownFront = null;
                break;
        }
        return true;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Recycled rows take the open state of the position they now show.
        float open = -openDistance();
        for (int i = 0; i < getChildCount(); i++) {
            View front = frontView(getChildAt(i));
            if (front != null && front != mDownFront) {
                front.setTranslationX(mOpened.contains(getFirstVisiblePosition() + i) ? open : 0);
            }
        }
    }

    private boolean startsSwipe(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        if (mDownFront != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
            mSwiping = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mSwiping;
    }

    private void setOpened(int position, boolean opened) {
        boolean changed = opened ? mOpened.add(position) : mOpened.remove(position);
        if (changed && mListener != null) {
            if (opened) {
                // Calls only onOpened and onClosed, always with false, unlike the library, which
                // also reports the start of opening and closing, moves, and clicks on front and
                // back views.
                mListener.onOpened(position, false);
            } else {
                mListener.onClosed(position, false);
            }
        }
    }

    private float openDistance() {
        return Math.max(0, getWidth() - mOffsetLeft);
    }

    private View frontViewAt(int position) {
        if (position == INVALID_POSITION) {
            return null;
        }
        return frontView(getChildAt(position - getFirstVisiblePosition()));
    }

    private View frontView(View row) {
        return row != null && mFrontViewId != 0 ? row.findViewById(mFrontViewId) : null;
    }
}
