/*
 * Stand-in for the face engine's LivenessDiagnostic (the native engine is not available here):
 * the outcome of a liveness check.
 * Its code is the constant's position, which getValue gives and getEnum reads back (null when no
 * constant has it).
 */
package com.zaldedor.sdk.extractor;

public enum LivenessDiagnostic {
    NotRated, LivenessDetected, UnsuccessGlasses;

    public static int getValue(LivenessDiagnostic value) {
        return value.ordinal();
    }

    public static LivenessDiagnostic getEnum(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
