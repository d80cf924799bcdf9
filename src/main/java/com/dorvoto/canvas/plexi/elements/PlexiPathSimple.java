/*
 * Builds the outline from a single Path node, with no transform baked in at this stage.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Matrix;

import com.dorvoto.canvas.plexi.model.Path;
import com.dorvoto.canvas.util.pathbounds.PathBounds;

@SuppressWarnings("FieldCanBeLocal")
public class PlexiPathSimple extends PlexiPath {

    private Path path;

    public PlexiPathSimple(Context context, Path path) {

        super(context, path);

        this.path = path;

        initPathData();
        // An identity matrix is passed, so the path's own item matrix is not applied here.
        addPathData(path.segments, path.closed, new Matrix());
        commitPathData();

        PathBounds bounds = new PathBounds(false, path);
        setPathBoundsCalculator(bounds);

    }

}
