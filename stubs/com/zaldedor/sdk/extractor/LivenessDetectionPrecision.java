/*
 * Stand-in for the face engine's LivenessDetectionPrecision (the native engine is not available here):
 * how precise the liveness check is.
 * Its code is the constant's position, which getValue gives and getEnum reads back (null when no
 * constant has it).
 */
package com.zaldedor.sdk.extractor;

public enum LivenessDetectionPrecision {
    Low, Medium, High;

    public static int getValue(LivenessDetectionPrecision value) {
        return value.ordinal();
    }

    public static LivenessDetectionPrecision getEnum(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
