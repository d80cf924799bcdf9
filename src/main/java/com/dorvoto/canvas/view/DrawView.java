/*
 * Coalesces repaint requests into a single runnable posted to the view's message queue, and runs
 * doPaint only while the drawing surface exists. The surface callbacks flip created and request a
 * paint whenever the surface appears or changes size. doPaint does nothing here and is meant to be
 * overridden. Background colors passed to setBackgroundColor are ignored.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class DrawView extends SurfaceView implements SurfaceHolder.Callback {
	public boolean created;
	protected SurfaceHolder holder;

	/**
	 * True from the moment a paint is posted until it has run, so extra requestPaint calls made in
	 * between are dropped rather than queued.
	 */
	private boolean paintPending;
	private PaintRunner paintRunner = new PaintRunner();

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.holder = getHolder();
		holder.addCallback(this);
		setWillNotDraw(false);
	}

	public void doPaint() throws Exception { }

	public void requestPaint() {
		if (!paintPending) {
			paintPending = true;
			post(paintRunner);
		}
	}

	@Override
	public void setBackgroundColor(int color) { }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		requestPaint();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		created = true;
		requestPaint();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		created = false;
	}

	public class PaintRunner implements Runnable {
		@Override
		public void run() {
			try {
				if (holder != null && created) {
					doPaint();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reset after the try/catch, so a doPaint that throws still lets the next requestPaint
			// post again.
			paintPending = false;
		}
	}
}
