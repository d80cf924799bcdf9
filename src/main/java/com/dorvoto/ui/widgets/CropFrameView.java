/*
 * Draws a device-shaped frame around a crop window, greys out everything outside it, and lays out
 * its children exactly in that window. onMeasure does the work: it subtracts padding and the frame
 * border from the measured size, has the current DeviceFrame fit a rectangle of the chosen
 * orientation inside the remainder into viewPort, and sizes the nine-patch frame to surround it by
 * the border width. onLayout and onDraw then read viewPort and the drawable's bounds, and
 * mapCropPointsToView converts viewPort into another view's coordinates for cropping.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;

public final class CropFrameView extends ViewGroup {
	private Drawable frameNinePatch;
	private Paint paint;
	private float frameBorderTop;
	private float frameBorderBot;
	private float frameBorderLeft;
	private float frameBorderRight;
	private Rect viewPort;
	private DeviceFrame frame;
	private boolean rotateFrame;
	private Orientation orientation;

	public CropFrameView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		viewPort = new Rect();
		frame = DeviceFrame.IPHONE5C;
		orientation = Orientation.PORTRAIT;

		// In the layout editor the frame is a plain black drawable; borders stay 0 and custom
		// drawing is not enabled.
		if (isInEditMode()) {
			frameNinePatch = new ColorDrawable(Color.BLACK);
		} else {
			Resources res = getResources();
			Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.static_frame2);
			byte[] npChuck = bmp.getNinePatchChunk();
			frameNinePatch = new NinePatchDrawable(res, bmp, npChuck, new Rect(),
					null);

			paint.setColor(ContextCompat.getColor(context, R.color.crop_view_transparent_grey));
			frameBorderTop = res.getDimension(R.dimen.crop_view_frame_border);
			frameBorderBot = frameBorderTop;
			frameBorderLeft = frameBorderBot;
			frameBorderRight = frameBorderLeft;

			// ViewGroup skips onDraw by default; this turns it on so the frame and grey mask are
			// painted.
			setWillNotDraw(false);
		}
	}

	/**
	 * Returns the live field, not a copy; it is rewritten on every measure.
	 */
	public Rect getViewPort() {
		return viewPort;
	}

	public float[] mapCropPointsToView(final View view) {
		return mapCropPointsToView(view, 0, 1f, 1f);
	}

	/**
	 * Returns viewPort's corners (top-left, top-right, bottom-right, bottom-left) as x,y pairs in
	 * the target view's coordinates, rotated by rotate degrees and then scaled. Corners are taken
	 * relative to the view's centre on screen, rotated there, then shifted by half the rotated
	 * size, whose width and height swap for 90 or 270. With rotate 0, a 200x100 view and this view
	 * both at screen origin, and viewPort left 50, left becomes 50-100=-50, then -50+100=50.
	 */
	public float[] mapCropPointsToView(final View view,
									   final int rotate,
									   final float wScale,
									   final float hScale) {
		int[] ownLoc = new int[2];
		int[] viewLoc = new int[2];

		view.getLocationOnScreen(viewLoc);
		getLocationOnScreen(ownLoc);

		int w = view.getWidth();
		int h = view.getHeight();

		if (rotate == 90 || rotate == 270) {
			w = view.getHeight();
			h = view.getWidth();
		}

		Matrix matrix = new Matrix();
		matrix.setRotate(-rotate);
		matrix.postTranslate(w / 2, h / 2);

		int vCenterX = viewLoc[0] + view.getWidth() / 2;
		int vCenterY = viewLoc[1] + view.getHeight() / 2;

		float left = ownLoc[0] + viewPort.left - vCenterX;
		float top = ownLoc[1] + viewPort.top - vCenterY;
		float right = left + viewPort.width();
		float bottom = top + viewPort.height();

		float[] points = new float[]{left, top, right, top, right, bottom, left,
				bottom};
		matrix.mapPoints(points);
		for (int i = 0; i < points.length; i += 2) {
			points[i + 0] *= wScale;
			points[i + 1] *= hScale;
		}
		return points;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		Rect bounds = frameNinePatch.getBounds();
		frameNinePatch.draw(canvas);
		// Four strips cover everything outside the frame bounds: full-height left and right
		// columns, then top and bottom pieces between them.
		canvas.drawRect(0, 0, bounds.left, getHeight(), paint);
		canvas.drawRect(bounds.right, 0, getWidth(), getHeight(), paint);
		canvas.drawRect(bounds.left, 0, bounds.right, bounds.top, paint);
		canvas.drawRect(bounds.left, bounds.bottom, bounds.right, getHeight(),
				paint);
	}

	@Override
	protected void onLayout(final boolean changed,
							final int left,
							final int top,
							final int right,
							final int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			v.layout(viewPort.left, viewPort.top, viewPort.right, viewPort.bottom);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
							 final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int finalWidth =
				resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int finalHeigh =
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(finalWidth, finalHeigh);


		float l = frameBorderLeft + getPaddingLeft();
		float r = frameBorderRight + getPaddingRight();
		float t = frameBorderTop + getPaddingTop();
		float b = frameBorderBot + getPaddingBottom();
		float width = finalWidth - (l + r);
		float height = finalHeigh - (t + b);

		// rotateFrame swaps portrait and landscape for this fit without changing the stored
		// orientation.
		Orientation currOrientation = orientation;
		if (rotateFrame) {
			if (orientation == Orientation.PORTRAIT) {
				currOrientation = Orientation.LANDSCAPE;
			} else
				currOrientation = Orientation.PORTRAIT;
		}
		frame.fitInside((int) l, (int) t, (int) width, (int) height, viewPort,
				currOrientation);
		// The drawable extends past viewPort by the border on each side, so its border area
		// surrounds the window the children fill.
		frameNinePatch.setBounds((int) (viewPort.left - frameBorderLeft),
				(int) (viewPort.top - frameBorderTop), (int) (viewPort.right + frameBorderRight),
				(int) (viewPort.bottom + frameBorderBot));

		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(
					MeasureSpec.makeMeasureSpec(viewPort.width(),
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(viewPort.height(),
							MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Takes effect only at the next onMeasure; nothing here requests layout.
	 */
	public void setFrame(final DeviceFrame f, final Orientation o) {
		this.frame = f;
		this.orientation = o;

	}

	public void setRotateFrame(final boolean rotate) {
		rotateFrame = rotate;
	}
}
