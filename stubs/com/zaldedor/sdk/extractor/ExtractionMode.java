/*
 * Stand-in for the face engine's ExtractionMode (the native engine is not available here):
 * whether the engine extracts to register or to authenticate a face.
 * Its code is the constant's position, which getValue gives and getEnum reads back (null when no
 * constant has it).
 */
package com.zaldedor.sdk.extractor;

public enum ExtractionMode {
    Register, Authenticate;

    public static int getValue(ExtractionMode value) {
        return value.ordinal();
    }

    public static ExtractionMode getEnum(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
