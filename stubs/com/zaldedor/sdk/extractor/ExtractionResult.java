/*
 * Stand-in for the face engine's ExtractionResult (the native engine is not available here): what
 * the Extractor stand-in found in one frame, or across the frames of a liveness check. A result
 * built with the public constructor has found nothing.
 */
package com.zaldedor.sdk.extractor;

import android.graphics.Point;
import android.graphics.Rect;

public class ExtractionResult {

    boolean faceAvailable;
    SampleDiagnostic sampleDiagnostic = SampleDiagnostic.NotRated;
    Rect face;
    Point leftEye;
    Point rightEye;
    int validPatterns;
    float pitch;
    float yaw;
    float facialScore;
    int facialScoreDiagnostic;
    int faceStabilizedStatus;
    int livenessImageIndex = -1;
    LivenessDiagnostic livenessDiagnostic = LivenessDiagnostic.NotRated;
    private byte[] template;
    private byte[] templateRaw;
    private TemplateInfo templateInfo;

    public ExtractionResult() {
    }

    public boolean getFaceAvailable() { return faceAvailable; }
    public SampleDiagnostic getSampleDiagnostic() { return sampleDiagnostic; }
    public Rect getFace() { return face; }
    public Point getLeftEye() { return leftEye; }
    public Point getRightEye() { return rightEye; }
    public int getValidPatterns() { return validPatterns; }
    public float getPitch() { return pitch; }
    public float getYaw() { return yaw; }
    public float getFacialScore() { return facialScore; }
    /** 0 when the face is good enough to keep, 1 when its score is too low. */
    public int getFacialScoreDiagnostic() { return facialScoreDiagnostic; }
    public int getFaceStabilizedStatus() { return faceStabilizedStatus; }
    public int getLivenessImageIndex() { return livenessImageIndex; }
    public LivenessDiagnostic getLivenessDiagnostic() { return livenessDiagnostic; }
    public byte[] getTemplate() { return template; }
    public byte[] getTemplateRaw() { return templateRaw; }
    public TemplateInfo getTemplateInfo() { return templateInfo; }

    public void setTemplate(byte[] template) { this.template = template; }
    public void setTemplateRaw(byte[] templateRaw) { this.templateRaw = templateRaw; }
    public void setTemplateInfo(TemplateInfo templateInfo) { this.templateInfo = templateInfo; }
}
