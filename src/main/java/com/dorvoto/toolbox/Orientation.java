/*
 * The two orientations. DeviceFrame treats anything other than PORTRAIT as landscape.
 */
package com.dorvoto.toolbox;

public enum Orientation {
    LANDSCAPE, PORTRAIT
}
