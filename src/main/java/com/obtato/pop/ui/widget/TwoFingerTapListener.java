package com.obtato.pop.ui.widget;

/**
 * Told when a played mockup is tapped with two fingers.
 */
public interface TwoFingerTapListener {
    void onTwoFingerTap();
}
