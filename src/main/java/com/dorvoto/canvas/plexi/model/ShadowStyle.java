/*
 * Wrapper that holds a single shadow style data object.
 */
package com.dorvoto.canvas.plexi.model;

public class ShadowStyle {
    public ShadowStyleData shadowStyle;
}
