package com.dorvoto.canvas.elements;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dorvoto.canvas.util.Bounds;

/**
 * Base interface for any object type displayed on the Canvas
 */
public interface CanvasElement {

    /** Mark element dirty (should be redrawn on next render call) */
    void setDirty();

    /** Mark element clean (should not be drawn again) */
    void setClean();

    /** Mark element with child dirty and repaint it */
    void repaint();

    /**
     * Names beginning "Oo" are used as they stand; no implementation is shown to define them.
     */
    Bounds getOoMinimalBounds();

    Bounds getOoMinimalRectDefault();

    Bounds getOoMinimalRectStroked();

    /** Called on each render cycle */
    void onIdle();

    /**
     * Handler for rendering on Canvas
     *
     * @param canvas Canvas object to draw in
     */
    void onDraw(Canvas canvas);

    /* Style handling: */

    /** Gets the stroke width of the given shape*/
    float getStrokeWidth();

    /**
     * Stroke width in the same units as the element's coordinates.
     */
    void setStrokeWidth(float width);

    /** Gets the opacity of the given element */
    int getOpacity();

    /**
     * Opacity is an int, unlike the float sizes elsewhere in this interface.
     */
    void setOpacity(int a);

    /** Gets the ARGB stroke color of the given shape */
    int getArgbStrokeColor();

    /**
     * Colors are packed ARGB ints, with alpha in the top byte.
     */
    void setArgbStrokeColor(int color);

    /** Gets the ARGB fill color of the given shape */
    int getArgbFillColor();

    void setArgbFillColor(int color);

    /* Matrix handling: */

    /** Gets the matrix for the given shape, used for making transformations */
    Matrix getMatrix();

    /**
     * Replaces the transform returned by getMatrix(), which is kept apart from getDrawMatrix().
     */
    void setMatrix(Matrix matrix);

    /** Gets the matrix for the given shape, used for drawing */
    Matrix getDrawMatrix();

    /**
     * Asks child elements to invalidate themselves, e.g. after this element's matrix changes.
     */
    void invalidateChildren();

    /** Gets the dirty rect of the shape */
    RectF getDirtyRect();

    /** Returns true if can have child elements */
    boolean isContainer();

    /** Returns the number of child elements */
    int getChildCount();

    /** Gets the child element */
    CanvasElement getChild(int id);

    /** Adds a child to this element */
    void addChild(CanvasElement child);

    /** Removes a child from this element */
    void removeChild(CanvasElement child);

    /** Gets the parent element */
    CanvasElement getParent();

    /**
     * Takes one child out of its group; the reverse of groupChildren.
     */
    void ungroupChild(CanvasElement child);

    /**
     * Gathers the given elements into a new group under this element.
     */
    void groupChildren(CanvasElement... elements);

    /**
     * Changes the order of element in the layer list
     *
     * @param child Layer to be reordered
     * @param up On which direction the movement should go
     */
    boolean moveOrder(CanvasElement child, boolean up);
}
