/*
 * Turns stored segment arrays into an Android Path and recomputes its bounds. Subclasses call
 * initPathData to clear it, addPathData once per contour, then commitPathData; each draw copies
 * the result and applies the current draw matrix.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.dorvoto.canvas.elements.CanvasPath;
import com.dorvoto.canvas.plexi.model.CanvasNode;
import com.dorvoto.canvas.util.Bounds;

public abstract class PlexiPath extends PlexiBasePath implements CanvasPath {

    /**
     * Holds the untransformed outline; it is never drawn directly, only copied in updateDrawnPath.
     */
    private Path realPathOriginal;
    private Bounds realPathBounds;

    public PlexiPath(Context context, CanvasNode node) {
        super(context, node, false);
        realPathOriginal = new Path();
        realPathBounds = new Bounds();
    }

    // segment layout: x, y, [handleIn x, y], [handleOut x, y]; handles are relative to the point
    private static void lineOrCurveTo(Path path, float[] p1, float[] p2) {

        // Example: p1 {0,0,0,0,10,0} and p2 {20,0,-5,5} give controls (10,0) and (15,5), so a
        // cubic is drawn; a handle of exactly (0,0) counts the same as an absent one.
        float p1x = p1[0], p1y = p1[1];
        float p2x = p2[0], p2y = p2[1];

        float c1x, c1y, c2x, c2y;

        c2x = p2.length >= 4 ? p2x + p2[2] : p2x;
        c2y = p2.length >= 4 ? p2y + p2[3] : p2y;
        c1x = p1.length >= 6 ? p1x + p1[4] : p1x;
        c1y = p1.length >= 6 ? p1y + p1[5] : p1y;

        // When both controls coincide with their anchors the curve would be straight, so a plain
        // line is used.
        if (c2x == p2x && c2y == p2y && c1x == p1x && c1y == p1y) {
            path.lineTo(p2x, p2y);
        } else {
            path.cubicTo(c1x, c1y, c2x, c2y, p2x, p2y);
        }

    }

    /**
     * Segments are joined pairwise from the moveTo at the first point; an empty array appends an
     * empty contour. The transform is applied while appending, so every contour of a compound path
     * can carry its own matrix.
     */
    protected void addPathData(float[][] segments, boolean isClosed, Matrix transform) {

        Path newPath = new Path();
        for (int i = 0; i < segments.length; i++) {
            if (i == 0) {
                newPath.moveTo(segments[0][0], segments[0][1]);
            } else {
                lineOrCurveTo(newPath, segments[i - 1], segments[i]);
            }
        }
        // The closing edge goes through lineOrCurveTo first so it can curve using the last point's
        // outgoing and the first point's incoming handles; close() alone would draw only a
        // straight edge.
        if (isClosed && segments.length > 1) {
            lineOrCurveTo(newPath, segments[segments.length - 1], segments[0]);
            newPath.close();
        }
        realPathOriginal.addPath(newPath, transform);
    }

    protected void commitPathData() {
        RectF bounds = new RectF();
        // Android reports the bounds of the control points, so with curves they can be larger than
        // the visible outline.
        realPathOriginal.computeBounds(bounds, true);
        realPathBounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        // Marks the drawn path stale so the next draw rebuilds it from the new outline.
        invalidateDrawPath();
    }

    protected void initPathData() {
        realPathOriginal.rewind();
    }

    @Override
    protected void updateDrawnPath(boolean updateBounds, Path path) {
        path.set(realPathOriginal);
        path.transform(getDrawMatrix());
    }

}
