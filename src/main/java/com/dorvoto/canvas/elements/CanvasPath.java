/*
 * Declares a path element whose stroke width, cap and join can be set, plus a query whether it can
 * be filled.
 */
package com.dorvoto.canvas.elements;

import android.graphics.Paint;

public interface CanvasPath extends CanvasElement {

    @Override
    float getStrokeWidth();

    @Override
    void setStrokeWidth(float strokeWidth);

    void setStrokeCap(Paint.Cap cap);

    void setStrokeJoin(Paint.Join join);

    boolean isFillable();
}
