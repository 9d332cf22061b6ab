/*
 * Stand-in for the face engine's SampleDiagnostic (the native engine is not available here):
 * how usable one frame's face is.
 */
package com.zaldedor.sdk.extractor;

public enum SampleDiagnostic {
    Ok, NotRated, FaceTooClose, FaceTooFar
}
