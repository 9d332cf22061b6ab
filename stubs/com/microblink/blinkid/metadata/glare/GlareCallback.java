/*
 * Stand-in for the recognizer SDK's GlareCallback (com.microblink.blinkid, not served): told
 * whether a frame shows glare.
 */
package com.microblink.blinkid.metadata.glare;

public interface GlareCallback {
    void onGlare(boolean hasGlare);
}
