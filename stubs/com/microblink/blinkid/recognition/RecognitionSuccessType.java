/*
 * Stand-in for the recognizer SDK's RecognitionSuccessType (com.microblink.blinkid, not served):
 * how a recognition of one frame ended.
 */
package com.microblink.blinkid.recognition;

public enum RecognitionSuccessType {
    UNSUCCESSFUL,
    PARTIAL,
    SUCCESSFUL
}
