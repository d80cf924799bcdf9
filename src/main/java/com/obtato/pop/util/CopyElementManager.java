/*
 * Holds one process-wide selection of element ids together with a copy mode, so separate screens
 * can share a pending copy through getInstance. Callers add and remove ids while selecting, switch
 * the mode with updateCopyMode, read the ids with getElements when pasting, and reset both with
 * clear.
 */
package com.obtato.pop.util;

import java.util.ArrayList;

public class CopyElementManager {

    /**
     * Values for updateCopyMode, which stores any int without checking it against these.
     */
    public interface CopyModes {
        int COPY_MODE_NONE = 0;
        int COPY_MODE_SELECT = 1;
        int COPY_MODE_PASTE = 2;
    }

    private static CopyElementManager mInstance = null;

    /**
     * Ordered list that allows duplicates; remove drops only the first matching id, and instance
     * methods take no lock.
     */
    private ArrayList<String> mSelectElements;

    private int mMode;

    private CopyElementManager() {
        mSelectElements = new ArrayList<String>();
        mMode = CopyModes.COPY_MODE_NONE;
    }

    /**
     * Creates the instance under the class lock the first time, and every later call returns that
     * same shared object.
     */
    public static CopyElementManager getInstance() {
        if (mInstance == null) {
            synchronized (CopyElementManager.class) {
                if (mInstance == null) {
                    mInstance = new CopyElementManager();
                }
            }
        }
        return mInstance;
    }

    public void clear() {
        mSelectElements.clear();
        mMode = CopyModes.COPY_MODE_NONE;
    }

    public int size() {
        return mSelectElements.size();
    }

    public void add(String elementId) {
        mSelectElements.add(elementId);
    }

    public void remove(String elementId) {
        mSelectElements.remove(elementId);
    }

    /**
     * Returns a new array, so later changes to the selection do not affect it.
     */
    public String[] getElements() {
        return mSelectElements.toArray(new String[mSelectElements.size()]);
    }

    public void updateCopyMode(int copyMode) {
        mMode = copyMode;
    }

    public boolean isSelectMode() {
        return (mMode == CopyModes.COPY_MODE_SELECT);
    }

    public boolean isPasteMode() {
        return (mMode == CopyModes.COPY_MODE_PASTE);
    }

    public int getCopyMode() {
        return mMode;
    }
}
