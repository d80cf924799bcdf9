/*
 * Fill colour as four RGBA floats, plus a fill rule name.
 */
package com.dorvoto.canvas.plexi.model;

public class FillStyleData {
    public float[] fillColor;
    public String fillRule;
}
