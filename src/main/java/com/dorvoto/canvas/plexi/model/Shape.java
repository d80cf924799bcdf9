/*
 * Styled shape node with a type name and size and radius arrays.
 */
package com.dorvoto.canvas.plexi.model;

public class Shape extends CanvasNodeBase {
    public String type;
    public float[] size;
    public float[] radius;
}
