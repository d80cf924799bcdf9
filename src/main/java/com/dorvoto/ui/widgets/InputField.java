/*
 * A vertical compound text field built from a TextInputLayout and an EditText, with an optional
 * link button and one line of extra text. The constructor reads the hint, input type, sub-hint and
 * button text from XML, inflates the layout and applies them. setError and setSubHint write to the
 * same TextView, so the last call decides what is shown; setError also toggles a custom drawable
 * state that backgrounds can style.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvoto.R;

public class InputField extends LinearLayout {

	/**
	 * Merged into the drawable state while an error is shown.
	 */
	private static final int[] ERROR_STATE = {
			R.attr.input_error
	};

	private TextView           button;
	private EditText           editText;
	private TextInputLayout    textInputLayout;
	private OnLinkClickListener onLinkClickListener;
	private boolean showingError;
	private TextView additionalContent;

	public InputField(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.InputField, 0, 0);

		// Styleable indices: 0 is the hint, 1 the input type (plain text by default), 2 the
		// sub-hint and 3 the button text.
		int inputType = arr.getInt(1, InputType.TYPE_CLASS_TEXT);
		String hint = arr.getString(0);
		String subHintText = arr.getString(2);
		String buttonText = arr.getString(3);
		arr.recycle();

		inflate(context, R.layout.widget_input_field, this);
		setOrientation(VERTICAL);

		editText = (EditText) findViewById(R.id.edit_text);
		editText.setInputType(inputType);

		textInputLayout = (TextInputLayout) findViewById(R.id.input_layout);
		textInputLayout.setHint(hint);
		textInputLayout.setPasswordVisibilityToggleEnabled(false);


		// The button is looked up and wired only when button text is given; otherwise the field
		// stays null and onLayout treats its width as 0.
		if (buttonText != null) {
			button = (TextView) findViewById(R.id.button_link);
			button.setText(buttonText);
			button.setVisibility(VISIBLE);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onLinkClickListener != null) {
						onLinkClickListener.onLinkClick();
					}
				}
			});
		}

		additionalContent = (TextView) findViewById(R.id.additional_text);
		setSubHint(subHintText);

		// This computes the first drawable state, with showingError still false.
		refreshDrawableState();
	}

	public EditText getEditText() {
		return editText;
	}

	public String getText() {
		return editText.getText().toString();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved because ERROR_STATE has a single entry for
		// mergeDrawableStates to write.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (showingError) {
			mergeDrawableStates(drawableState, ERROR_STATE);
		}
		return drawableState;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Keep the text clear of the link button on the right
		final int buttonWidth = button != null ? button.getWidth() : 0;
		// Posting delays the padding change, which asks for a new layout, until this layout pass
		// has finished. The left padding is set to 0.
		if (changed && editText.getPaddingRight() != buttonWidth) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					editText.setPadding(0, editText.getPaddingTop(), buttonWidth, editText.getPaddingBottom());
				}
			});
		}
	}

	public void setError(String error) {
		additionalContent.setText(error);
		// A null or empty error clears the error state; the text is set either way.
		showingError = error != null && error.length() > 0;
		refreshDrawableState();
	}

	public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
		this.onLinkClickListener = onLinkClickListener;
	}

	public void setSubHint(String subHintText) {
		// This replaces any error text but leaves showingError, and so the error drawable state,
		// unchanged.
		additionalContent.setText(subHintText);
	}

	public void setText(String text) {
		editText.setText(text);
	}

	public interface OnLinkClickListener {

		void onLinkClick();
	}
}
