/*
 * Styled path node: segments as nested float arrays, plus a closed flag.
 */
package com.dorvoto.canvas.plexi.model;

public class Path extends CanvasNodeBase {
    public boolean closed;
    public float[][] segments;
}
