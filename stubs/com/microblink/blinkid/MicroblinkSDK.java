/*
 * Stand-in for the recognizer SDK's MicroblinkSDK (com.microblink.blinkid, not served): the SDK's
 * licence entry point. Its licence check refuses every key.
 */
package com.microblink.blinkid;

import android.content.Context;

import com.microblink.blinkid.licence.exception.InvalidLicenceKeyException;

public final class MicroblinkSDK {

    private static boolean showTrialLicenseWarning = true;

    private MicroblinkSDK() {
    }

    public static void setShowTrialLicenseWarning(boolean show) {
        showTrialLicenseWarning = show;
    }

    /**
     * No key is valid here: the check always refuses.
     */
    public static void setLicenseKey(String licenseKey, Context context) throws InvalidLicenceKeyException {
        throw new InvalidLicenceKeyException("Licence key refused");
    }
}
