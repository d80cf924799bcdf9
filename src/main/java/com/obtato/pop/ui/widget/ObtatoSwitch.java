/*
 * Draws a two-position switch as a horizontal track with a drawable thumb, and animates the thumb
 * between a left and a right rest position. A tap, or an UP after a drag, calls animateToggle. It
 * flips isOn, or picks it from the thumb's position, then starts a Scroller toward the matching
 * rest position. onDraw polls the Scroller and keeps scheduling redraws until the animation ends.
 * It then snaps the thumb to the rest position for isOn. The dragging flag and thumbPosition are
 * package-private and shared with the gesture listener; this class clears dragging but never sets
 * it.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import in.obtato.pop.R;

public class ObtatoSwitch extends View {
    /**
     * The argument is the new isOn value; true sends the thumb to the left rest position
     * (offPosition).
     */
    public interface SwitchListener {
        void onSwitch(boolean left);
    }

    private final static String TAG = ObtatoSwitch.class.getSimpleName();
    /**
     * ARGB colour with alpha 0x33, so the track is mostly transparent.
     */
    private int trackColor = 0x33848484;
    /**
     * In raw pixels, unlike switchWidth and padding, which the constructor converts from dp.
     */
    private int trackHeight = 4;
    private int thumbRadius = 40;
    private int switchWidth = 60; //dp
    private int padding = 10; //dp
    private boolean isOn = true;
    private Drawable thumbDrawable = null;
    /**
     * Thumb x values are the thumb's left edge in pixels. At density 2 with a 40 px wide thumb
     * drawable: thumbRadius 20, switchWidth 120, padding 20, onPosition 120 - 40 + 20 = 100,
     * offPosition 20.
     */
    int thumbPosition = 0;
    int onPosition;
    int offPosition;
    boolean dragging = false;
    private SwitchListener onSwitchListener = null;
    private Paint paint = new Paint();
    private Scroller scroller;
    private GestureDetector gestureDetector;

    public ObtatoSwitch(Context context) {
        this(context, null);
    }

    public ObtatoSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ObtatoSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
        thumbDrawable = context.getResources().getDrawable(R.drawable.plan_indicator);
        // The thumb is drawn as a square of this radius doubled, so only the drawable's width sets
        // its size.
        thumbRadius = thumbDrawable.getIntrinsicWidth() / 2;

        DisplayMetrics dm = getResources().getDisplayMetrics();

        switchWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, switchWidth, dm);
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, dm);

        thumbPosition = padding;
        onPosition = switchWidth - thumbRadius * 2 + padding;
        offPosition = padding;

        gestureDetector = new GestureDetector(context, new SwitchGestureListener(this));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(trackColor);
        // The track runs from the thumb's centre at the left rest position to its centre at the
        // right one, trackHeight tall and vertically centred.
        canvas.drawRect(offPosition + thumbRadius, getHeight() / 2 - trackHeight / 2,
                onPosition + thumbRadius, getHeight() / 2 + trackHeight / 2, paint);

        int left = getHeight() / 2 - thumbRadius;
        int currX;
        // computeScrollOffset advances the animation; while it runs, each frame posts another
        // invalidate, and that loop drives the whole animation.
        if (scroller.computeScrollOffset()) {
            currX = scroller.getCurrX();
            postInvalidate();
        } else {
            // At rest the thumb snaps to the position for isOn; during a drag, thumbPosition is
            // drawn as it stands.
            if (!dragging) {
                if (isOn) {
                    thumbPosition = offPosition;
                } else {
                    thumbPosition = onPosition;
                }
            }
            currX = thumbPosition;
        }

        thumbDrawable.setBounds(currX, left, currX + thumbRadius * 2, left + thumbRadius * 2);
        thumbDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // An UP that the detector did not consume toggles the switch, including after a
        // drag; a CANCEL returns the thumb to rest; every touch is consumed.
        if (!gestureDetector.onTouchEvent(event) && MotionEvent.ACTION_UP == action) {
            animateToggle();
        } else if (MotionEvent.ACTION_CANCEL == action) {
            dragging = false;
            postInvalidate();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs; with the numbers above the view is 120 + 2 * 20 =
        // 160 px wide.
        setMeasuredDimension(switchWidth + padding * 2, thumbDrawable.getIntrinsicHeight() + padding * 2);
    }

    public void animateToggle() {
        // If an animation is still running, the new one starts from the thumb's current x instead
        // of jumping.
        if (!scroller.isFinished()) {
            scroller.computeScrollOffset();
            thumbPosition = scroller.getCurrX();
        }
        scroller.forceFinished(true);
        if (!dragging) {
            isOn = !isOn;
        } else {
            // After a drag, the state follows which half of the view holds the thumb's centre.
            // With width 160, thumb left 70 and radius 20, the centre 90 > 80 gives isOn false,
            // and the thumb animates to onPosition.
            isOn = (thumbPosition + thumbRadius > getWidth() / 2 ? false : true);
            dragging = false;
        }

        if (isOn) {
            // startScroll takes a delta and the Scroller's default duration; the delta is zero if
            // the thumb is already there.
            scroller.startScroll(thumbPosition, 0, offPosition - thumbPosition, 0);
        } else {
            scroller.startScroll(thumbPosition, 0, onPosition - thumbPosition, 0);
        }

        // The listener is told when the animation starts, and also when a drag ends on the side it
        // began.
        if (onSwitchListener != null) {
            onSwitchListener.onSwitch(isOn);
        }
        postInvalidate();
    }

    public void setOnSwitchListener(SwitchListener onSwitchListener) {
        this.onSwitchListener = onSwitchListener;
    }

    public boolean isOn() {
        return isOn;
    }
}
