package com.dorvoto.canvas.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container for a tool menu item
 *
 * @see SubToolColor
 * @see SubToolAlign
 */
public abstract class SubTool<R> extends LinearLayout implements ConfirmTextView.OnConfirmListener {
	private ConfirmTextView confirmTextView;
	private ToolMenu.Tool tool;
	private ToolListener<R> toolListener;
	private R currentValue;
	private R initialValue;

	public SubTool(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setClickable(true);
		setSaveEnabled(true);
	}

	/**
	 * Notifies the tool listener of a given value. Will automatically set
	 * "current" to the new value
	 *
	 * @param value
	 *            The new value
	 * @param closing
	 *            True if the tool is closing
	 */
	protected void fireToolUpdate(R value, boolean closing) {
		currentValue = value;
		// The listener must be set before any update is fired.
		toolListener.onToolResult(tool, value, closing);
	}

	/**
	 * Get the current tool value
	 *
	 * @return The current tool value
	 */
	R getCurrent() {
		// Falls back to the initial value until the user changes something.
		return currentValue == null ? initialValue : currentValue;
	}

	/**
	 * Get the tool that this tool is responsible for
	 *
	 * @return The tool that this responsible for
	 */
	public ToolMenu.Tool getTool() {
		return tool;
	}

	@Override
	public void onConfirm(boolean keeping) {
		// Closing without keeping reports the initial value, reverting any live changes.
		fireToolUpdate(keeping ? getCurrent() : initialValue, true);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Assumes the state is the Bundle built in onSaveInstanceState.
		Bundle bundle = (Bundle) state;
		setVisibility(bundle.getInt("visibility", getVisibility()));
		currentValue = restoreCurrent(bundle);
		initialValue = restoreInitial(bundle);
		tool = (ToolMenu.Tool) bundle.getSerializable("tool");
		super.onRestoreInstanceState(bundle.getParcelable("super"));
	}

	public abstract void onSave(Bundle bundle, R current, R initial);

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putParcelable("super", superState);
		// Subclasses store current and initial under their own keys; restoreCurrent and
		// restoreInitial must read the same keys back.
		onSave(bundle, currentValue, initialValue);
		bundle.putSerializable("tool", tool);
		return bundle;
	}

	protected void registerConfirmTextView(ConfirmTextView confirmTextView) {
		this.confirmTextView = confirmTextView;
		confirmTextView.setOnConfirmListener(this);
	}

	public abstract R restoreCurrent(Bundle bundle);

	public abstract R restoreInitial(Bundle bundle);

	/**
	 * Set the initial value
	 *
	 * @param item
	 *            The value
	 */
	void setInitialValue(R item) {
		initialValue = item;
		// Resetting current makes getCurrent return the new initial value until the next user
		// choice.
		currentValue = null;
	}

	@Override
	public void setPressed(boolean pressed) {
	}

	/**
	 * Set the title displayed in the tool panel
	 *
	 * @param title
	 *            The title
	 */
	public void setTitle(int title) {
		confirmTextView.setText(title);
	}

	/**
	 * Set the tool this tool is responsible for
	 *
	 * @param tool
	 *            The tool
	 */
	public void setTool(ToolMenu.Tool tool) {
		this.tool = tool;
	}

	public void setToolListener(ToolListener<R> toolListener) {
		this.toolListener = toolListener;
	}
}
