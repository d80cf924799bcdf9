package com.dorvoto.canvas.plexi.model;

/**
 * Placement of an item: the six affine matrix values (a, b, c, d, tx, ty), its opacity from 0 to 1
 * and its data object.
 */
public class ItemPropsData {
    public float[] matrix;
    public float opacity;
    public DataObject data;
}
