/*
 * Wrapper that holds a single fill style data object.
 */
package com.dorvoto.canvas.plexi.model;

public class FillStyle {
    public FillStyleData fillStyle;
}
