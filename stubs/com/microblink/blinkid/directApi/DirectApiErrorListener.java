/*
 * Stand-in for the recognizer SDK's DirectApiErrorListener (com.microblink.blinkid, not served):
 * told when the runner cannot start.
 */
package com.microblink.blinkid.directApi;

public interface DirectApiErrorListener {
    void onRecognizerError(Throwable throwable);
}
