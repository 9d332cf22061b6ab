/*
 * Stand-in for the recognizer SDK's Orientation (com.microblink.blinkid, not served): the
 * orientations the project's code names.
 */
package com.microblink.blinkid.hardware.orientation;

public enum Orientation {
    ORIENTATION_PORTRAIT,
    ORIENTATION_LANDSCAPE_RIGHT,
    ORIENTATION_PORTRAIT_UPSIDE,
    ORIENTATION_LANDSCAPE_LEFT,
    ORIENTATION_UNKNOWN
}
