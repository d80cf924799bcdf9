package com.dorvoto.canvas.elements;

/**
 * Vector Rectangle or Ellipse
 */
public interface CanvasShape extends CanvasBorderElement {

    /**
     * Tells whether this shape is a rectangle or an ellipse.
     */
    String getShapeType();
}
