/*
 * Compound view that inflates a text line with accept and cancel buttons and tells its listener
 * which one was pressed. The shown text is kept as a string resource id, saved in a Bundle
 * alongside the parent's state and reapplied on restore, with -1 meaning no text.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvoto.canvas.R;

public class ConfirmTextView extends LinearLayout implements View.OnClickListener {
    private TextView textView;
    private OnConfirmListener onConfirmListener;

    private int textResId = -1;

    public ConfirmTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final View v = inflate(context, R.layout.widget_accept_cancel, this);
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);

        textView = (TextView) findViewById(R.id.textView);
        v.findViewById(R.id.acceptButton).setOnClickListener(this);
        v.findViewById(R.id.cancelButton).setOnClickListener(this);
        setSaveEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Any click other than the accept button, which here can only be cancel, reports false;
        // with no listener set, clicks are ignored.
        if (onConfirmListener != null)
            onConfirmListener.onConfirm(v.getId() == R.id.acceptButton);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state is the Bundle built by onSaveInstanceState; the text is restored
        // before the parent's state.
        final Bundle b = (Bundle) state;
        setText(b.getInt("text-resid", textResId));
        super.onRestoreInstanceState(b.getParcelable("super"));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle b = new Bundle();
        b.putParcelable("super", super.onSaveInstanceState());
        b.putInt("text-resid", textResId);
        return b;
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public void setText(int resId) {
        this.textResId = resId;
        // -1 clears the text instead of being passed to the resource lookup.
        if (resId == -1) {
            textView.setText(null);
        } else {
            textView.setText(resId);
        }
    }

    public interface OnConfirmListener {
        public void onConfirm(boolean accepted);
    }
}
