package com.obtato.pop.ui.widget;

/**
 * Told which tab of an IndicatorView was tapped.
 */
public interface TabClickListener {
    void onTabClick(int tab);
}
