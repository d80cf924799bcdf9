package com.obtato.pop.ui.widget;

import com.obtato.pop.popapp.data.MockupGesture;

/**
 * Told about gestures made on the elements of a played mockup.
 */
public interface ElementGestureListener {
    /** Whether the element answers this gesture. */
    boolean canHandle(ElementView view, MockupGesture type);

    /** The gesture made on the element, whether or not it answers it. */
    void onGesture(ElementView view, MockupGesture type);
}
