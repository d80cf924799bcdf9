/*
 * A checkable image view whose measured height is its measured width times ratio, but never less
 * than the suggested minimum height.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RatioImageViewForGridView extends CheckableImageView {

  /**
   * Height as a multiple of width; the default 2 makes the view twice as tall as wide.
   */
  private float ratio = 2f;

  public RatioImageViewForGridView(Context context) {
    super(context);
  }

  public RatioImageViewForGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RatioImageViewForGridView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setRatio(float ratio) {
    this.ratio = ratio;
  }
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int minHeight = getSuggestedMinimumHeight();
    // The minimum check and the applied size both use width*ratio.
    if (getMeasuredWidth() * ratio < minHeight) {
      setMeasuredDimension(getMeasuredWidth(), minHeight);
    } else {
      setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * ratio));
    }
  }
}
