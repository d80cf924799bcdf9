/*
 * Shows one crop item's image as it will look inside its device frame, dimmed when unselected and
 * marked by an indicator when activated. setCroppable remembers the item and listener and, once
 * the view has a size, starts an ImageService load; onLayout repeats that call when the size
 * changes, and detaching cancels the pending load. When a bitmap arrives, its crop corners are
 * mapped onto the rectangle the frame fits around the view, and the result is drawn into a
 * view-sized offscreen bitmap that becomes the shown image.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.api.images.ImageService.ImgContainer;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.ui.widgets.CropableFileSet.Item;

public class CropableImageView extends FrameLayout {
	private RoundedImageView imageView;
	private View activeIndicator;
	private ImgContainer container;
	private Item current;
	private OnBitmapShownListener onBitmapChangeListener;
	private Bitmap offscreen;

	public CropableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(context, R.layout.widget_cropable_image_view, this);

		imageView = (RoundedImageView) findViewById(R.id.image_view);
		activeIndicator = findViewById(R.id.active_image);

		// Starts selected so the image shows at full opacity.
		setSelected(true);
	}

	@Override protected void onDetachedFromWindow() {
		if (container != null) {
			container.cancelRequest();
		}
		super.onDetachedFromWindow();
	}

	@Override protected void onLayout(boolean changed,
									  int left,
									  int top,
									  int right,
									  int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A new size needs a new mapping, so the stored item is reloaded with its listener.
		if (changed && current != null) {
			setCroppable(current, onBitmapChangeListener);
		}
	}

	@Override public void setActivated(boolean activated) {
		super.setActivated(activated);
		activeIndicator.setVisibility(activated ? View.VISIBLE : View.INVISIBLE);
	}

	public void setCroppable(final Item item) {
		setCroppable(item, null);
	}

	public void setCroppable(final Item item, final OnBitmapShownListener listener) {
		// Cancels any previous load before switching items.
		if (container != null) {
			container.cancelRequest();
		}

		current = item;
		onBitmapChangeListener = listener;
		// With no size the item and listener are only stored, and onLayout loads it later.
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}

		container = ImageService.loadImage(getContext(), item.getUri(),
				new ImageService.ImgListener() {
					@Override public void onErrorResponse(ImgContainer container,
														  Throwable ex,
														  boolean isCache) {
						// On failure the image is cleared and the background set to the failure
						// colour.
						int color =
								ContextCompat.getColor(getContext(), R.color.failed_crop_image_bg);
						imageView.mutateBackground(true);
						imageView.setImageBitmap(null);
						imageView.setBackgroundColor(color);
					}

					@Override public void onResponse(ImgContainer container,
													  boolean loading,
													  boolean isCache) {
						Bitmap bitmap = container.getBitmap();
						// A reply without a bitmap carries nothing to draw, so it is ignored.
						if (bitmap == null) {
							return;
						}

						final DeviceFrame frame = item.getDeviceFrame();
						final Orientation ori = item.getOrientation();

						Rect r = new Rect();
						frame.fitOutside(0, 0, getWidth(), getHeight(), r, ori);

						float[] dcp = item.getDefaultCropPoints();

						// Items without stored corners get them from the frame fitted inside the
						// bitmap; this also saves them on the item.
						if (dcp == null) {
							dcp = item.createCropPointsForBounds(bitmap.getWidth(), bitmap.getHeight());
						}

						// crop points are normalised; scale them back to bitmap pixels
						float[] src = new float[dcp.length];

						for (int j = 0; j < src.length; j += 2) {
							src[j + 0] = dcp[j + 0] * bitmap.getWidth();
							src[j + 1] = dcp[j + 1] * bitmap.getHeight();
						}

						float[] dst = new float[]{r.left, r.top, r.right, r.top, r.right, r.bottom,
								r.left, r.bottom};

						Matrix matrix = new Matrix();
						// Maps all four crop corners onto the fitted rectangle's corners, so a
						// crop from 0.1 to 0.9 of a 1000 px wide bitmap (x 100 to 900) spans
						// r.left to r.right.
						matrix.setPolyToPoly(src, 0, dst, 0, 4);
						imageView.setImageMatrix(matrix);

						// The offscreen bitmap is reused while the view size matches and recreated
						// otherwise.
						if (offscreen == null || offscreen.getWidth() != getWidth() ||
								offscreen.getHeight() != getHeight()) {
							offscreen =
									Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
						}
						Canvas c = new Canvas(offscreen);
						c.drawBitmap(bitmap, matrix, null);

						imageView.setBackground(null);
						imageView.setImageBitmap(offscreen);
						if (listener != null)
							listener.onBitmapChanged();
					}
				}, false, 2 * getWidth(), 2 * getHeight());
	}

	@Override public void setSelected(boolean selected) {
		super.setSelected(selected);
		imageView.setAlpha(selected ? 1f : 0.55f);
	}

	public interface OnBitmapShownListener {
		void onBitmapChanged();
	}
}
