/*
 * Keeps recent colors in SharedPreferences under keys color_0 upward, newest first, with resource
 * colors as defaults for slots never written.
 */
package com.dorvoto.canvas.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;

import com.dorvoto.canvas.R;

public class ColorHistory {

    private static final int[] DEFEAULT_COLORS_IDS = {
            R.color.marvel_grey,
            R.color.marvel_blue,
            R.color.marvel_purple,
            R.color.marvel_pink,
            R.color.marvel_orange,
            R.color.marvel_green,
            R.color.marvel_yellow,
            R.color.marvel_navyblue,
            R.color.marvel_white
    };

    /**
     * One slot per default color, nine in all.
     */
    public static final int HISTORY_SIZE = DEFEAULT_COLORS_IDS.length;

    public static int[] getHistory(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("color-history", 0);
        final int[] colors = new int[HISTORY_SIZE];
        for (int i=0; i<colors.length; i++) {
            int defaultId = DEFEAULT_COLORS_IDS[i];
            int defaultColor = ContextCompat.getColor(context, defaultId);
            colors[i] = prefs.getInt("color_" + i, defaultColor);
        }
        return colors;
    }

    public static void pushColor(Context context, final int color) {
        // A color already present returns early and keeps its place, not moving to the front.
        int[] history = getHistory(context);

        // Do not duplicate colors
        for (int c : history) if (c == color) return;

        // Shift to the right
        for (int i=history.length - 1; i>0; i--) {
            // Drops the oldest color: pushing X onto [A..I] gives [X, A..H].
            history[i] = history[i - 1];
        }

        history[0] = color;

        final SharedPreferences.Editor prefs =
                context.getSharedPreferences("color-history", 0).edit();

        for (int i=0; i<history.length; i++) {
            prefs.putInt("color_" + i, history[i]);
        }
        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // getHistory sees the new list.
        prefs.apply();
    }

}
