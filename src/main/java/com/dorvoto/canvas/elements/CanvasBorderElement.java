/*
 * Declares an element with separate horizontal and vertical corner radii.
 */
package com.dorvoto.canvas.elements;

public interface CanvasBorderElement extends CanvasElement {

    float getBorderRadiusX();

    float getBorderRadiusY();

    void setBorderRadius(float borderRadiusX, float borderRadiusY);
}
