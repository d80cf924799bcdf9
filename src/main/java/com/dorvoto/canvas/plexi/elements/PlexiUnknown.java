/*
 * Wraps any CanvasNode as a container, adding nothing to the base container's behavior.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;

import com.dorvoto.canvas.plexi.model.CanvasNode;

public class PlexiUnknown extends PlexiCanvasElement.PlexiContainer {

    public PlexiUnknown(Context context, CanvasNode canvasNode) {
        super(context, canvasNode);
    }
}
