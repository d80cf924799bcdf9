/*
 * Draws an image element clipped to a rectangle or rounded rectangle that follows the element's
 * oriented bounds. The constructor decodes a placeholder shared by all instances and sets the path
 * bounds from the model size, and updateDrawnPath builds the clip outline. While no bitmap is
 * held, onDrawFill paints a plain background with the centered placeholder; otherwise it draws the
 * bitmap through the draw matrix. Glide loads the bitmap asynchronously from onIdle, from
 * updateBounds while none is held, or from setSource while attached, and the callback drops any
 * result whose URL no longer matches the current source.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dorvoto.canvas.GlideCustomLoader;
import com.dorvoto.canvas.elements.CanvasRaster;
import com.dorvoto.canvas.plexi.model.Raster;
import com.dorvoto.canvas.util.Bounds;
import com.dorvoto.canvas.util.Pool;
import com.dorvoto.canvas.util.pathbounds.PathBounds;

/**
 * Wraps {@link Raster}.
 */
public class PlexiRaster extends PlexiBasePath implements CanvasRaster {
	private Raster raster;
	private Bitmap bitmap;
	private boolean hasBorderRadius;
	/**
	 * Container size used for the last accepted bitmap; updateBitmap reloads once the current size
	 * drifts more than 10 px from it.
	 */
	private int lastBitmapContainerW, lastBitmapContainerH;
	private RectF reusableRect = new RectF();
	/**
	 * Decoded only by the first constructor call, then reused by every instance.
	 */
	private static Bitmap placeHolder;

	public PlexiRaster(Context context, Raster raster) {
		super(context, raster, true);

		this.raster = raster;

		if (PlexiRaster.placeHolder == null) {
			PlexiRaster.placeHolder = BitmapFactory.decodeResource(
					context.getResources(), com.dorvoto.canvas.R.drawable.icon_whiteimageplaceholder_default_36dp);
		}

		// Cached so updateDrawnPath need not re-read the radii; setBorderRadius keeps it in step.
		this.hasBorderRadius = getBorderRadiusX() > 0f || getBorderRadiusY() > 0f;
		this.setPathBoundsCalculator(new PathBounds(0, 0, raster.size[0], raster.size[1]));
		// This colour fills the background behind the placeholder, and the same paint is passed
		// when the real bitmap is drawn.
		getFillPaint().setColor(0xffe0e6ed);
	}

	/** Fit an image of the given size inside the given container, keeping its aspect ratio */
	public final RectF fitInside(int left, int top, float containerWidth, float containerHeight, int width, int height) {
		double wRatio = width / (double) height;
		// Taking the larger ratio makes the limiting edge fill the container: a 200x100 image in a
		// 50x50 box gives wRatio 2 and scale max(0.04, 0.02) = 0.04, so mw 50 and mh 25.
		double scale = Math.max(wRatio / containerWidth, 1.0 / containerHeight);
		double mw = wRatio / scale;
		double mh = 1 / scale;

		RectF rect = new RectF();
		// The int casts truncate, so in that example the rect is left 0, top 12, right 50, bottom
		// 37.
		rect.left = left + (int) (containerWidth / 2 - mw / 2);
		rect.top = top + (int) (containerHeight / 2 - mh / 2);
		rect.right = rect.left + (int) mw;
		rect.bottom = rect.top + (int) mh;

		return rect;
	}

	@Override public float getBorderRadiusX() {
		return raster.radius[0];
	}

	@Override public float getBorderRadiusY() {
		return raster.radius[1];
	}

	public String getUrl() {
		return raster.source;
	}

	@Override protected void onDrawFill(Paint fillPaint, Path drawnPath, Canvas canvas) {
		if (bitmap != null) {
			canvas.save();
			// The clip is applied before the draw matrix, so the rounded outline is in canvas
			// coordinates while the bitmap is stretched to the model size without keeping its
			// aspect ratio.
			canvas.clipPath(drawnPath);

			canvas.concat(this.getDrawMatrix());
			reusableRect.set(0, 0, raster.size[0], raster.size[1]);

			canvas.drawBitmap(bitmap, null, reusableRect, fillPaint);

			canvas.restore();
		} else {
			canvas.save();
			canvas.clipPath(drawnPath);

			// The inner save limits the draw matrix to the background rect, so the placeholder is
			// placed in clip-only coordinates.
			canvas.save();
			canvas.concat(this.getDrawMatrix());
			canvas.drawRect(0, 0, raster.size[0], raster.size[1], fillPaint);
			canvas.restore();

			Bounds ooMin = this.getOoMinimalBounds();

			float cx = ooMin.centerX();
			float cy = ooMin.centerY();

			Matrix placeholderMatrix = Pool.matrix();
			// The placeholder is centred on the bounds and turned with them but never scaled, so
			// it keeps its pixel size at any zoom.
			placeholderMatrix.postTranslate(-PlexiRaster.placeHolder.getWidth() / 2, -PlexiRaster.placeHolder.getHeight() / 2);
			placeholderMatrix.postRotate(ooMin.rotation());
			placeholderMatrix.postTranslate(cx, cy);

			canvas.drawBitmap(PlexiRaster.placeHolder, placeholderMatrix, fillPaint);

			canvas.restore();

			Pool.recycle(placeholderMatrix);
		}
	}

	@Override public void onIdle() {
		this.updateBitmap();
	}

	@Override public void setBorderRadius(float x, float y) {
		raster.radius[0] = x;
		raster.radius[1] = y;
		this.hasBorderRadius = x > 0 || y > 0;

		this.invalidateDrawPath();
		this.repaint();
	}

	@Override public void setSource(String source) {
		raster.source = source;
		// Clearing the bitmap shows the placeholder until the new load arrives; a detached element
		// loads later through updateBounds or onIdle.
		this.bitmap = null;
		this.repaint();
		if (this.isAttachedToDocument()) {
			this.updateBitmap();
		}
	}

	@Override public void setSource(String source, int width, int height) {
		Bounds ooMin = this.getOoMinimalBounds();

		float[] points = new float[8];
		ooMin.points(points);
		// Corners 0 and 3 are the local (0,0) and (0,h) corners, so the angle of that edge minus
		// 90 degrees is the box's rotation.
		float rot = (float) (Math.atan2(points[7] - points[1], points[6] - points[0]) - Math.toRadians(90));
		rot = (float) Math.toDegrees(rot);

		float w = ooMin.horizontalEdgeSize();
		float h = ooMin.verticalEdgeSize();
		// The ratios are at most 1: a 100x100 box with a 200x100 image gives a 100x50 rect, so xs
		// is 1 and ys is 0.5.
		RectF rect = this.fitInside(0, 0, w, h, width, height);
		float xs = rect.width() / w;
		float ys = rect.height() / h;

		Matrix m = Pool.matrix(this.getDrawMatrix());
		// The scale is applied about the centre in the box's own rotated frame, so the box shrinks
		// along its edges and stays centred.
		m.postTranslate(-ooMin.centerX(), -ooMin.centerY());
		m.postRotate(-rot);
		m.postScale(xs, ys);
		m.postRotate(+rot);
		m.postTranslate(ooMin.centerX(), ooMin.centerY());

		// Appending the inverse of the parent's draw matrix removes the parent's transform from
		// the result before setMatrix; with no parent the identity is used.
		Matrix im = Pool.matrix(this.getParent() != null ? this.getParent().getDrawMatrix() : new Matrix());
		im.invert(im);
		m.postConcat(im);

		this.setMatrix(m);
		this.setSource(source);
	}

	@Override protected void updateBounds() {
		super.updateBounds();
		if (this.isAttachedToDocument()) {
			// Only a missing bitmap triggers a load here; size-driven reloads come from onIdle.
			if (this.bitmap == null) {
				this.updateBitmap();
			}
		}
	}

	@Override protected void updateDrawnPath(boolean forceUpdate, Path p) {
		Bounds ooMin = this.getOoMinimalBounds();
		float w = ooMin.horizontalEdgeSize();
		float h = ooMin.verticalEdgeSize();

		// The bounds before the matrix is applied to it
		reusableRect.set(0, 0, w, h);

		float[] boundsPointsOo = Pool.floatArray8(0, 0, w, 0, w, h, 0, h);
		float[] boundsPointsW = Pool.floatArray8();

		p.rewind();
		if (this.hasBorderRadius) {
			// The radii are clamped to half an edge so corners cannot overlap; a radius of 30 on a
			// box 40 wide becomes 20.
			float maxRx = Math.min(this.getBorderRadiusX(), w / 2);
			float maxRy = Math.min(this.getBorderRadiusY(), h / 2);
			p.addRoundRect(reusableRect, maxRx, maxRy, Path.Direction.CW);
		} else {
			p.addRect(reusableRect, Path.Direction.CW);
		}

		Matrix m = Pool.matrix();
		// Mapping the unrotated w by h corners onto the oriented corners carries the outline's
		// position, rotation and skew in one step.
		m.setPolyToPoly(boundsPointsOo, 0, ooMin.points(boundsPointsW), 0, 4);
		p.transform(m);

		Pool.recycle(m);
		Pool.recycle(boundsPointsOo, boundsPointsW);
	}

	private void updateBitmap() {
		Bounds ooMin = this.getOoMinimalBounds();

		final int w = (int) ooMin.horizontalEdgeSize();
		final int h = (int) ooMin.verticalEdgeSize();
		// Zero or negative bounds give no target size, so no load is started.
		if (w <= 0 || h <= 0) {
			return;
		}

		if (this.getUrl() != null) {

			// A change from 300 to 305 px keeps the bitmap, while 300 to 320 reloads it.
			if (this.bitmap == null || Math.abs(lastBitmapContainerH - h) > 10
					|| Math.abs(lastBitmapContainerW - w) > 10) {
				final String requestedUrl = this.getUrl();
				Uri uri = Uri.parse(requestedUrl);

				BitmapTypeRequest<Uri> request = Glide.with(this.getApplicationContext())
						.using(new GlideCustomLoader(this.getApplicationContext()))
						.load(uri)
						.asBitmap();

				// Glide's SOURCE strategy keeps the original data on disk, so a reload at a new
				// size re-decodes from the cache.
				request.diskCacheStrategy(DiskCacheStrategy.SOURCE);

				request.transform(new FillSpaceNoUpscaleTransform(this.getApplicationContext()));

				// The target size becomes outWidth and outHeight in the transform below.
				request.into(new SimpleTarget<Bitmap>(w, h) {
					@Override
					public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
						// Results for a source that has since been replaced are dropped.
						if (!requestedUrl.equals(PlexiRaster.this.getUrl())) {
							return;
						}
						PlexiRaster.this.bitmap = resource;
						PlexiRaster.this.lastBitmapContainerW = w;
						PlexiRaster.this.lastBitmapContainerH = h;
						PlexiRaster.this.repaint();
					}
				});
			}
		}
	}

	/**
	 * Downscales to exactly the target size, ignoring aspect ratio, whenever either edge is too
	 * large; smaller images are returned unchanged.
	 */
	private static class FillSpaceNoUpscaleTransform extends BitmapTransformation {

		public FillSpaceNoUpscaleTransform(Context context) {
			super(context);
		}

		@Override
		public String getId() {
			// Glide uses this id to key the transformed result.
			return "com.dorvoto.canvas.exacttransform";
		}

		@Override
		protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
			if (toTransform.getWidth() > outWidth || toTransform.getHeight() > outHeight) {
				return Bitmap.createScaledBitmap(toTransform, outWidth, outHeight, true);
			} else {
				return toTransform;
			}
		}
	}

}
