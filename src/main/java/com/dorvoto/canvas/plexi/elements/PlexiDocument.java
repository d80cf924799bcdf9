/*
 * Acts as the root container, backed by the canvas model, and supplies the artboard's size and
 * background color, with defaults when they are missing. Instead of passing bounds and repaint
 * events to a parent, it hands them to the registered DocumentListener.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.elements.DocumentListener;
import com.dorvoto.canvas.plexi.model.Canvas;

public class PlexiDocument extends PlexiCanvasElement.PlexiContainer implements CanvasDocument {
    private Canvas canvas;
    private DocumentListener documentListener;

    public PlexiDocument(Context context, Canvas canvas) {
        super(context, canvas);
        this.canvas = canvas;
    }

    private float[] getFillColor() {
        float[] fillColor = canvas.artboard == null ? null : canvas.artboard.fillColor;
        // Falls back to white in a fresh array, so the model is left unchanged.
        if (fillColor == null) { //as default set white color
            fillColor = new float[4];
            Util.setColor(fillColor, 0xFFFFFFFF);
        }
        return fillColor;
    }

    @Override
    void fireBoundsInvalidated(CanvasElement element) {
        // Without a listener the event is dropped.
        if (documentListener != null) {
            documentListener.onBoundsUpdated(element);
        }
    }

    @Override
    void fireRepaintRequest(CanvasElement element) {
        if (documentListener != null) {
            // The listener receives null rather than the triggering element.
            documentListener.onRepaintRequested(null);
        }
    }

    @Override
    public int getArgbFillColor() {
        return Util.rgbaArrayToArgbColor(getFillColor());
    }

    @Override
    public float height() {
        float[] size = canvas.artboard == null ? null : canvas.artboard.size;
        // size holds width then height; a missing artboard or size gives 1200 high and 800 wide.
        return size == null ? 1200F : size[1];
    }

    @Override
    public void setDocumentListener(DocumentListener documentListener) {
        this.documentListener = documentListener;
    }

    @Override
    public float width() {
        float[] size = canvas.artboard == null ? null : canvas.artboard.size;
        return size == null ? 800F : size[0];
    }
}
