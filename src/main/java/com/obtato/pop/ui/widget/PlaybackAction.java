package com.obtato.pop.ui.widget;

/**
 * Tells whether a raw screen point lies on an element of the played mockup.
 */
public interface PlaybackAction {
    boolean hitTest(float x, float y);
}
