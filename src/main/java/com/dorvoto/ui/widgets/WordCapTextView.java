/*
 * Text view that, once setAutoCapWords(true) has been called, title-cases the first character of
 * each whitespace-separated word in every later setText.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An {@code TextView} that can capitalize the first letter of each word
 */
public class WordCapTextView extends TextView {
    private static Typeface ttf;

    /**
     * False at construction, so text set by the TextView constructor stays as given; only setText
     * calls after setAutoCapWords(true) are changed.
     */
    private boolean capitalize;

    public WordCapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null delimiter array means whitespace, and an empty one returns the input unchanged; e.g.
     * "hello big world" becomes "Hello Big World". Only each word's first character changes, and
     * the result is a plain String, so any spans are dropped.
     */
    public static CharSequence capitalize(CharSequence str, char[] delimiters) {
        int delimLen = (delimiters == null ? -1 : delimiters.length);
        if (str == null || str.length() == 0 || delimLen == 0) {
            return str;
        }
        int strLen = str.length();
        StringBuilder buffer = new StringBuilder(strLen);
        boolean capitalizeNext = true;
        for (int i = 0; i < strLen; i++) {
            char ch = str.charAt(i);

            if (isDelimiter(ch, delimiters)) {
                buffer.append(ch);
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    private static boolean isDelimiter(char ch, char[] delimiters) {
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (char delimiter : delimiters) {
            if (ch == delimiter) {
                return true;
            }
        }
        return false;
    }

    public void setAutoCapWords(boolean cap) {
        this.capitalize = cap;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (capitalize) {
            // Passing null delimiters splits words on whitespace.
            text = capitalize(text, null);
            super.setText(text, type);
        } else {
            super.setText(text, type);
        }
    }
}
