/*
 * Builds, once per Context, the touch-distance thresholds and the shared Paint objects for canvas
 * controls, group outlines and the document page. Each threshold and stroke width is a dp value
 * times the display density, giving the same physical size on any screen. Getters return the same
 * Paint instances each time, so a change by one caller is seen by all.
 */
package com.dorvoto.canvas.util;

import android.content.Context;
import android.graphics.Paint;
import android.view.ViewConfiguration;

public final class CanvasConfig {

    private final ViewConfiguration viewConfig;

    private final float slopMoveElement;
    private final float slopMoveDocument;
    private final float slopTap;
    private final float slopActivateElement;
    private final float deviceDensity;

    private final Paint paintControlsDefault = new Paint();
    private final Paint paintControlsActive = new Paint();
    private final Paint paintOpenGroup = new Paint();
    private final Paint paintGroupChildren = new Paint();
    private final Paint paintDocumentPaper = new Paint();
    private final Paint paintDocumentBorder = new Paint();

    public CanvasConfig(final Context context) {
        viewConfig = ViewConfiguration.get(context);

        // Density is pixels per dp; at density 2.0 the slops below become 8, 16, 36 and 48 px.
        deviceDensity = context.getResources().getDisplayMetrics().density;
        slopMoveElement = 4f * deviceDensity;
        slopMoveDocument = 8f * deviceDensity;
        slopActivateElement = 18f * deviceDensity;
        slopTap = 24f * deviceDensity;

        paintControlsDefault.setStyle(Paint.Style.FILL);
        paintControlsDefault.setColor(0xFF1FB6FF);
        paintControlsDefault.setAntiAlias(true);
        paintControlsDefault.setStrokeWidth(2f * deviceDensity);

        // Copies fill style, anti-aliasing and stroke width from the default paint, then changes
        // only the color.
        paintControlsActive.set(paintControlsDefault);
        paintControlsActive.setColor(0xFF009EEB);

        paintOpenGroup.setStyle(Paint.Style.STROKE);
        paintOpenGroup.setColor(0xFF00FF00);
        paintOpenGroup.setAntiAlias(true);
        paintOpenGroup.setStrokeWidth(1.0f * deviceDensity);

        paintGroupChildren.setStyle(Paint.Style.STROKE);
        paintGroupChildren.setAlpha(127);
        paintGroupChildren.setColor(0xFF8B8BFF);
        paintGroupChildren.setAntiAlias(true);
        paintGroupChildren.setStrokeWidth(1.0f * deviceDensity);

        // Paper and border are drawn without anti-aliasing, so their edges are not blended.
        paintDocumentPaper.setStyle(Paint.Style.FILL);
        paintDocumentPaper.setAntiAlias(false);
        paintDocumentPaper.setColor(0xFFFFFFFF);

        paintDocumentBorder.setStyle(Paint.Style.STROKE);
        paintDocumentBorder.setAntiAlias(false);
        paintDocumentBorder.setStrokeWidth(1.0f * deviceDensity);
        paintDocumentBorder.setColor(0xFFE0E6ED);
    }

    public final Paint getChildOutlinePaint() {
        return paintGroupChildren;
    }

    public final Paint getDocumentBorderPaint() {
        return paintDocumentBorder;
    }

    public final Paint getDocumentPaint() {
        return paintDocumentPaper;
    }

    public final Paint getGroupOutlinePaint() {
        return paintOpenGroup;
    }

    public Paint getPaintControlsActive() {
        return paintControlsActive;
    }

    public Paint getPaintControlsDefault() {
        return paintControlsDefault;
    }

    /**
     * Slops from smallest to largest: move element 4 dp, move document 8 dp, activate element 18
     * dp, tap 24 dp.
     */
    public final float getSlopActivateElement() {
        return slopActivateElement;
    }

    public final float getSlopMoveDocument() {
        return slopMoveDocument;
    }

    public final float getSlopMoveElement() {
        return slopMoveElement;
    }

    public final float getTapSlop() {
        return slopTap;
    }
}
