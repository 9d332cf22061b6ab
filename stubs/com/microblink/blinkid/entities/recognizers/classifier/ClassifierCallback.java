/*
 * Stand-in for the recognizer SDK's ClassifierCallback (com.microblink.blinkid, not served): told
 * whether a classified document is supported.
 */
package com.microblink.blinkid.entities.recognizers.classifier;

import android.os.Parcelable;

public interface ClassifierCallback extends Parcelable {
    void onDocumentSupportStatus(boolean isSupported);
}
