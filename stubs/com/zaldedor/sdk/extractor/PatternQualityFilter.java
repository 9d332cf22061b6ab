/*
 * Stand-in for the face engine's PatternQualityFilter (the native engine is not available here):
 * how strictly the engine filters face patterns by quality.
 * Its code is the constant's position, which getValue gives and getEnum reads back (null when no
 * constant has it).
 */
package com.zaldedor.sdk.extractor;

public enum PatternQualityFilter {
    Low, Medium, High;

    public static int getValue(PatternQualityFilter value) {
        return value.ordinal();
    }

    public static PatternQualityFilter getEnum(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
