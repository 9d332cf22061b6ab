/*
 * Stand-in for the recognizer SDK's MetadataCallbacks (com.microblink.blinkid, not served): the
 * callbacks a runner reports frame metadata to.
 */
package com.microblink.blinkid.metadata;

import com.microblink.blinkid.metadata.glare.GlareCallback;

public class MetadataCallbacks {

    private GlareCallback glareCallback;

    public void setGlareCallback(GlareCallback glareCallback) {
        this.glareCallback = glareCallback;
    }

    public GlareCallback getGlareCallback() {
        return glareCallback;
    }
}
