/*
 * Declares a text element whose content, font size, line height, TTF font, alignment and text
 * color can be read and set, apart from the inherited stroke and fill colors.
 */
package com.dorvoto.canvas.elements;

import android.graphics.Paint;

import com.dorvoto.canvas.font.TtfFont;

/**
 * Text element
 */
public interface CanvasText extends CanvasElement {

    String getText();

    void setText(String s);

    float getFontSize();

    void setFontSize(float fontSize);

    float getLineHeight();

    void setLineHeight(float lineHeight);

    TtfFont getTtfFont();

    void setTtfFont(TtfFont ttfFont);

    Paint.Align getTextAlign();

    void setTextAlign(Paint.Align a);

    int getArgbTextColor();

    void setArgbTextColor(int argbTextColor);

}
