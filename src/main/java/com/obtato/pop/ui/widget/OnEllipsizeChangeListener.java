package com.obtato.pop.ui.widget;

/**
 * Told when an EllipsizingTextView starts or stops cutting its text.
 */
interface OnEllipsizeChangeListener {
    void onEllipsizeChanged(boolean ellipsized);
}
