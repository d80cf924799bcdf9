/*
 * Text view that does its own ellipsizing. It keeps the full text from outside text changes, and
 * on the first draw after a text or max-lines change it lays that text out with StaticLayout at
 * the current width and line spacing. It then cuts the text to the line limit and drops trailing
 * words until the text plus "..." fits. The shortened text is set with isSettingText raised, so
 * onTextChanged leaves fullText alone. Registered listeners hear when the ellipsized state flips.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {
    /**
     * Last reported ellipsized state, compared after each run so listeners hear only changes.
     */
    private boolean ellipsized;

    /**
     * Set by max-lines changes and outside text changes and cleared after each ellipsizeText run,
     * so the layout work happens once per change rather than on every draw.
     */
    private boolean needsEllipsize;
    /**
     * -1 means no line limit, in which case ellipsizeText just restores the full text.
     */
    private int maxLinesLimit;

    /**
     * Copies of the spacing passed to setLineSpacing, so the measuring layouts wrap lines the same
     * way the view does.
     */
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingAdd = 0.0f;

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The parent constructor may already have stored a limit through setMaxLines.
        if (maxLinesLimit == 0) {
            maxLinesLimit = -1;
        }
    }

    /**
     * The full text this view is meant to display.
     */
    private String fullText;

    /**
     * Whether or not we're programmatically setting the text. We use this to
     * distinguish between a user-initiated text change and a programmatic one.
     */
    private boolean isSettingText;

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize settings are not respected
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        // Recorded here because getMaxLines is overridden to return this field.
        maxLinesLimit = maxlines;
        needsEllipsize = true;
    }

    @Override
    public int getMaxLines() {
        return maxLinesLimit;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        lineSpacingAdd = add;
        lineSpacingMultiplier = mult;

        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before,
                                 int after) {
        super.onTextChanged(text, start, before, after);
        if (!isSettingText) {
            // Only outside text becomes the full text; the shortened copy from ellipsizeText is
            // filtered out by isSettingText.
            fullText = text.toString();
            needsEllipsize = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsEllipsize) {
            // Goes through super because this class's setEllipsize ignores calls. Clearing it
            // stops the framework from shortening the already cut text again.
            super.setEllipsize(null);
            ellipsizeText();
        }
        super.onDraw(canvas);
    }

    private void ellipsizeText() {
        final int maxLines = getMaxLines();
        String text = fullText;
        boolean ellipsized = false;
        if (maxLines != -1) {
            Layout layout = createLayout(text);
            if (layout.getLineCount() > maxLines) {
                // For example, with maxLines 2 and a four-line layout, the text is kept up to the
                // end of line index 1, which is the first two lines, and then trimmed.
                text = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                // drop trailing words until the text plus "..." fits
                while (createLayout(text + "...").getLineCount() > maxLines) {
                    int lastSpace = text.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        break;
                    }
                    text = text.substring(0, lastSpace);
                }
                text += "...";
                ellipsized = true;
            }
        }
        // setText runs only when the text differs. The flag is reset in finally, so a throwing
        // setText cannot leave later outside changes ignored.
        if (!text.equals(getText())) {
            isSettingText = true;
            try {
                setText(text);
            } finally {
                isSettingText = false;
            }
        }
        needsEllipsize = false;
        // Listeners are told only when the state flips, for example from false to true when the
        // text is first cut, not on every redraw.
        if (ellipsized != this.ellipsized) {
            this.ellipsized = ellipsized;
            for (OnEllipsizeChangeListener listener : listeners) {
                listener.onEllipsizeChanged(ellipsized);
            }
        }
    }

    private final List<OnEllipsizeChangeListener> listeners = new ArrayList<OnEllipsizeChangeListener>();

    private Layout createLayout(String text) {
        // Uses the current width minus horizontal padding. Ellipsizing runs from onDraw, after
        // layout has given the view its width.
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        return new StaticLayout(text, getPaint(), availableWidth,
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingAdd,
                false);
    }

}
