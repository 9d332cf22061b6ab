/*
 * Stand-in for the face engine's FinalDiagnostic (the native engine is not available here):
 * whether a template was extracted in the end.
 * Its code is the constant's position, which getValue gives and getEnum reads back (null when no
 * constant has it).
 */
package com.zaldedor.sdk.extractor;

public enum FinalDiagnostic {
    NotRated, Ok;

    public static int getValue(FinalDiagnostic value) {
        return value.ordinal();
    }

    public static FinalDiagnostic getEnum(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
