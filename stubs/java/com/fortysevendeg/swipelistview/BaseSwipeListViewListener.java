// Stand-in for com.fortysevendeg.swipelistview.BaseSwipeListViewListener (the swipe list view library): what
// a SwipeListView tells about its rows; override what you need.
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {
    public void onOpened(int position, boolean toRight) {
    }

    public void onClosed(int position, boolean fromRight) {
    }
}
