/*
 * An ImageView that wraps each bitmap it is given in a RoundCornerDrawable using cornerRadius. The
 * radius comes from the styled attribute or setRatio.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtato.pop.AttrIds;

public class RoundCornerImageView extends ImageView {
  private int cornerRadius = 0;

  public RoundCornerImageView(Context context) {
    super(context, null);
  }

  public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.RoundCornerImageView, defStyle, 0);
    // Index 0 of the styleable; 0 when the attribute is absent.
    cornerRadius = typedArray.getInt(0, 0);
    typedArray.recycle();
  }

  public RoundCornerImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Despite its name, this sets the corner radius. It applies only to bitmaps set afterward, not
   * to the drawable already shown.
   */
  public void setRatio(int cornerRadius) {
    this.cornerRadius = cornerRadius;
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    if (bm != null) {
      RoundCornerDrawable drawable = new RoundCornerDrawable(bm);
      drawable.setRatio(cornerRadius);
      setImageDrawable(drawable);
    } else {
      setImageDrawable(null);
    }
  }

  @Override
  public void setImageResource(int resId) {
    // Routes resources through setImageBitmap so they get rounded too; if decodeResource returns
    // null, the image is cleared.
    Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
    setImageBitmap(bm);
  }
}
