/*
 * Base for drawable nodes that carry fill, shadow, stroke and item props. Each instance starts
 * with its own newly created style objects, so the getters return non-null values unless a public
 * field is later set to null.
 */
package com.dorvoto.canvas.plexi.model;

public abstract class CanvasNodeBase extends CanvasNode {

    public FillStyleData fillStyle = new FillStyleData();
    public ShadowStyleData shadowStyle = new ShadowStyleData();
    public StrokeStyleData strokeStyle = new StrokeStyleData();
    public ItemPropsData itemProps = new ItemPropsData();

    @Override
    public FillStyleData getFillStyleData() {
        return fillStyle;
    }

    @Override
    public StrokeStyleData getStrokeStyleData() {
        return strokeStyle;
    }

    @Override
    public ShadowStyleData getShadowStyleData() {
        return shadowStyle;
    }

    @Override
    public ItemPropsData getItemPropsData() {
        return itemProps;
    }
}
