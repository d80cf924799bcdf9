/*
 * Stroke settings read by Util.convertStroke; cap and join start as "round" and the miter limit as
 * 1, so a new instance draws round ends and corners.
 */
package com.dorvoto.canvas.plexi.model;

public class StrokeStyleData {
    public boolean strokeScaling;
    public float[] strokeColor;
    public float[] dashArray;
    public float dashOffset;
    public float strokeWidth;
    public String strokeJoin = "round";
    public String strokeCap = "round";
    public float miterLimit = 1.0f;
}
