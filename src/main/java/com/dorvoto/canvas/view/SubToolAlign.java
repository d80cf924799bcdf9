/*
 * Alignment tool with three toggle buttons for left, centre and right Paint.Align. A tap activates
 * the chosen button and reports its value through fireToolUpdate without closing the tool.
 * setInitialValue syncs the buttons to a given value without reporting it. The confirm view passes
 * keep or revert decisions to SubTool.onConfirm. Saved state stores the current and initial values
 * as serializable enums under the keys "current" and "initial", which the restore methods read
 * back.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class SubToolAlign extends SubTool<Paint.Align> implements View.OnClickListener {
    private ConfirmTextView confirmTextView;
    private TintableImageView alignLeft;
    private TintableImageView alignCenter;
    private TintableImageView alignRight;

    public SubToolAlign(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, com.dorvoto.canvas.R.layout.widget_align_tool, this);
        setOrientation(VERTICAL);
        setClickable(true);
        confirmTextView = (ConfirmTextView) findViewById(com.dorvoto.canvas.R.id.alignConfirmTextView);
        // Wires the confirm view so that its confirm callback reaches SubTool.onConfirm, which
        // reports the kept or initial value as closing.
        registerConfirmTextView(confirmTextView);
        alignLeft = (TintableImageView) findViewById(com.dorvoto.canvas.R.id.align_left);
        alignCenter = (TintableImageView) findViewById(com.dorvoto.canvas.R.id.align_center);
        alignRight = (TintableImageView) findViewById(com.dorvoto.canvas.R.id.align_right);
        alignLeft.setOnClickListener(this);
        alignCenter.setOnClickListener(this);
        alignRight.setOnClickListener(this);
    }

    /**
     * At most one button ends up activated; a null alignment leaves all three inactive.
     */
    private void setCurrent(Paint.Align align, boolean fireUpdate) {
        alignLeft.setActivated(align == Paint.Align.LEFT);
        alignRight.setActivated(align == Paint.Align.RIGHT);
        alignCenter.setActivated(align == Paint.Align.CENTER);

        if (fireUpdate) {
            fireToolUpdate(align, false);
        }
    }

    @Override
    public void onClick(View v) {
        // The three checks are independent, and only the one whose view was clicked matches.
        if (v == alignLeft) {
            setCurrent(Paint.Align.LEFT, true);
        }
        if (v == alignRight) {
            setCurrent(Paint.Align.RIGHT, true);
        }
        if (v == alignCenter) {
            setCurrent(Paint.Align.CENTER, true);
        }
    }

    @Override
    public void onSave(Bundle bundle, Paint.Align current, Paint.Align initial) {
        // Either value may be null, for example before any tap, and the restore methods then
        // return null.
        bundle.putSerializable("current", current);
        bundle.putSerializable("initial", initial);
    }

    @Override
    public Paint.Align restoreCurrent(Bundle bundle) {
        return (Paint.Align) bundle.getSerializable("current");
    }

    @Override
    public Paint.Align restoreInitial(Bundle bundle) {
        return (Paint.Align) bundle.getSerializable("initial");
    }

    @Override
    public void setInitialValue(Paint.Align align) {
        super.setInitialValue(align);
        // fireUpdate is false, so initialising the tool does not notify the listener; the
        // superclass call has already cleared the current value.
        setCurrent(align, false);
    }

}
