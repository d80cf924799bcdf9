/*
 * Image node with source, radius and size; crossOrigin starts as "anonymous".
 */
package com.dorvoto.canvas.plexi.model;

public class Raster extends CanvasNodeBase {

    public String source;
    public String crossOrigin = "anonymous";
    public float[] radius;
    public float[] size;
}
