/*
 * Stand-in for the recognizer SDK's ScanResultListener (com.microblink.blinkid, not served): told
 * when the recognition of one frame ends.
 */
package com.microblink.blinkid.view.recognition;

import com.microblink.blinkid.recognition.RecognitionSuccessType;

public interface ScanResultListener {
    void onScanningDone(RecognitionSuccessType recognitionSuccessType);

    void onUnrecoverableError(Throwable throwable);
}
