/*
 * Package-private untyped type field plus a public finger-drawing flag.
 */
package com.dorvoto.canvas.plexi.model;

public class DataObject {
    Object type;

    public boolean isAndroidFingerDraw;
}
