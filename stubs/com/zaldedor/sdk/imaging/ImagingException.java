/*
 * Stand-in for the face engine's ImagingException (the native engine is not available here):
 * what its calls throw when a frame is not an image they can read.
 */
package com.zaldedor.sdk.imaging;

public class ImagingException extends Exception {

    public ImagingException(String message) {
        super(message);
    }
}
