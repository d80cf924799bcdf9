/*
 * Builds one outline from all child paths of a CompoundPath, each placed by its own item matrix.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Matrix;

import com.dorvoto.canvas.elements.CanvasPath;
import com.dorvoto.canvas.plexi.model.CompoundPath;
import com.dorvoto.canvas.plexi.model.Path;
import com.dorvoto.canvas.util.Pool;
import com.dorvoto.canvas.util.pathbounds.PathBounds;

@SuppressWarnings("FieldCanBeLocal")
public class PlexiPathCompound extends PlexiPath implements CanvasPath {

    private CompoundPath compoundPath;

    public PlexiPathCompound(Context context, CompoundPath compoundPath) {

        super(context, compoundPath);

        this.compoundPath = compoundPath;

        initPathData();

        for (Path path : compoundPath.children) {
            // A pooled matrix is enough here because addPath applies the transform immediately, so
            // it can be recycled right after.
            Matrix matrix = Pool.matrix();
            // Every child needs non-null itemProps with a matrix; factory-made children get one
            // from setDefaults.
            addPathData(path.segments, path.closed, Util.convertMatrix(path.itemProps.matrix, matrix));
            Pool.recycle(matrix);
        }

        commitPathData();

        PathBounds bounds = new PathBounds(true, compoundPath.children);
        setPathBoundsCalculator(bounds);

    }

    /**
     * Finger-drawn strokes made by newCompoundPath report themselves as not fillable.
     */
    @Override
    public boolean isFillable() {
        return !compoundPath.itemProps.data.isAndroidFingerDraw;
    }

}
