package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.dorvoto.canvas.plexi.model.CanvasNode;
import com.dorvoto.canvas.util.Pool;
import com.dorvoto.canvas.util.pathbounds.PathBounds;

/**
 * Leaf element drawn from a single cached path; bounds are recomputed in full only when the draw
 * matrix changes by more than a translation or the stroke width changes.
 */
public abstract class PlexiBasePath extends PlexiCanvasElement.PlexiLeaf {
    private boolean requiresPathUpdateOnTransform;
    /**
     * Starts true so the first updateBounds always runs the full bounds calculation.
     */
    private boolean forceUpdateBounds = true;

    private Path drawPath = new Path();
    private Matrix lastPathUpdateDrawMatrix = new Matrix();

    private Paint layerPaint = new Paint();
    private PathBounds pathBounds;

    public PlexiBasePath(Context context, CanvasNode node, boolean requiresPathUpdateOnTransform) {
        super(context, node);
        this.requiresPathUpdateOnTransform = requiresPathUpdateOnTransform;
    }

    /**
     * Is equal approximation with epsilon
     *
     * @param value1 first value
     * @param value2 second value
     * @return is 'similar enough' to other value
     */
    private static boolean approxEqual(double value1, double value2) {
        // Absolute tolerance of 1e-9 on mapped distances; float rounding above that counts as a
        // real change.
        return Math.abs(value1 - value2) < 1e-9;
    }

    /**
     * Recalculates path and persists it
     */
    protected void invalidateDrawPath() {
        invalidateDrawPath(true);
    }

    /**
     * Recalculates path and persists it
     *
     * @param applyScaling should apply our transfrom to path (depends if we can handle transforms by just setting Matrix)
     */
    protected void invalidateDrawPath(boolean applyScaling) {
        updateDrawnPath(applyScaling, drawPath);
    }

    /**
     * Generates graphical path and applies specified transform
     */
    protected abstract void updateDrawnPath(boolean applyScaling, Path result);

    /*
     * Leafs usually all fillable
     */
    public boolean isFillable() {
        return true;
    }

    /*
     * Detect if previous coordinates can be reused (translation happened). Diagonal lengths and the mapped unit vectors must both match.
     */
    public boolean isTranslation(Matrix prevMatrix, Matrix currentMatrix) {
        // Maps the unit points (0,0) and (1,1) through both matrices and compares the lengths of
        // the mapped diagonal; equal lengths are then checked against the mapped unit vectors.
        float[] points = new float[]{0f, 0f, 1f, 1f};
        float[] mappedPointsPrev = new float[4];
        float[] mappedPointsNow = new float[4];

        prevMatrix.mapPoints(mappedPointsPrev, points);
        double diagDistPrev = Math.hypot(mappedPointsPrev[0] - mappedPointsPrev[2], mappedPointsPrev[1] - mappedPointsPrev[3]);
        currentMatrix.mapPoints(mappedPointsNow, points);
        double diagDistNow = Math.hypot(mappedPointsNow[0] - mappedPointsNow[2], mappedPointsNow[1] - mappedPointsNow[3]);

        if (approxEqual(diagDistPrev, diagDistNow)) {
            points = new float[]{1f, 0f, 0f, 1f};
            // The second pass maps the unit vectors, so a rotation or reflection is not taken for
            // a translation.
            prevMatrix.mapVectors(mappedPointsPrev, points);
            currentMatrix.mapVectors(mappedPointsNow, points);

            return approxEqual(mappedPointsPrev[0], mappedPointsNow[0])
                    && approxEqual(mappedPointsPrev[1], mappedPointsNow[1])
                    && approxEqual(mappedPointsPrev[2], mappedPointsNow[2])
                    && approxEqual(mappedPointsPrev[3], mappedPointsNow[3]);
        }

        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint fillPaint = getFillPaint();
        Paint strokePaint = getStrokePaint();

        // Opacity below 255 draws fill and stroke into one alpha layer, so the overlap of fill and
        // stroke is not blended twice.
        if (getOpacity() < 255) {
            layerPaint.setAlpha(getOpacity());
            // The layer is clipped to the stroked rect, so the stroke must already be counted in
            // ooMinRectStroked or its edge is cut off.
            canvas.saveLayer(ooMinRectStroked.left(), ooMinRectStroked.top(),
                    ooMinRectStroked.right(), ooMinRectStroked.bottom(), layerPaint,
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
        }

        onDrawFill(fillPaint, drawPath, canvas);
        onDrawStroke(strokePaint, drawPath, canvas);
        // Restore only when saveLayer ran above; the two checks must stay the same or the canvas
        // save stack gets out of balance.
        if (getOpacity() < 255) {
            canvas.restore();
        }
    }

    protected void onDrawFill(Paint fillPaint, Path path, Canvas canvas) {
        canvas.drawPath(path, fillPaint);
    }

    protected void onDrawStroke(Paint strokePaint, Path path, Canvas canvas) {
        // A stroke width of zero or less draws no stroke, unlike Paint, where a width of 0 means a
        // hairline.
        if (getStrokeWidth() > 0) {
            canvas.drawPath(path, strokePaint);
        }
    }

    public void setPathBoundsCalculator(PathBounds pathBounds) {
        this.pathBounds = pathBounds;
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        // Marks the old stroked area dirty before the width changes, so the old, wider outline is
        // repainted.
        setDirty();
        // A new stroke width changes the bounds even under a pure translation, so the cached
        // bounds must not be reused.
        this.forceUpdateBounds = true;
        super.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void updateBounds() {
        // Needs pathBounds set through setPathBoundsCalculator before the first bounds update, or
        // the full calculation fails.
        boolean isTranslation = isTranslation(
                lastPathUpdateDrawMatrix,
                getDrawMatrix());

        if (forceUpdateBounds || !isTranslation) {
            this.forceUpdateBounds = false;
            this.pathBounds.calculateBounds(
                    getStrokePaint(), getDrawMatrix(), ooMinBounds,
                    ooMinRectDefault, ooMinRectStroked);
        } else { //reuse previous calculations to preserve CPU resources

            // The translated bounds equal the old bounds mapped by inverse(last matrix) then the
            // current matrix, removing the old transform and applying the new one. Example: old
            // translate (10,0), new (15,0) moves the bounds by (5,0).
            Matrix invertedLastPathUpdateDrawMatrix = Pool.invert(lastPathUpdateDrawMatrix);

            //invert matrix because we want to reverse already transformed path
            invertedLastPathUpdateDrawMatrix.postConcat(getDrawMatrix());

            ooMinBounds.mapPoints(invertedLastPathUpdateDrawMatrix);
            ooMinRectStroked.mapPoints(invertedLastPathUpdateDrawMatrix);
            ooMinRectDefault.mapPoints(invertedLastPathUpdateDrawMatrix);

            Pool.recycle(invertedLastPathUpdateDrawMatrix);
        }
        // After a pure translation the path is rebuilt without applying scaling.
        invalidateDrawPath(!isTranslation);
        // Stored last, so the next call compares against the matrix the path and bounds were just
        // built for.
        lastPathUpdateDrawMatrix.set(getDrawMatrix());
    }


}
