/*
 * Stand-in for the face engine's ImageFormat (the native engine is not available here): the
 * layout of a frame's bytes. Its code is the constant's position.
 */
package com.zaldedor.sdk.imaging;

public enum ImageFormat {
    YUV_NV21;

    public static int getValue(ImageFormat value) {
        return value.ordinal();
    }
}
