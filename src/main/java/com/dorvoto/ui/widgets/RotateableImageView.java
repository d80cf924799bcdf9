/*
 * Image view that rotates its drawable by a set angle in degrees about the drawable's centre and
 * puts that centre at the view's centre. The matrix is rebuilt when the frame changes, a drawable
 * is set or the angle changes.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateableImageView extends ImageView {


  public RotateableImageView(Context context, AttributeSet as) {
    super(context, as, 0);
  }

  private Matrix mMatrix = new Matrix();
  private float rotation;
  
  
  /**
   * Moves the drawable centre to the origin, rotates there, then moves it to the frame centre;
   * e.g. a 100x50 drawable in a 200x200 frame is shifted by (-50,-25), rotated and placed at
   * (100,100). It does nothing before the first layout or without a drawable.
   */
  private void setUpRotationMatrix(int frameWidth, int frameHeight, float rotation) {
    if(mHasFrame) {
      Drawable d = getDrawable();
      if (null != d) {
        Matrix matrix = this.mMatrix;
        
        matrix.setTranslate(- d.getIntrinsicWidth() / 2f, - d.getIntrinsicHeight() / 2f);
        matrix.postRotate(rotation, 0, 0);
        matrix.postTranslate(frameWidth / 2f, frameHeight / 2f);
        setImageMatrix(matrix);
      }
    }
  }
  
  
  
  /**
   * Set once layout gives the view a frame, so earlier calls do not build a matrix from a zero
   * size.
   */
  private boolean mHasFrame;

  @Override
  protected boolean setFrame(int l, int t, int r, int b) {
    
    boolean changed = super.setFrame(l, t, r, b);
    if(changed) {
      mHasFrame = true;
      setUpRotationMatrix(r - l, b - t, rotation);
    }
    return changed;
  }

@Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    setUpRotationMatrix(getWidth(), getHeight(), rotation);
  }
  

  /**
   * The angle is stored so later layouts and drawables use it too.
   */
  public void setImageRotation(float degrees) {
    rotation = degrees;
    setUpRotationMatrix(getWidth(), getHeight(), degrees);
  }

}
