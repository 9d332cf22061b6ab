/*
 * Stand-in for the recognizer SDK's Image (com.microblink.blinkid, not served): an image a
 * recognizer returns.
 */
package com.microblink.blinkid.image;

import android.graphics.Bitmap;

public class Image {

    private final Bitmap bitmap;

    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public Bitmap convertToBitmap() {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
