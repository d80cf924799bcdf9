/*
 * Text style fields; Util.convertTextPaint reads color, fontSize, letterSpacing and align, while
 * Util.setArgbTextColor writes color and makes sure fillStyle exists.
 */
package com.dorvoto.canvas.plexi.model;

public class TextStyleData {
    public String fontFamily;
    public float letterSpacing;
    public String letterSpacingUnit;
    public float lineHeight;
    public String lineHeightUnit;
    public float fontSize;
    public String fontSizeUnit;
    public float fontWeight;
    public String align;
    public boolean underline;
    public boolean italic;
    public boolean strikethrough;
    public float[] color;

    public FillStyleData fillStyle;
}
