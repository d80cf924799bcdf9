/*
 * Artboard position, size and fill colour, each stored as a float array.
 */
package com.dorvoto.canvas.plexi.model;

public class ArtBoard {
    public float[] point;
    public float[] size;
    public float[] fillColor;
}
