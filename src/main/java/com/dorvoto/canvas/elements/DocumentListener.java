/*
 * Receives repaint requests and bounds updates, each naming the element concerned.
 */
package com.dorvoto.canvas.elements;

public interface DocumentListener {

    void onRepaintRequested(CanvasElement element);

    void onBoundsUpdated(CanvasElement element);
}
