/*
 * Color tool: a horizontal list whose first item is a color-wheel button and whose remaining items
 * are swatches taken from ColorHistory. Tapping a swatch reports that color through fireToolUpdate
 * without closing. Tapping the wheel asks OnShowPickerListener to show a picker, seeded with the
 * current color or white. The picker's result comes back through onPickerResult, which pushes it
 * into the history, reloads the list and reports the first history entry. After state restore and
 * in setValues, the list is rebuilt from the stored history, because the bundle holds only the
 * current and initial values.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.canvas.util.ColorHistory;

/**
 * A tool for picking a color. Has a hidden advanced color picker that is
 * launched when the color wheel is clicked
 */
public class SubToolColor extends SubTool<Integer> {
	/**
	 * Must be set before the wheel is tapped, because onOpenPicker calls it without a null check.
	 */
	private OnShowPickerListener onShowPickerListener;
	private ConfirmTextView confirmTextView;
	private ColorAdapter adapter;
	private RecyclerView colorHistory;

	public SubToolColor(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, com.dorvoto.canvas.R.layout.widget_color_tool, this);
		setOrientation(VERTICAL);
		setClickable(true);

		// The adapter keeps this tool so that clicks can be routed to onOpenPicker or onPicked.
		adapter = new ColorAdapter(context, this);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		confirmTextView = (ConfirmTextView) findViewById(com.dorvoto.canvas.R.id.colorConfirmTextView);
		registerConfirmTextView(confirmTextView);

		colorHistory = (RecyclerView) findViewById(com.dorvoto.canvas.R.id.colorHistory);
		colorHistory.setClipToPadding(false);
		colorHistory.setLayoutManager(linearLayoutManager);
		colorHistory.setAdapter(adapter);
	}

	private int getCurrentInt() {
		Integer val = getCurrent();
		// White is used when neither a current nor an initial color has been set.
		return val == null ? Color.WHITE : val;
	}

	public void onOpenPicker() {
		onShowPickerListener.onShowPicker(getTool(), getCurrentInt());
	}

	public void onPicked(int color) {
		// closing is false, so the tool stays open and the user can still confirm or revert.
		fireToolUpdate(color, false);
	}

	public void onPickerResult(int color) {
		ColorHistory.pushColor(getContext(), color);
		// The first history entry, not the color argument, is selected and reported; this needs
		// the history to hold at least one entry after the push.
		int[] colors = ColorHistory.getHistory(getContext());
		adapter.updateColors(colors, colors[0]);
		fireToolUpdate(colors[0], false);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The superclass restores the current and initial values first, so getCurrentInt sees them
		// when picking the selected swatch.
		super.onRestoreInstanceState(state);
		adapter.updateColors(ColorHistory.getHistory(getContext()), getCurrentInt());
	}

	@Override
	public void onSave(Bundle bundle, Integer current, Integer initial) {
		bundle.putSerializable("current", current);
		bundle.putSerializable("initial", initial);
	}

	@Override
	public Integer restoreCurrent(Bundle bundle) {
		return (Integer) bundle.getSerializable("current");
	}

	@Override
	public Integer restoreInitial(Bundle bundle) {
		return (Integer) bundle.getSerializable("initial");
	}

	public void setOnShowPickerListener(OnShowPickerListener onShowPickerListener) {
		this.onShowPickerListener = onShowPickerListener;
	}

	/**
	 * Initialize the tool with a given color and load the last colors chosen
	 *
	 * @param color
	 *            The tool color
	 */
	public void setValues(int color) {
		// setInitialValue also clears the current value, so getCurrent returns this color until a
		// swatch or picker result is chosen.
		setInitialValue(color);
		adapter.updateColors(ColorHistory.getHistory(getContext()), color);
	}

	/**
	 * A tool in a color tool menu. Draws a circle filled with the given color
	 */
	public static final class ColorButton extends View {
		/**
		 * Static, so the wheel bitmap is decoded by the first button created and shared by all the
		 * buttons after it.
		 */
		private static Bitmap wheel;
		private Paint fillPaint = new Paint();
		private Paint strokePaint = new Paint();
		private int color;
		private boolean showAsWheel;

		public ColorButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			if (wheel == null) {
				wheel = BitmapFactory.decodeResource(getResources(), com.dorvoto.canvas.R.drawable.icon_color_wheel);
			}
			setClickable(true);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setAntiAlias(true);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setAntiAlias(true);
		}

		/**
		 * Multiplies each RGB channel by value and truncates, keeping alpha. Example: argb(255,
		 * 200, 100, 50) with 0.9 gives argb(255, 180, 90, 45). The clamp at 0 only matters for a
		 * negative value.
		 */
		public static int darker(int color, float value) {
			int a = Color.alpha(color);
			int r = Color.red(color);
			int g = Color.green(color);
			int b = Color.blue(color);

			int outA = a;
			int outR = Math.max((int) (r * value), 0);
			int outG = Math.max((int) (g * value), 0);
			int outB = Math.max((int) (b * value), 0);

			return Color.argb(outA, outR, outG, outB);
		}

		public int getColor() {
			return color;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (showAsWheel) {
				// The whole bitmap is scaled to fill the view's bounds.
				Rect src = new Rect(0, 0, wheel.getWidth(), wheel.getHeight());
				Rect dst = new Rect(0, 0, getWidth(), getHeight());
				canvas.drawBitmap(wheel, src, dst, fillPaint);
			} else {
				int centerX = getWidth() / 2;
				int centerY = getHeight() / 2;
				// Inset by 2px so the stroke is not clipped at the edge; example: a 48x40 view
				// gives a centre of (24, 20) and a radius of 18.
				float radius = Math.min(centerX, centerY) - 2;
				fillPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(centerX, centerY, radius, fillPaint);
				canvas.drawCircle(centerX, centerY, radius, strokePaint);
			}
		}

		/**
		 * Sets this tool to be a given color
		 * 
		 * @param color
		 *            The color of the tool. Can be ARGB.
		 */
		public void setColor(int color) {
			this.color = color;
			fillPaint.setColor(color);
			// The outline uses 90% of each fill channel, so it stays visible on a matching
			// background.
			strokePaint.setColor(darker(color, .9f));
			invalidate();
		}

		/**
		 * Sets this tool to show this as a color chooser. Not a color option.
		 *
		 * @param isColorChooser
		 *            True if this button shows a color picker
		 */
		public void showAsWheel(boolean isColorChooser) {
			this.showAsWheel = isColorChooser;
			invalidate();
		}
	}

	static class ColorAdapter extends RecyclerView.Adapter<ColorHolder> implements OnClickListener {
		private int[] colors;
		private int selected;
		private Context context;
		private SubToolColor colorTool;

		public ColorAdapter(Context context, SubToolColor colorTool) {
			this.context = context;
			this.colorTool = colorTool;
		}

		@Override
		public int getItemCount() {
			// One extra item for the wheel at position 0; with no colors loaded yet, only the
			// wheel is shown.
			return colors == null ? 1 : colors.length  + 1;
		}

		@Override
		public long getItemId(int position) {
			// Color entries use colors[position - 1], as onBindViewHolder
			// does.
			return position == 0 ? Long.MAX_VALUE : colors[position - 1];
		}

		@Override
		public void onBindViewHolder(ColorHolder holder, int position) {
			// Position 0 is always the wheel, so each swatch's color comes from one index back in
			// the array.
			if (position == 0) {
				holder.button.showAsWheel(true);
			} else {
				holder.button.showAsWheel(false);
				holder.button.setColor(colors[position - 1]);
			}
		}

		@Override
		public void onClick(View v) {
			ColorButton colorButton = (ColorButton) v;
			// The wheel opens the picker; any other button reports its own color as the new value.
			if (colorButton.showAsWheel) {
				colorTool.onOpenPicker();
			} else {
				selected = colorButton.getColor();
				colorTool.onPicked(selected);
			}
		}

		@Override
		public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The layout's root view must be a ColorButton for this cast to succeed, and every
			// created button shares this adapter as its click listener.
			ColorButton button = (ColorButton) LayoutInflater.from(context).inflate(com.dorvoto.canvas.R.layout.widget_color_button, parent, false);
			button.setOnClickListener(this);
			return new ColorHolder(button);
		}

		public void updateColors(int[] colors, int selected) {
			this.colors = colors;
			this.selected = selected;
			// Rebinds every item, including the wheel at position 0.
			notifyDataSetChanged();
		}
	}

	private static class ColorHolder extends RecyclerView.ViewHolder {
		ColorButton button;

		public ColorHolder(ColorButton itemView) {
			super(itemView);
			button = itemView;
		}
	}

	/**
	 * Receives the tool being edited and its current color, which is white when none is set.
	 */
	public interface OnShowPickerListener {
		void onShowPicker(ToolMenu.Tool tool, int color);
	}
}
