package com.obtato.pop.ui.widget;

/**
 * The side the tab indicator last slid toward.
 */
enum IndicatorAlignment {
    LEFT, CENTER, RIGHT
}
