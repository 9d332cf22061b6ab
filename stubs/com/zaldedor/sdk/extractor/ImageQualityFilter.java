/*
 * Stand-in for the face engine's ImageQualityFilter (the native engine is not available here):
 * how strictly the engine filters images by quality.
 * Its code is the constant's position, which getValue gives and getEnum reads back (null when no
 * constant has it).
 */
package com.zaldedor.sdk.extractor;

public enum ImageQualityFilter {
    Low, Medium, High;

    public static int getValue(ImageQualityFilter value) {
        return value.ordinal();
    }

    public static ImageQualityFilter getEnum(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
