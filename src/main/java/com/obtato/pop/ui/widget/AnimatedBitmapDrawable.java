/*
 * Wraps a BitmapDrawable and draws it in the middle of the canvas, applying the animation's
 * transformation at the current animation time once the animation has started. Alpha and colour
 * filter calls are passed to the wrapped drawable. Nothing here invalidates the drawable, so the
 * animation advances only when something else redraws it.
 */
package com.obtato.pop.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Draws a bitmap centred on the canvas and moved by an animation at the current animation time.
 */
class AnimatedBitmapDrawable extends Drawable {
    private final BitmapDrawable drawable;
    private final AnimationSet animation;
    private final Transformation transformation = new Transformation();

    AnimatedBitmapDrawable(BitmapDrawable drawable, AnimationSet animation) {
        this.drawable = drawable;
        this.animation = animation;
    }

    @Override
    public void draw(Canvas canvas) {
        int saved = canvas.save();
        // Centring uses the wrapped drawable's bounds, not this drawable's bounds, so the caller
        // must size the wrapped drawable. For example, a 400x300 canvas and 100x50 bounds give a
        // shift of (150, 125).
        canvas.translate((canvas.getWidth() - drawable.getBounds().width()) / 2f,
                (canvas.getHeight() - drawable.getBounds().height()) / 2f);
        // Before the animation starts, the bitmap is drawn centred and unmoved.
        if (animation.hasStarted()) {
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
            canvas.concat(transformation.getMatrix());
        }
        drawable.draw(canvas);
        // Restoring to the saved count undoes both the translation and the animation matrix, so
        // later drawing on the canvas is unaffected.
        canvas.restoreToCount(saved);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The result is reported as translucent whatever the bitmap holds, because the animation
        // may fade or move it.
        return PixelFormat.TRANSLUCENT;
    }
}
