/*
 * Maps the two overlay orientations to the library's Orientation values and to Android's
 * ActivityInfo screen-orientation constants.
 */
package com.microblink.blinkid.uisettings.options;

import android.content.pm.ActivityInfo;

import com.microblink.blinkid.hardware.orientation.Orientation;

public enum OverlayOrientation {

    PORTRAIT,
    LANDSCAPE;

    public Orientation toOrientation() {
        // LANDSCAPE maps specifically to the right-hand landscape orientation.
        return this == PORTRAIT ? Orientation.ORIENTATION_PORTRAIT : Orientation.ORIENTATION_LANDSCAPE_RIGHT;
    }

    public int toActivityInfoOrientation() {
        // Every value other than PORTRAIT yields SCREEN_ORIENTATION_LANDSCAPE.
        return this == PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

}
