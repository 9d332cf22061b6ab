/*
 * Checks that the portrait and landscape overlay orientations convert both to the recognizer's
 * orientation value and to the Android activity screen-orientation constant, with landscape going
 * to the right-hand landscape orientation.
 */
package com.microblink.blinkid.uisettings.options;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;

import com.microblink.blinkid.hardware.orientation.Orientation;

import org.junit.Test;

public class OverlayOrientationTest {

    @Test
    public void portraitAndLandscapeMapToTheRecognizerAndTheActivity() {
        assertEquals(Orientation.ORIENTATION_PORTRAIT, OverlayOrientation.PORTRAIT.toOrientation());
        assertEquals(Orientation.ORIENTATION_LANDSCAPE_RIGHT, OverlayOrientation.LANDSCAPE.toOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, OverlayOrientation.PORTRAIT.toActivityInfoOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, OverlayOrientation.LANDSCAPE.toActivityInfoOrientation());
    }
}
