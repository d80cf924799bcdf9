package com.dorvoto.canvas.plexi.model;

/**
 * Common base of document nodes; the class name tells the subtypes apart. A node of an unknown
 * class name is read as a plain CanvasNode, which has no style or props.
 */
public class CanvasNode {
    public String className;

    public FillStyleData getFillStyleData() {
        return null;
    }

    public StrokeStyleData getStrokeStyleData() {
        return null;
    }

    public ShadowStyleData getShadowStyleData() {
        return null;
    }

    public ItemPropsData getItemPropsData() {
        return null;
    }
}
