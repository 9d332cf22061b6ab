/*
 * Stand-in for the recognizer SDK's DewarpedImageCallback (com.microblink.blinkid, not served):
 * told the dewarped image of a recognized document.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic;

import android.os.Parcelable;

import com.microblink.blinkid.image.Image;

public interface DewarpedImageCallback extends Parcelable {
    void onImageAvailable(Image image);
}
