/*
 * Shadow colour and offset as float arrays, plus a blur amount.
 */
package com.dorvoto.canvas.plexi.model;

public class ShadowStyleData {
    public float[] shadowColor;
    public float[] shadowOffset;
    public float shadowBlur;
}
