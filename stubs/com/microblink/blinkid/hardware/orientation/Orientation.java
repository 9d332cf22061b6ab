/*
 * Stand-in for the recognizer SDK's Orientation (com.microblink.blinkid, not served): the
 * orientations the project's code names.
 */
package com.microblink.blinkid.hardware.orientation;

public enum Orientation {
    ORIENTATION_PORTRAIT,
    ORIENTATION_LANDSCAPE_RIGHT
}
