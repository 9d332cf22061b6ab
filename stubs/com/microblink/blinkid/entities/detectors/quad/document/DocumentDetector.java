/*
 * Stand-in for the recognizer SDK's DocumentDetector (com.microblink.blinkid, not served): finds a
 * document in a frame: the box of the pixels that stand out from the frame's border, when it is
 * large enough and of about the specified shape.
 */
package com.microblink.blinkid.entities.detectors.quad.document;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

public class DocumentDetector {

    /** Luma difference from the border that marks a pixel as part of the document. */
    private static final int CONTRAST = 40;

    private final DocumentSpecification specification;

    public DocumentDetector(DocumentSpecification specification) {
        this.specification = specification;
    }

    /**
     * The document's box in the frame, or null when none is found. With allowFlipped a document
     * turned by 90 degrees counts too.
     */
    public Rect detect(Bitmap frame, boolean allowFlipped) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        int border = borderLuma(pixels, width, height);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(luma(pixels[y * width + x]) - border) > CONTRAST) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return null;
        }
        Rect box = new Rect(left, top, right + 1, bottom + 1);
        if (box.width() * box.height() * 8L < (long) width * height) {
            return null;
        }
        float aspect = (float) box.width() / box.height();
        if (allowFlipped && aspect < 1) {
            aspect = 1 / aspect;
        }
        if (Math.abs(aspect - specification.getAspectRatio()) > 0.25f * specification.getAspectRatio()) {
            return null;
        }
        return box;
    }

    /**
     * The mean luma of the image's outermost pixels.
     */
    public static int borderLuma(int[] pixels, int width, int height) {
        long borderSum = 0;
        for (int x = 0; x < width; x++) {
            borderSum += luma(pixels[x]) + luma(pixels[(height - 1) * width + x]);
        }
        for (int y = 0; y < height; y++) {
            borderSum += luma(pixels[y * width]) + luma(pixels[y * width + width - 1]);
        }
        return (int) (borderSum / (2L * (width + height)));
    }

    public static int luma(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }
}
