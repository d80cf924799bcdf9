/*
 * Draws its bounds as a rounded rectangle filled with either a solid color or a bitmap. The bitmap
 * is scaled to cover the bounds and centered, so any overflow is cropped. onBoundsChange
 * recomputes the shader matrix whenever the size changes, and setRatio sets the corner radius.
 */
package com.obtato.pop.ui.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundCornerDrawable extends Drawable {
	
	private final Paint mPaint;
	/**
	 * Null in color mode, which makes onBoundsChange skip scaling.
	 */
	private BitmapShader mBitmapShader = null;
	private final RectF mRect = new RectF();
	private int mBitmapWidth = 0, mBitmapHeight = 0;
	/**
	 * Corner radius in pixels, used for both axes. 0 gives square corners.
	 */
	private int mRatio = 0;

	public RoundCornerDrawable(int color) {
		super();
		mPaint = new Paint();
		mPaint.setColor(color);
	}
	
	public RoundCornerDrawable(Bitmap bitmap) {
		super();
		mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setShader(mBitmapShader);
		// Kept for the scale computed in onBoundsChange.
		mBitmapWidth = bitmap.getWidth();
		mBitmapHeight = bitmap.getHeight();
	}

	public void setRatio(int r){
		this.mRatio = r;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// The rect sits at the origin with the bounds' size, so draw ignores the bounds' left and
		// top.
		mRect.set(0, 0, bounds.width(), bounds.height());
		if (mBitmapShader != null) {
			// Resize
			int vwidth = bounds.width(), vheight = bounds.height();
			float dx = 0, dy = 0;
			float scale;
			// Bitmap的宽高比例大于绘制区域宽高的比例
			if (mBitmapWidth * vheight > mBitmapHeight * vwidth) {
				scale = (float) vheight / mBitmapHeight;
				dx = (vwidth - mBitmapWidth * scale) * 0.5f;
			} else {
				scale = (float) vwidth / mBitmapWidth;
				dy = (vheight - mBitmapHeight * scale) * 0.5f;
			}
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			// The translation is rounded to whole pixels.
			matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
			mBitmapShader.setLocalMatrix(matrix);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRoundRect(mRect, this.mRatio, this.mRatio, mPaint);
	}

	@Override
	public int getOpacity() {
		// Reported translucent because the rounded corners leave transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}
}
