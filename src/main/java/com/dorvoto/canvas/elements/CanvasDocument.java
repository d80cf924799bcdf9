/*
 * Declares the root element, exposing its width, height and a listener for repaint and bounds
 * events.
 */
package com.dorvoto.canvas.elements;

public interface CanvasDocument extends CanvasElement {

    float width();

    float height();

    void setDocumentListener(DocumentListener documentListener);
}
