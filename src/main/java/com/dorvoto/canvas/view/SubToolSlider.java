/*
 * An integer slider tool whose value is held as a Float. setValues shifts the range [min, max]
 * onto SeekBar progress 0..max-min, and onProgressChanged adds min back to update the label and
 * report changes. Tool values are saved as Serializable entries, while the view's own saved state
 * wraps the parent state together with min and the label resource id.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvoto.canvas.R;

public class SubToolSlider extends SubTool<Float> implements SeekBar.OnSeekBarChangeListener {

	public SubToolSlider(Context context, AttributeSet attrs) {
		super(context, attrs);

		View.inflate(context, R.layout.widget_slider_tool, this);

		seekBar = (SeekBar) findViewById(R.id.slider);
		seekBar.setOnSeekBarChangeListener(this);

		sliderLabel = (TextView) findViewById(R.id.sliderLabel);

		confirmTextView = (ConfirmTextView) findViewById(R.id.sliderConfirmTextView);
		registerConfirmTextView(confirmTextView);
	}

	private SeekBar seekBar;
	private TextView sliderLabel;
	private ConfirmTextView confirmTextView;
	/**
	 * -1 means no string resource is set, so the label shows the bare number.
	 */
	private int labelResId = -1;
	private int min;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		Resources res = getResources();

		// With min 10 and progress 5, the label shows 15, passed to the resource string as its
		// format argument.
		this.sliderLabel.setText(labelResId != -1 ? res.getString(labelResId,
				min + progress) : String.valueOf(min + progress));

		// Only user drags are reported, so the setProgress call in setValues fires no tool update.
		if (fromUser) {
			fireToolUpdate((float) (min + progress), false);
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the Bundle built by onSaveInstanceState, and unwraps the parent's state from its
		// "super" entry.
		Bundle b = (Bundle) state;

		this.labelResId = b.getInt("label-resid", -1);
		this.min = b.getInt("slider-min");

		super.onRestoreInstanceState(b.getParcelable("super"));
	}

	@Override
	public void onSave(Bundle bundle, Float current, Float initial) {
		bundle.putSerializable("current", current);
		bundle.putSerializable("initial", initial);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle b = new Bundle();
		b.putParcelable("super", super.onSaveInstanceState());
		b.putInt("label-resid", labelResId);
		b.putInt("slider-min", min);

		return b;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public Float restoreCurrent(Bundle saved) {
		return (Float) saved.getSerializable("current");
	}

	@Override
	public Float restoreInitial(Bundle saved) {
		return (Float) saved.getSerializable("initial");
	}

	public void setValues(int min, int max, float data, int labelResId) {
		Resources res = getResources();

		setInitialValue(data);

		this.min = min;
		this.labelResId = labelResId;
		// For example, min 10, max 50 and data 25.7 give a max of 40. The cast applies to data
		// alone, so progress is 25 - 10 = 15.
		seekBar.setMax(max - min);
		seekBar.setProgress((int) data - min);
		// Uses getProgress, which is clamped to [0, max], rather than data, so the label matches
		// the slider position.
		this.sliderLabel
				.setText(labelResId != -1 ? res.getString(labelResId,
						seekBar.getProgress() + min) : String
						.valueOf(seekBar.getProgress() + min));
	}
}
