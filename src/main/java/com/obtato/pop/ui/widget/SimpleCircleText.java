/*
 * A clickable view that draws a filled circle with optional centred text. The circle is grey when
 * pressed or marked read, and the main colour otherwise. Touches go to a lazily built
 * GestureDetector. The end of a gesture clears the pressed look and redraws. Only a lift, not a
 * cancel, reports the tap through StateChangedCallback.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obtato.pop.util.ViewUtils;

import in.obtato.pop.R;

public class SimpleCircleText extends View {
    public interface StateChangedCallback {
        void onHotspotTap(View view);
    }

    public static final String TAG = SimpleCircleText.class.getSimpleName();
    /**
     * Placeholder colours; the constructor replaces all three with colour resources.
     */
    private int grayColor = 0xff666ff6;
    private int mainColor = 0xff00ff00;
    private int whiteColor = 0xff0000ff;
    /**
     * Used as raw pixels; it is not converted from sp or dp.
     */
    private int textSize = 40;
    private int margin = 5;
    private StateChangedCallback stateChangedCallback = null;
    boolean pressed = false;
    private String text = null;
    private boolean read = false;

    private static final int[] attrs =  {
            android.R.attr.textSize,
            android.R.attr.textColor
    };

    private SimpleCircleGestureListener gestureListener;
    private GestureDetector gestureDetector;

    // helper members to prevent allocation during onDraw
    private Paint paint = new Paint();
    private RectF bounds;
    private RectF textBounds;

    public SimpleCircleText(Context context) {
        this(context, null);
    }

    public SimpleCircleText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleCircleText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint.setStyle(Paint.Style.FILL);
        grayColor = context.getResources().getColor(R.color.gray_2);
        mainColor = context.getResources().getColor(R.color.main_color);
        whiteColor = context.getResources().getColor(R.color.white);
        // Margin starts at 5 dp and is stored in pixels from here on.
        margin = ViewUtils.convertDips(margin, context);
        setClickable(true);

        bounds = new RectF();
        textBounds = new RectF();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setRead(boolean read) {
        this.read = read;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pressed || read) {
            paint.setColor(grayColor);
        } else {
            paint.setColor(mainColor);
        }
        // The radius comes from the width alone, so a view taller than it is wide still gets a
        // circle sized to its width.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 2 - margin), paint);

        if (!TextUtils.isEmpty(text)) {
            paint.setTextSize(textSize);
            paint.setColor(whiteColor);
            bounds.set(0, 0, canvas.getWidth(), canvas.getHeight());

            textBounds.set(bounds);

            // right and bottom briefly hold the text's width and height, not edge coordinates.
            textBounds.right = paint.measureText(text, 0, text.length());
            textBounds.bottom = paint.descent() - paint.ascent();

            // the text bounds are aligned to center of the view
            textBounds.left += ((bounds.width() - textBounds.right) / 2.0f);
            textBounds.top += ((bounds.height() - textBounds.bottom) / 2.0f);

            canvas.drawText(text, textBounds.left, textBounds.top - paint.ascent(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // The detector is built on the first touch, not in the constructor.
        if (gestureDetector == null) {
            gestureListener = new SimpleCircleGestureListener(this);
            gestureDetector = new GestureDetector(getContext(), gestureListener);
        }

        // detect gestures
        boolean result = gestureDetector.onTouchEvent(event);

        // check for touch event up
        int action = event.getAction();
        // Only the end of a gesture resets pressed, and only a lift notifies the callback; setting
        // pressed is left to the gesture listener.
        if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            pressed = false;

            // re-draw
            invalidate();

            if (stateChangedCallback != null && MotionEvent.ACTION_UP == action) {
                stateChangedCallback.onHotspotTap(this);
            }
        }
        return result;
    }

    public void setStateChangedCallback(StateChangedCallback stateChangedCallback) {
        this.stateChangedCallback = stateChangedCallback;
    }
}
