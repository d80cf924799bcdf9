/*
 * Names each kind of canvas element by a lowercase string.
 */
package com.dorvoto.canvas.elements;

public enum Type {
    SHAPE("shape"),
    RASTER("raster"),
    TEXT("text"),
    PATH("path"),
    CANVAS("canvas"),
    COM_PATH("compoundpath"),
    GROUP("group"),
    UNKNOWN("");

    private String string;

    Type(String str) {
        this.string = str;
    }

    /**
     * Matches case-insensitively, so "Shape" or "SHAPE" yields SHAPE; a null or unmatched name
     * falls through to UNKNOWN.
     */
    public static Type find(String type) {
        for (Type t : Type.values()) {
            if (t.string.equalsIgnoreCase(type)) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
