/*
 * Holds three distinct int constants for the copy modes none, select and paste.
 */
package com.obtato.pop.ui.widget;

public class CopyModes {
    public static final int COPY_MODE_NONE = 0;
    public static final int COPY_MODE_SELECT = 1;
    public static final int COPY_MODE_PASTE = 2;
}
