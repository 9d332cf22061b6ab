package com.zaldedor.fphiselphidwidgetcore;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A document extractor: created once with its parameters, then given the input's size, then set up
 * for each document side to capture, then fed one frame at a time. Each frame's outcome comes back
 * through a ResultCallback.
 */
public interface IFPhiDocumentExtractor {

    enum StatusCode {
        OK,
        LICENSE_ERROR,
        BAD_CONFIGURATION
    }

    class StatusResult {
        public StatusCode code;
        public String message;

        public StatusResult(StatusCode code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    interface StatusCallback {
        void onStatus(StatusResult result);
    }

    enum ImageRotation {
        UP,
        RIGHT,
        DOWN,
        LEFT
    }

    /**
     * Told by the extractor before it captures; the extractor keeps it from setupInput.
     */
    interface PreCaptureCallback {
    }

    /**
     * key is the capture key the frame was read for, or null when no key applied.
     */
    interface ResultCallback {
        void onResult(String key, ExtractionResult result);
        void onException(String key, Exception e);
    }

    enum DocumentDiagnostic {
        OK,
        UNCERTAIN,
        UNABLE_TO_CAPTURE,
        DOCUMENT_NOT_DETECTED,
        DOCUMENT_NOT_CLASSIFIED,
        DOCUMENT_NOT_EXPECTED,
        MANDATORY_DOCUMENT_MISSING,
        MANDATORY_FACE_MISSING,
        MANDATORY_MRZ_MISSING,
        MANDATORY_PDF417_MISSING,
        MANDATORY_BARCODE_MISSING,
        MANDATORY_RESULT_MISSING,
        OPTIONAL_RESULT_MISSING,
        VERIFICATION_FAILED
    }

    class ImageQuality {
        public float darkness;
        public float luminance;
        public float score;
        public float confidence;
        public float overExposure;
        public float underExposure;
        public float sharpness;
        public float readability;
    }

    /**
     * fields are keyed "<Front|Back>/<source>/<Field>"; images by "DocumentFrontImage",
     * "DocumentBackImage", "FaceImage", "Signature" and "RawDocumentImage".
     */
    class ExtractionResult {
        public DocumentDiagnostic diagnostic;
        public String country;
        public WidgetSelphIDDocumentType documentType;
        public String version;
        public String documentKey;
        public String details;
        public ImageQuality quality;
        public ImageQuality iqa;
        public boolean hasBackSide;
        public boolean incomplete;
        public HashMap<String, String> fields = new HashMap<>();
        public HashMap<String, Bitmap> images = new HashMap<>();
        public String documentClass;
        public ArrayList<String> ocrFields = new ArrayList<>();
        public ArrayList<String> imgFields = new ArrayList<>();
        public String documentCaptured;
        public boolean morePagesAvailable;
    }

    void create(HashMap<String, Object> params, StatusCallback callback);

    boolean isReady();

    int creationProgress();

    void destroy();

    void setupInput(int imageWidth, int imageHeight, ImageRotation rotation, PreCaptureCallback callback, Rect roi, boolean timedCapture);

    boolean hasFullResetOnly();

    void resetExtraction();

    StatusResult setupExtraction(HashMap<String, Object> params);

    void startExtraction();

    void extract(byte[] data, long timestamp, ResultCallback callback);

    void extract(byte[] data, Bitmap bitmap, long timestamp, ResultCallback callback);
}
