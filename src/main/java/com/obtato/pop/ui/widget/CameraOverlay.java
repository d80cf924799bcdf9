/*
 * Draws a white rounded-rectangle outline that marks a capture frame over the camera view. The
 * frame keeps the aspect ratio given to the constructor, is scaled to fit the view, shrunk to 76
 * percent, centered, and raised by the offset, and getFrameRect returns the resulting rectangle.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class CameraOverlay extends View {
    private static final float SHRINK_FACTOR = 0.76f;
    private static final int FRAME_COLOR = 0xFFFFFFFF;
    private RectF frameRect;
    private Paint framePaint;
    private int frameWidth;
    private int frameHeight;

    /**
     * Read only in onSizeChanged, so a value set later applies at the next size change.
     */
    private int mOffset = 0;

    public CameraOverlay(Context context) {
        this(context, 0, 0);
    }

    public CameraOverlay(Context context, int width, int height) {
        super(context);
        frameWidth = width;
        frameHeight = height;
        framePaint = new Paint();
        framePaint.setColor(FRAME_COLOR);
        framePaint.setStrokeWidth(3);
        framePaint.setStyle(Paint.Style.STROKE);
        frameRect = new RectF();
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float scaleW = (float) w / frameWidth;
        float scaleH = (float) h / frameHeight;
        float scale;
        if (scaleW < scaleH) scale = scaleW;
        else scale = scaleH;
        // A 600x800 frame in a 1080x1920 view gets scale 1.8 and becomes 821x1094, placed at left
        // 129 and top 413 minus the offset.
        int frameW = Math.round(frameWidth * scale * SHRINK_FACTOR);
        int frameH = Math.round(frameHeight * scale * SHRINK_FACTOR);
        frameRect.set((w - frameW) / 2, (h - frameH) / 2 - mOffset,
                (w + frameW) / 2, (h + frameH) / 2 - mOffset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(frameRect, 8, 8, framePaint);
    }

    public RectF getFrameRect() {
        return frameRect;
    }
}
