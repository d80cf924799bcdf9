/*
 * Dims the whole view except a rounded rectangular hole and outlines that hole. setRect stores the
 * rectangle and rebuilds the hole path with corner radius 6. onDraw clips the path out, fills the
 * rest with the mask colour and strokes the rectangle on top.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.obtato.pop.AttrIds;

import in.obtato.pop.R;

public class MaskView extends View {
    private Path holePath;
    private RectF maskRect = new RectF();
    private int maskColor;
    private Paint linePaint;

    public MaskView(Context context) {
        this(context, null);
    }

    public MaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Path clipping in onDraw is drawn on a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.MaskView, defStyleAttr, 0);
        // The default mask is half-transparent dark grey.
        maskColor = a.getColor(0, Color.argb(0x80, 0x40, 0x40, 0x40));
        linePaint = new Paint();
        linePaint.setColor(a.getColor(1, context.getResources().getColor(R.drawable.image_mask_line)));
        linePaint.setStrokeWidth(3);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setAntiAlias(true);
        a.recycle();
        holePath = new Path();
    }

    /**
     * Nothing is invalidated here, so callers must trigger a redraw to show the new hole.
     */
    public void setRect(float left, float top, float right, float bottom) {
        maskRect.set(left, top, right, bottom);
        holePath.reset();
        holePath.addRoundRect(maskRect, 6, 6, Path.Direction.CCW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        // DIFFERENCE removes the hole from the clip so the fill leaves it clear; until setRect
        // runs the path is empty and the whole view is dimmed.
        canvas.clipPath(holePath, Region.Op.DIFFERENCE);
        canvas.drawColor(maskColor);
        canvas.restore();
        // The outline is drawn after restore, so the hole clip does not cut it.
        canvas.drawRoundRect(maskRect, 6, 6, linePaint);
    }
}
