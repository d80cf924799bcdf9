package com.dorvoto.canvas.plexi.model;

/**
 * Common base of document nodes; the class name tells the subtypes apart.
 */
public abstract class CanvasNode {
    public String className;

    public abstract FillStyleData getFillStyleData();

    public abstract StrokeStyleData getStrokeStyleData();

    public abstract ShadowStyleData getShadowStyleData();

    public abstract ItemPropsData getItemPropsData();
}
