/*
 * A ViewPager whose swiping can be switched off. While disableSwipe is true it neither intercepts
 * nor handles touches, so they pass to its pages.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PopViewPager extends ViewPager {
  private boolean disableSwipe = false;
  public void setDisableSwipe(boolean disableSwipe) {
    this.disableSwipe = disableSwipe;
  }
  public PopViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Short-circuits, so the ViewPager's own handling is skipped entirely while swipe is disabled.
    return !disableSwipe && super.onInterceptTouchEvent(ev);
  }
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    return !disableSwipe && super.onTouchEvent(ev);
  }
}
