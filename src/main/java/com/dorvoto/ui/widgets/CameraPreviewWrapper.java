package com.dorvoto.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.toolbox.CameraDecorator;

import java.util.List;

/**
 * Camera layout makes sure that the camera aspect ratio is aligned with the
 * device.
 */
public class CameraPreviewWrapper extends ViewGroup {
	/**
	 * Last system insets received; an equal value is ignored so layout is not requested again.
	 */
	private final Rect screen_insets = new Rect(0, 0, 0, 0);

	private List<Camera.Size> sizes;
	private Camera.Size surface_size;

	private CameraDecorator camera;

	private int rotation;

	private ViewBounds contain = new ViewBounds();
	private ViewBounds cover = new ViewBounds();
	private ViewBounds east  = new ViewBounds();
	private ViewBounds west  = new ViewBounds();
	private ViewBounds north = new ViewBounds();
	private ViewBounds south = new ViewBounds();

	private boolean centerViewport;

	public CameraPreviewWrapper(Context context, AttributeSet attributes) {
		super(context, attributes);

		TypedArray styles = context.obtainStyledAttributes(attributes,
			R.styleable.CameraLayout);
		// The viewport is centred by default when the attribute is missing.
		centerViewport = styles.getBoolean(0, true);
		styles.recycle();

		// The view draws under the status and navigation bars and handles the insets itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			setSystemUiVisibility(
				SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
	}

	/**
	 * Finds a child by their [layout_pos] xml parameter.
	 */
	private View findChild(String position) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();

			if (position.equals(params.layoutPos))
				return child;
		}

		return null;
	}

	/**
	 * Returns a measure spec with only the size property set to make the view a
	 * a specific dimension.
	 */
	private int specExact(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	/**
	 * Returns a measure spec with only the size property set to leave the view
	 * unspecified.
	 */
	private int specUnspec(int size) {
		return View.MeasureSpec.makeMeasureSpec(size,
			View.MeasureSpec.UNSPECIFIED);
	}

	/**
	 * Once the view has a size, lets the camera pick sizes for it and takes
	 * over the resulting surface size.
	 */
	private void updateCamera() {
		// The camera cannot choose sizes until the view has been laid out with a non-zero size.
		if (getWidth() == 0 || getHeight() == 0)
			return;

		if (camera != null && camera.updateSizesForView(getWidth(), getHeight())) {
			surface_size = camera.getSurfaceSize();

			requestLayout();
		}
	}

	/**
	 * Checks for the correct layout parameters, forced to use.
	 */
	protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
		return params instanceof LayoutParams;
	}

	/**
	 * Connects the camera object.
	 */
	public void connectCamera(CameraDecorator camera) {
		this.camera = camera;

		updateCamera();
	}

	/**
	 * Overrides system insets and pulls in the padding of the window. This way
	 * we can ask the screen for it's entire real size, and let this view draw
	 * in it's own insets.
	 */
	protected boolean fitSystemWindows(Rect insets) {
		// Returning true consumes the insets so they are not applied as padding elsewhere.
		if (screen_insets.equals(insets))
			return false;

		screen_insets.set(insets);

		requestLayout();

		return true;
	}

	/**
	 * Creates layout parameters from the XML layout file.
	 */
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attributes) {
		return new LayoutParams(getContext(), attributes);
	}

	/**
	 * Creates layout parameters from another layout parameter set.
	 */
	protected ViewGroup.LayoutParams generateLayoutParams(
		ViewGroup.LayoutParams params) {

		return new LayoutParams(params);
	}

	/**
	 * Called from the parent to the view to perform all child layout operations.
	 */
	protected void onLayout(boolean change, int left, int top, int right,
		int bottom) {

		// Camera sizes are recomputed only when the layout bounds change.
		if (change)
			updateCamera();

		north.layout();
		south.layout();
		east.layout();
		west.layout();
		cover.layout();
		contain.layout();
	}

	/**
	 * Overriden method handling the measure of the container and all currently
	 * allocated children.
	 */
	protected void onMeasure(int spec_width, int spec_height) {
		super.onMeasure(spec_width, spec_height);

		int width = resolveSize(getSuggestedMinimumWidth(), spec_width);
		int height = resolveSize(getSuggestedMinimumHeight(), spec_height);
		setMeasuredDimension(width, height);

		int view_width = width;
		int view_height = height;

		// With no surface size yet, the view's own aspect ratio is used, so the preview fills the
		// view.
		int surface_width = (surface_size != null) ? surface_size.width :
			view_width;

		int surface_height = (surface_size != null) ? surface_size.height :
			view_height;

		int bounds_left = screen_insets.left;
		int bounds_top = screen_insets.top;
		int bounds_width = view_width -
			(screen_insets.right + screen_insets.left);

		int bounds_height = view_height -
			(screen_insets.bottom + screen_insets.top);

		north.reset("north", bounds_left, bounds_top, bounds_width, 0);
		south.reset("south", bounds_left, bounds_top + bounds_height,
			bounds_width, 0);

		west.reset("west", bounds_left, bounds_top, 0, bounds_height);
		east.reset("east", bounds_left + bounds_width, bounds_top, 0,
			bounds_height);

		cover.reset("preview", 0, 0, view_width, view_height);
		contain.reset("viewport", bounds_left, bounds_top, bounds_width,
			bounds_height);

		// Comparing cross products avoids floating point when comparing aspect ratios. Example:
		// view 1080x1920, surface 1280x720 gives 1080*720 < 1920*1280, so the preview is 1080 wide
		// and 1080*720/1280 = 607 tall.
		if (view_width * surface_height > view_height * surface_width)
			cover.measure(specExact(view_height * surface_width / surface_height),
				specExact(view_height));
		else
			cover.measure(specExact(view_width),
				specExact(view_width * surface_height / surface_width));

		// The preview is centred, so any overflow is cropped evenly on both sides.
		cover.position((view_width - cover.width) / 2,
			(view_height - cover.height) / 2);

		// The side bars measure their own width; north and south measure their own height.
		west.measure(specUnspec(spec_width), specExact(bounds_height));
		west.position(bounds_left, bounds_top);

		east.measure(specUnspec(spec_width), specExact(bounds_height));
		east.position(bounds_left + bounds_width - east.width, bounds_top);

		north.measure(specExact(bounds_width), specUnspec(spec_height));
		north.position(bounds_left, bounds_top);

		south.measure(specExact(bounds_width), specUnspec(spec_height));
		south.position(bounds_left, bounds_top + bounds_height - south.height);

		// Viewport padding is the larger of the bar edge and the preview edge, taken relative to
		// the insets.
		int pad_top    = Math.max(north.bottom, cover.top)    - screen_insets.top;
		int pad_left   = Math.max(west.right, cover.left)     - screen_insets.left;
		int pad_right  = Math.max(view_width - east.left, view_width - cover.right)
																													 - screen_insets.right;
		int pad_bottom = Math.max(view_height - south.top, view_height - cover.bottom)
																													 - screen_insets.bottom;

		if (centerViewport) {
			// When centred, the larger of the two opposite paddings is used on both sides so the
			// viewport stays symmetric.
			pad_left = Math.max(pad_left, pad_right);
			pad_top = Math.max(pad_top, pad_bottom);

			contain.measure(specExact(bounds_width - (pad_left * 2)),
				specExact(bounds_height - (pad_top * 2)));
			contain.position(pad_left + bounds_left, pad_top + bounds_top);
		} else {
			contain.measure(specExact(bounds_width - (pad_right + pad_left)),
				specExact(bounds_height - (pad_top + pad_bottom)));
			contain.position(pad_left + bounds_left, pad_top + bounds_top);
		}
	}

	/**
	 * LayoutParams provides more details about how to layout broken up camera
	 * views on the parent.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Name of the slot this child fills: north, south, east, west, preview or viewport.
		 */
		public String layoutPos;

		private boolean layoutWithPadding;

		public LayoutParams(Context context, AttributeSet attributes) {
			super(context, attributes);

			TypedArray styles = context.obtainStyledAttributes(attributes,
				R.styleable.CameraLayout);

			layoutPos = styles.getString(1);
			layoutWithPadding = styles.getBoolean(2, false);

			styles.recycle();
		}

		public LayoutParams(ViewGroup.LayoutParams original) {
			super(original);
		}
	}

	/**
	 * Holds the bounds for a view and provides methods to move around the
	 * surface for that view. 
	 */
	private class ViewBounds {
		private int left;
		private int right;
		private int top;
		private int bottom;

		private int width;
		private int height;

		public View view;
		boolean layoutWithPadding;

		public ViewBounds() {
		}

		/**
		 * Performs layout using the measured bounds and position, or layout based
		 * on padding.
		 */
		public void layout() {
			if (view == null)
				return;

			if (layoutWithPadding) {
				// A padded child fills the whole container, and its padding marks out the bounds.
				view.layout(0, 0, getWidth(), getHeight());
				view.setPadding(left, top, getWidth() - right,
					getHeight() - bottom);
				view.invalidate();
			} else
				view.layout(left, top, right, bottom);
		}

		public void measure(int width_spec, int height_spec) {
			if (view == null)
				return;

			if (layoutWithPadding) {
				// A padded child is sized to the container, while the bounds keep the size from
				// the requested spec.
				view.measure(specExact(getWidth()), specExact(getHeight()));
				width = View.MeasureSpec.getSize(width_spec);
				height = View.MeasureSpec.getSize(height_spec);
			} else {
				view.measure(width_spec, height_spec);
				width = view.getMeasuredWidth();
				height = view.getMeasuredHeight();
			}

			right = left + width;
			bottom = top + height;
		}

		public void position(int left, int top) {
			if (view == null)
				return;

			this.left = left;
			this.top = top;

			right = this.left + width;
			bottom = this.top + height;
		}

		/**
		 * Clears all bounds and resets the view. This does not detach the view
		 * from it's current parent or touch the visibility.
		 */
		public void reset(String position, int left, int top, int width,
			int height) {

			view = findChild(position);

			// When several children share a position, the last matching child is used.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				LayoutParams params = (LayoutParams) child.getLayoutParams();

				if (position.equals(params.layoutPos)) {
					view = child;
					layoutWithPadding = params.layoutWithPadding;
				}
			}

			this.left = left;
			this.top = top;

			this.width = width;
			this.height = height;

			right = this.left + width;
			bottom = this.top + height;
		}

		/**
		 * Sets the view these bounds apply to.
		 */
		public void setView(View view) {
			this.view = view;
		}
	}
}
