/*
 * Wrapper that holds a single stroke style data object.
 */
package com.dorvoto.canvas.plexi.model;

public class StrokeStyle {
    public StrokeStyleData strokeStyle;
}
