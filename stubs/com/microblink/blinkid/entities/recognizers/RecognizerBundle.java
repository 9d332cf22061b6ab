/*
 * Stand-in for the recognizer SDK's RecognizerBundle (com.microblink.blinkid, not served): the
 * recognizers a runner gives each frame to, with their settings.
 */
package com.microblink.blinkid.entities.recognizers;

public class RecognizerBundle {

    public enum FrameQualityEstimationMode {
        AUTOMATIC,
        ALWAYS_ON,
        ALWAYS_OFF
    }

    private final Recognizer<?>[] recognizers;
    private boolean allowMultipleScanResultsOnSingleImage;
    private FrameQualityEstimationMode frameQualityEstimationMode = FrameQualityEstimationMode.AUTOMATIC;

    public RecognizerBundle(Recognizer<?>... recognizers) {
        this.recognizers = recognizers;
    }

    public Recognizer<?>[] getRecognizers() {
        return recognizers;
    }

    public void setAllowMultipleScanResultsOnSingleImage(boolean allow) {
        allowMultipleScanResultsOnSingleImage = allow;
    }

    public void setFrameQualityEstimationMode(FrameQualityEstimationMode mode) {
        frameQualityEstimationMode = mode;
    }
}
