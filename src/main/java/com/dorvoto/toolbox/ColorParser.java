package com.dorvoto.toolbox;

import android.graphics.Color;

/**
 * Colours as {r, g, b, a} arrays, parsed from the server's hex strings ("#rgb", "#rrggbb",
 * "#rrggbbaa", with or without '#').
 */
public class ColorParser {

    /**
     * Returns {r, g, b, a}, or null when the string is not a colour.
     */
    public static int[] getRGB(String hex) {
        if (hex == null) return null;
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() == 3) {
            s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        }
        if (s.length() != 6 && s.length() != 8) return null;
        try {
            int r = Integer.parseInt(s.substring(0, 2), 16);
            int g = Integer.parseInt(s.substring(2, 4), 16);
            int b = Integer.parseInt(s.substring(4, 6), 16);
            int a = s.length() == 8 ? Integer.parseInt(s.substring(6, 8), 16) : 255;
            return new int[] {r, g, b, a};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The colour int of {r, g, b, a}.
     */
    public static int toARGBHex(int[] rgba) {
        return Color.argb(rgba[3], rgba[0], rgba[1], rgba[2]);
    }
}
