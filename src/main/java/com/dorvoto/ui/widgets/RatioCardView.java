/*
 * Card whose height follows its width by a ratio, read from the first HeightRatioLayout attribute
 * with 1.5 as default. When the parent fixes the height, the width follows it instead.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.dorvoto.R;

public class RatioCardView extends CardView {

  
  public RatioCardView(Context context, AttributeSet as) {
    super(context, as);
    TypedArray a = context.obtainStyledAttributes(as, R.styleable.HeightRatioLayout, 0, 0);
    heightRatio = a.getFloat(0, 1.5f);
    a.recycle();
  }

  private float heightRatio;

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    
    // Unless the height is fixed, width drives height, e.g. 200px wide at 1.5 gives 300px.
    if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY){
      int proposedWidth = MeasureSpec.getSize(widthMeasureSpec);
      heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(proposedWidth * heightRatio), MeasureSpec.EXACTLY);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      
      
    }
    else {
      // With a fixed height the width is derived: 300px high at 1.5 gives 200px wide.
      int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
      widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(proposedHeight / heightRatio), MeasureSpec.EXACTLY);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      
    }
  }

  
  
  /**
   * Re-measures and redraws only when the ratio actually changes.
   */
  public void setLayoutHeightRatio(float heightRatio) {
    if (heightRatio != this.heightRatio) {
      this.heightRatio = heightRatio;
      requestLayout();
      invalidate();
    }
  }
  
  
  
}
