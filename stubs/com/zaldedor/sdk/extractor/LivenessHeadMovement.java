/*
 * Stand-in for the face engine's LivenessHeadMovement (the native engine is not available here):
 * the way the head moved in a liveness check.
 * Its code is the constant's position, which getValue gives and getEnum reads back (null when no
 * constant has it).
 */
package com.zaldedor.sdk.extractor;

public enum LivenessHeadMovement {
    None, CenterUp, CenterDown, CenterRight, CenterLeft;

    public static int getValue(LivenessHeadMovement value) {
        return value.ordinal();
    }

    public static LivenessHeadMovement getEnum(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
