/*
 * Declares a bordered image element, loaded from a data URI or from a path with given size.
 */
package com.dorvoto.canvas.elements;

/**
 * Raster image
 */
public interface CanvasRaster extends CanvasBorderElement {

    void setSource(String base64DataUri);

    void setSource(String path, int w, int h);
}
