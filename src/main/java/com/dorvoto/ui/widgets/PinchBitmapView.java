/*
 * Draws one bitmap through drawMatrix and turns touches into changes of that matrix: one finger
 * pans, two or more pan, scale and optionally rotate about their centre. baseMatrix fits the
 * bitmap centred in the view; drawMatrix starts there and keeps the user's placement across
 * resizes once matrixSet is true. With dragWhenZoomOnly, one-finger drags work only while zoomed,
 * and inner dragging follows the zoom after each gesture and reset.
 */
package com.dorvoto.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Shows a bitmap that one finger drags and two fingers zoom (and turn, when rotation is on).
 * The draw matrix maps bitmap pixels to the view; "image" points are in the full image's size
 * (setBitmap's width and height), which the bitmap may be a scaled copy of.
 */
public class PinchBitmapView extends View {

    /**
     * Called from onMove (start), the end of a touch gesture or of animateReset (end, 0 for the
     * animation) and setInnerDraggingEnabled (capture).
     */
    public interface OnInnerDragListener {
        void onDragStart();

        /** distance: how far the gesture moved, in pixels. */
        void onDragEnded(int distance);

        /** Whether this view keeps drags to itself (its parent must not take them). */
        void onCaptureInnerDrags(boolean capture);
    }

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix drawMatrix = new Matrix();
    /**
     * The bitmap scaled by the smaller of the width and height ratios and centred; identity while
     * the view or bitmap has no size.
     */
    private final Matrix baseMatrix = new Matrix();
    private Bitmap bitmap;
    private int fullWidth;
    private int fullHeight;
    private String name;
    /**
     * True once the placement came from a gesture, setDrawMatrix or a finished reset; while false,
     * resizes and new images snap drawMatrix to baseMatrix.
     */
    private boolean matrixSet;
    private boolean rotationEnabled = true;
    private boolean dragWhenZoomOnly;
    /**
     * When false, a gesture ending below the fitted scale snaps straight back to baseMatrix.
     */
    private boolean canScaleDown = true;
    private boolean innerDraggingEnabled;
    private OnInnerDragListener onInnerDragListener;
    private ValueAnimator animator;

    // gesture state
    private boolean dragging;
    private float lastX, lastY, startX, startY;
    private float lastSpan, lastAngle;
    /**
     * Largest distance the gesture centre reached from where the first finger went down; a finger
     * that goes out and returns still reports the far point.
     */
    private float moved;

    public PinchBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInnerDragListener(OnInnerDragListener listener) {
        this.onInnerDragListener = listener;
    }

    public void setRotationEnabled(boolean enabled) {
        this.rotationEnabled = enabled;
    }

    public void setDragWhenZoomOnly(boolean dragWhenZoomOnly) {
        this.dragWhenZoomOnly = dragWhenZoomOnly;
    }

    public boolean isDragWhenZoomOnly() {
        return dragWhenZoomOnly;
    }

    public void setCanScaleDown(boolean canScaleDown) {
        this.canScaleDown = canScaleDown;
    }

    public void setInnerDraggingEnabled(boolean enabled) {
        // Only a real change reaches the parent and listener, so the same value set after every
        // gesture sends nothing.
        if (enabled != innerDraggingEnabled) {
            innerDraggingEnabled = enabled;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(enabled);
            }
            if (onInnerDragListener != null) {
                onInnerDragListener.onCaptureInnerDrags(enabled);
            }
        }
    }

    /**
     * A bitmap of another name starts fitted to the view; a new copy of the same image keeps the
     * current placement.
     */
    public void setBitmap(Bitmap bitmap, int fullWidth, int fullHeight, String name) {
        Bitmap old = this.bitmap;
        boolean sameImage = old != null && bitmap != null && TextUtils.equals(name, this.name);
        // Same name and both bitmaps present: the matrix is kept and pre-scaled by old width over
        // new width so the new copy covers the same view area. E.g. a 1000-pixel-wide copy
        // replaced by a 500-pixel one gives s = 2.
        if (sameImage && old.getWidth() != bitmap.getWidth()) {
            float s = (float) old.getWidth() / bitmap.getWidth();
            drawMatrix.preScale(s, s);
        }
        this.bitmap = bitmap;
        this.fullWidth = fullWidth;
        this.fullHeight = fullHeight;
        this.name = name;
        updateBaseMatrix();
        if (!sameImage) {
            matrixSet = false;
            drawMatrix.set(baseMatrix);
        }
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getFullWidth() {
        return fullWidth;
    }

    public int getFullHeight() {
        return fullHeight;
    }

    public void setDrawMatrix(Matrix matrix) {
        cancelAnimation();
        matrixSet = true;
        drawMatrix.set(matrix);
        invalidate();
    }

    /** A copy of the matrix from bitmap pixels to the view. */
    public Matrix getDrawMatrix() {
        return new Matrix(drawMatrix);
    }

    /** The matrix from full-image points to the view. */
    public Matrix getImageMatrix() {
        Matrix m = new Matrix(drawMatrix);
        if (bitmap != null && fullWidth > 0 && fullHeight > 0) {
            // Pre-scaling by bitmap size over full size takes full-image points directly: for a
            // 500-wide bitmap of a 2000-wide image, x is scaled by 0.25 before drawMatrix applies.
            m.preScale((float) bitmap.getWidth() / fullWidth, (float) bitmap.getHeight() / fullHeight);
        }
        return m;
    }

    public void mapScreenPointsToImage(float[] pts) {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapPoints(pts);
    }

    public void mapImagePointsToScreen(float[] pts) {
        getImageMatrix().mapPoints(pts);
    }

    public boolean isZoomedIn() {
        // With the 1% margin, a scale only slightly above the fitted one, such as 1.005 times,
        // still counts as not zoomed.
        return bitmap != null && scaleOf(drawMatrix) > scaleOf(baseMatrix) * 1.01f;
    }

    /** Back to the bitmap fitted in the view. */
    public void animateReset() {
        animateReset(baseMatrix);
    }

    public void animateReset(Matrix target) {
        cancelAnimation();
        final float[] from = new float[9];
        final float[] to = new float[9];
        drawMatrix.getValues(from);
        target.getValues(to);
        final float[] now = new float[9];
        // Each frame interpolates all nine matrix values linearly over 250 ms from the current
        // matrix to the target.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                for (int i = 0; i < 9; i++) {
                    now[i] = from[i] + (to[i] - from[i]) * f;
                }
                drawMatrix.setValues(now);
                invalidate();
                // On the last frame the result counts as the user's placement, inner dragging is
                // matched to the new zoom, and the listener gets onDragEnded(0) as if a gesture
                // had ended.
                if (f >= 1f) {
                    animator = null;
                    matrixSet = true;
                    if (dragWhenZoomOnly) {
                        setInnerDraggingEnabled(isZoomedIn());
                    }
                    if (onInnerDragListener != null) {
                        onInnerDragListener.onDragEnded(0);
                    }
                }
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator a = animator;
            animator = null;
            a.cancel();
        }
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        // E.g. a 500 x 500 bitmap in a 1000 x 800 view: scale = min(2, 1.6) = 1.6, giving 800 x
        // 800, moved right by (1000 - 800) / 2 = 100 and down by 0.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        baseMatrix.setScale(scale, scale);
        baseMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f,
                (getHeight() - bitmap.getHeight() * scale) / 2f);
    }

    private static float scaleOf(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        // Length of the first column, so rotation leaves the measured scale unchanged: scaling by
        // 2 turned 90 degrees has scaleX 0 and skewY 2 and still gives 2.
        return (float) Math.sqrt(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_X] + v[Matrix.MSKEW_Y] * v[Matrix.MSKEW_Y]);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
        if (!matrixSet) {
            drawMatrix.set(baseMatrix);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, drawMatrix, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every path returns true, so the gesture's later events keep coming to this view even
        // with no bitmap.
        if (bitmap == null) {
            return true;
        }
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                cancelAnimation();
                lastX = startX = event.getX();
                lastY = startY = event.getY();
                moved = 0;
                dragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // On a pointer going up, that pointer is left out, so the stored centre, span and
                // angle describe the remaining fingers and the next move does not jump.
                float[] c = centre(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
                lastX = c[0];
                lastY = c[1];
                lastSpan = c[2];
                lastAngle = c[3];
                // Counts the pointers left after this event; from two on, the parent is told not
                // to intercept so it cannot take over the pinch.
                if (event.getPointerCount() - (action == MotionEvent.ACTION_POINTER_UP ? 1 : 0) > 1) {
                    ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a gesture that reached onMove's dragging branch is finished here; taps and
                // blocked one-finger moves end with no callbacks.
                if (dragging) {
                    dragging = false;
                    if (!canScaleDown && scaleOf(drawMatrix) < scaleOf(baseMatrix)) {
                        drawMatrix.set(baseMatrix);
                        invalidate();
                    }
                    if (dragWhenZoomOnly) {
                        setInnerDraggingEnabled(isZoomedIn());
                    }
                    if (onInnerDragListener != null) {
                        onInnerDragListener.onDragEnded((int) moved);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** {x, y, span, angle} of the pointers, leaving out pointer skip. */
    private static float[] centre(MotionEvent event, int skip) {
        // Averages x and y over the counted pointers; span and angle come from the first two
        // counted and stay 0 with fewer. E.g. fingers at (100, 100) and (200, 100) give centre
        // (150, 100), span 100, angle 0.
        float x = 0, y = 0;
        int n = 0;
        int first = -1, second = -1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            x += event.getX(i);
            y += event.getY(i);
            n++;
            if (first == -1) first = i;
            else if (second == -1) second = i;
        }
        x /= n;
        y /= n;
        float span = 0, angle = 0;
        if (second != -1) {
            float dx = event.getX(second) - event.getX(first);
            float dy = event.getY(second) - event.getY(first);
            span = (float) Math.sqrt(dx * dx + dy * dy);
            angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        }
        return new float[] {x, y, span, angle};
    }

    private void onMove(MotionEvent event) {
        float[] c = centre(event, -1);
        boolean pinch = event.getPointerCount() > 1;
        // A blocked one-finger move still updates the last position, so a drag allowed later
        // starts from where the finger is, not where it went down.
        if (!pinch && dragWhenZoomOnly && !isZoomedIn()) {
            lastX = c[0];
            lastY = c[1];
            return;
        }
        if (!dragging) {
            dragging = true;
            if (onInnerDragListener != null) {
                onInnerDragListener.onDragStart();
            }
        }
        // Pans by the centre's movement first, then scales and turns about the new centre, so the
        // point under the fingers stays under them. E.g. span 100 then 150 gives s = 1.5 about
        // (c[0], c[1]).
        drawMatrix.postTranslate(c[0] - lastX, c[1] - lastY);
        // Skipped when either span is 0, as when lastSpan was stored with one finger down, which
        // also avoids dividing by zero.
        if (pinch && lastSpan > 0 && c[2] > 0) {
            float s = c[2] / lastSpan;
            drawMatrix.postScale(s, s, c[0], c[1]);
            if (rotationEnabled) {
                drawMatrix.postRotate(c[3] - lastAngle, c[0], c[1]);
            }
        }
        moved = Math.max(moved, (float) Math.hypot(c[0] - startX, c[1] - startY));
        lastX = c[0];
        lastY = c[1];
        lastSpan = c[2];
        lastAngle = c[3];
        matrixSet = true;
        invalidate();
    }
}
