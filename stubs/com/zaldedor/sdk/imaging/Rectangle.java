/*
 * Stand-in for the face engine's Rectangle (the native engine is not available here): a region of
 * a frame, as the native FPhi.Extractor stand-in builds and reads it.
 */
package com.zaldedor.sdk.imaging;

public class Rectangle {

    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
