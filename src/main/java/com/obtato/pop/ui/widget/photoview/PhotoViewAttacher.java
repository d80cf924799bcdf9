package com.obtato.pop.ui.widget.photoview;

import android.graphics.RectF;

/**
 * The listener type a PhotoView reports its displayed rectangle to.
 */
public final class PhotoViewAttacher {

    public interface OnMatrixChangedListener {
        /** The rectangle the image now covers, in view coordinates. */
        void onMatrixChanged(RectF rect);
    }

    private PhotoViewAttacher() {
    }
}
