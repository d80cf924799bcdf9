/*
 * Pinch and drag change only the supplementary matrix, while a new image or view size refits the
 * base. Every change ends in applyMatrix, which multiplies the two into the draw matrix, posts a
 * shift onto the supplementary matrix until the image covers or centres on the boundary, sets the
 * result on the ImageView and reports the displayed rectangle. A pinch keeps the zoom between
 * minScale and four times it; zoomTo sets the scale it is given.
 */
package com.obtato.pop.ui.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that can be zoomed with two fingers and moved with one, kept covering a boundary
 * rectangle (the crop frame). The image is first fitted to the view (the base matrix); the user's
 * zoom and pan are a second matrix applied after it.
 */
public class PhotoView extends ImageView {
    /**
     * Upper zoom limit as a multiple of minScale: with minScale 1.5 a pinch stops at 6.
     */
    private static final float MAX_SCALE_FACTOR = 4f;

    /**
     * Rebuilt by updateBaseMatrix, or copied in by setupImageMatrix.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Gestures, zoomTo and the boundary shift in applyMatrix all post onto this matrix.
     */
    private final Matrix supplMatrix = new Matrix();
    /**
     * Base followed by supplementary, rebuilt by each applyMatrix and handed to setImageMatrix.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Reused by getDisplayRect, so a returned rectangle changes on the next call; applyMatrix
     * gives the listener a copy.
     */
    private final RectF displayRect = new RectF();
    /** Offsets of the boundary from the view's left, top, right and bottom edges. */
    private float boundLeft, boundTop, boundRight, boundBottom;
    /**
     * Lowest zoom a pinch may reach, and the unit the maximum is a multiple of.
     */
    private float minScale = 1f;
    private PhotoViewAttacher.OnMatrixChangedListener matrixChangeListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // With the matrix scale type the ImageView draws through setImageMatrix; other scale types
        // would not use drawMatrix.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is clamped so the zoom stays between minScale and four times it: at
                // zoom 3.5 with minScale 1, a factor of 1.5 would give 5.25, so it becomes 4 /
                // 3.5, about 1.14.
                float factor = detector.getScaleFactor();
                float target = getScale() * factor;
                if (target < minScale) {
                    factor = minScale / getScale();
                } else if (target > minScale * MAX_SCALE_FACTOR) {
                    factor = minScale * MAX_SCALE_FACTOR / getScale();
                }
                // Scaling about the focus point keeps the spot between the fingers in place.
                supplMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The scroll distances are the finger's last move reversed, so they are negated to
                // move the image with the finger.
                supplMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener) {
        matrixChangeListener = listener;
    }

    /** The image's zoom on top of its fitted size. */
    public float getScale() {
        float[] values = new float[9];
        // The zoom is the length of the matrix's first column, so a zoom of 2 gives sqrt(4 + 0) =
        // 2.
        supplMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    public void setMinScale(float scale) {
        minScale = scale;
    }

    public void zoomTo(float scale, float focalX, float focalY) {
        // The factor is relative to the current zoom, e.g. going from 2 to 3 posts 1.5.
        float factor = scale / getScale();
        supplMatrix.postScale(factor, factor, focalX, focalY);
        applyMatrix();
    }

    public Matrix getBaseMatrix() {
        // Both getters return copies, so the view's matrices change only through setupImageMatrix.
        return new Matrix(baseMatrix);
    }

    public Matrix getSupplMatrix() {
        return new Matrix(supplMatrix);
    }

    public RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            displayRect.setEmpty();
        } else {
            // The image's intrinsic size mapped through the draw matrix gives where it sits in
            // view coordinates.
            displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(displayRect);
        }
        return displayRect;
    }

    /**
     * Sets both matrices; with reset the base is fitted again to the current image.
     */
    public void setupImageMatrix(Matrix base, Matrix suppl, boolean reset) {
        baseMatrix.set(base);
        supplMatrix.set(suppl);
        // With reset the base passed in is replaced by a fresh fit, so only the supplementary
        // matrix given is kept.
        if (reset) {
            updateBaseMatrix();
        }
        applyMatrix();
    }

    /**
     * Moves the boundary the image must cover in from the view's edges: left and top inward by the
     * given amounts, right and bottom by the (negative) amounts given.
     */
    public void offsetPhotoBoundary(float left, float top, float right, float bottom) {
        // Kept as offsets so the boundary follows the view's size; applyMatrix turns them into a
        // rectangle each time.
        boundLeft = left;
        boundTop = top;
        boundRight = right;
        boundBottom = bottom;
        // Applied at once so the image is shifted to cover the new boundary.
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Null while the ImageView constructor runs.
        if (baseMatrix != null) {
            // A new image gets a new fit, while the supplementary zoom and pan stay as they were.
            updateBaseMatrix();
            applyMatrix();
        }

    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // Refits only when the frame really changed; before the first layout the size is 0 and the
        // base stays the identity.
        if (changed) {
            updateBaseMatrix();
            applyMatrix();
        }
        return changed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image the touch is not consumed.
        if (getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        // One-finger scrolling is held back while a pinch runs, so the two never move the image at
        // once.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /** Fits the image inside the view, centred. */
    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        baseMatrix.reset();
        // Leaves the base as the identity while there is nothing to fit or no size yet, e.g. a
        // drawable whose intrinsic size is -1.
        if (d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // CENTER scales by the smaller ratio and centres, so a 2000×1000 image in a 1000×1000 view
        // becomes 1000×500, moved down by 250.
        baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
    }

    /** Keeps the image over the boundary, then shows it and reports where it is. */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies the supplementary matrix after the base, so zoom and pan work in view
        // pixels.
        drawMatrix.postConcat(supplMatrix);
        RectF rect = getDisplayRect();
        if (getDrawable() != null && getWidth() > 0) {
            // Right and bottom offsets are added to the view size: in a 1000-wide view with
            // boundRight -100, the right edge is at 900.
            RectF bound = new RectF(boundLeft, boundTop, getWidth() + boundRight, getHeight() + boundBottom);
            float dx = 0, dy = 0;
            // An image no wider than the boundary is centred on it; a wider one moves only to
            // close a gap, e.g. boundary 100..900 and image 150..1150 give dx = -50 and 100..1100.
            if (rect.width() <= bound.width()) {
                dx = bound.centerX() - rect.centerX();
            } else if (rect.left > bound.left) {
                dx = bound.left - rect.left;
            } else if (rect.right < bound.right) {
                dx = bound.right - rect.right;
            }
            if (rect.height() <= bound.height()) {
                dy = bound.centerY() - rect.centerY();
            } else if (rect.top > bound.top) {
                dy = bound.top - rect.top;
            } else if (rect.bottom < bound.bottom) {
                dy = bound.bottom - rect.bottom;
            }
            if (dx != 0 || dy != 0) {
                // Posted onto the supplementary matrix so the shift lasts, then the draw matrix
                // and rectangle are rebuilt to show it.
                supplMatrix.postTranslate(dx, dy);
                drawMatrix.set(baseMatrix);
                drawMatrix.postConcat(supplMatrix);
                rect = getDisplayRect();
            }
        }
        setImageMatrix(drawMatrix);
        if (matrixChangeListener != null && getDrawable() != null) {
            // Sent after the boundary shift, so the listener sees the final placement.
            matrixChangeListener.onMatrixChanged(new RectF(rect));
        }
    }
}
