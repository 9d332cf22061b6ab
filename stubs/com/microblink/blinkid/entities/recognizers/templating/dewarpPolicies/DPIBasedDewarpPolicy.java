/*
 * Stand-in for the recognizer SDK's DPIBasedDewarpPolicy (com.microblink.blinkid, not served): the
 * resolution a cut-out is dewarped to; the stand-in keeps the frame's own.
 */
package com.microblink.blinkid.entities.recognizers.templating.dewarpPolicies;

public class DPIBasedDewarpPolicy {

    private final int desiredDPI;

    public DPIBasedDewarpPolicy(int desiredDPI) {
        this.desiredDPI = desiredDPI;
    }
}
