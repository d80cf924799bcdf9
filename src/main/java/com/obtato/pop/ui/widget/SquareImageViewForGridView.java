/*
 * A checkable image view forced square after normal measuring. Its side is the measured height
 * when dependsOnHeight is set, and the measured width otherwise.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.obtato.pop.AttrIds;

public class SquareImageViewForGridView extends CheckableImageView {

  private boolean dependsOnHeight = false;

  public SquareImageViewForGridView(Context context) {
    this(context, null);
  }

  public SquareImageViewForGridView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SquareImageViewForGridView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.SquareImageView, defStyle, 0);
    // Index 0 of the styleable; false when absent, so width drives the size.
    dependsOnHeight = typedArray.getBoolean(0, false);
    typedArray.recycle();
  }

  public void setupDependOnHeight(boolean dependsOnHeight) {
    this.dependsOnHeight = dependsOnHeight;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // A 120x80 measurement becomes 80x80 when height drives the size and 120x120 otherwise.
    if (dependsOnHeight) {
      setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
    } else {
      setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
  }
}
