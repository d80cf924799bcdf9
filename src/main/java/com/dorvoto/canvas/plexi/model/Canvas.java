/*
 * Root document node holding an id, title, artboard and top-level child nodes. Every style and
 * props getter returns null, so code reading styles must allow for a root without any.
 */
package com.dorvoto.canvas.plexi.model;

public class Canvas extends CanvasNode {
    public String id;
    public String title;
    public ArtBoard artboard;
    public CanvasNode[] children;

    @Override
    public FillStyleData getFillStyleData() {
        return null;
    }

    @Override
    public StrokeStyleData getStrokeStyleData() {
        return null;
    }

    @Override
    public ShadowStyleData getShadowStyleData() {
        return null;
    }

    @Override
    public ItemPropsData getItemPropsData() {
        return null;
    }
}
