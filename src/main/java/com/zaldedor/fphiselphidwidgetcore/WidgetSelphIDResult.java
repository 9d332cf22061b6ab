/*
 * Holds the outcome of one capture and carries part of it between components through a Parcel. The
 * document, country, document type, close action, progress, timeout diagnostic, OCR map, three
 * matching scores and exception live on the object; writeToParcel writes them and CREATOR reads
 * them back in the same order. Images, tokens and statistics never enter the Parcel. Each setter
 * keeps a local copy and forwards the value to the WidgetPersistentData singleton, and each getter
 * reads only from that singleton, so every instance, including one rebuilt from a Parcel, sees the
 * last value any instance set there.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of a capture. Images, tokens and statistics are read back from WidgetPersistentData.
 */
public class WidgetSelphIDResult implements Parcelable {
    /**
     * Local token copies; the token getters read the singleton instead, so clearing these through
     * removeAllTokens leaves what callers get unchanged.
     */
    protected String tokenFrontDocument;
    protected String tokenBackDocument;
    protected String tokenRawFrontDocument;
    protected String tokenRawBackDocument;
    protected String tokenFaceImage;
    protected String tokenSignatureImage;
    protected String tokenFingerprintImage;
    protected String tokenOCR;
    protected boolean finished = false;
    protected String documentCaptured = null;
    protected String countryCaptured = null;
    /**
     * Null means no type; in the Parcel it becomes a 0 flag, otherwise a 1 flag followed by the
     * constant's ordinal.
     */
    protected WidgetSelphIDDocumentType documentTypeCaptured = null;
    protected String lastActionBeforeClose = null;
    protected int captureProgress = 0;
    /**
     * Defaults to an empty string rather than null, so a result built with the no-argument
     * constructor parcels a non-null diagnostic.
     */
    protected String timeoutDiagnostic = "";
    /**
     * Local bitmap copies written by the setters; the image getters read the singleton, not these
     * fields.
     */
    protected Bitmap documentFrontImage = null;
    protected Bitmap documentBackImage = null;
    protected Bitmap faceImage = null;
    /**
     * Not written to the Parcel, so a result rebuilt by CREATOR has this field null.
     */
    public WidgetSelphIDDocumentSide faceImageSide;
    protected Bitmap rawDocumentFrontImage = null;
    protected Bitmap rawDocumentBackImage = null;
    protected Bitmap signatureImage = null;
    protected Bitmap fingerprintImage = null;
    protected float matchingSidesScore = 0.0f;
    protected float matchingFrontScore = 0.0f;
    /**
     * OCR key/value pairs; parcelled as a count followed by alternating key and value strings.
     */
    public HashMap<String, String> ocrResults = new HashMap<String, String>();

    /**
     * Null when the capture raised no exception; parcelled behind a presence flag.
     */
    private WidgetException exception = null;

    protected float matchingBackScore = 0.0f;

    public WidgetSelphIDResult() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other shifts every later read onto the wrong value.
     */
    public static final Parcelable.Creator<WidgetSelphIDResult> CREATOR = new Parcelable.Creator<WidgetSelphIDResult>() {
        @Override
        public WidgetSelphIDResult[] newArray(int size) {
            return new WidgetSelphIDResult[size];
        }

        @Override
        public WidgetSelphIDResult createFromParcel(Parcel in) {
            WidgetSelphIDResult widgetResult = new WidgetSelphIDResult();
            widgetResult.documentCaptured = in.readString();
            widgetResult.countryCaptured = in.readString();

            // Presence flag written by writeToParcel; only when it is non-zero does a second int,
            // the ordinal, follow.
            int documentTypeCaptured = in.readInt();
            if (documentTypeCaptured != 0) {
                // The ordinal indexes values(), so 2 selects the third declared constant;
                // reordering the enum's constants changes which type a parcelled ordinal maps to.
                widgetResult.documentTypeCaptured = WidgetSelphIDDocumentType.values()[in.readInt()];
            } else {
                widgetResult.documentTypeCaptured = null;
            }

            widgetResult.lastActionBeforeClose = in.readString();
            widgetResult.captureProgress = in.readInt();
            widgetResult.timeoutDiagnostic = in.readString();
            // A fresh map is always created, so a result whose map was null or empty comes back
            // with an empty, non-null map.
            widgetResult.ocrResults = new HashMap<String, String>();
            // Count written by writeToParcel; 0 covers both a null and an empty map, and then no
            // key/value strings follow.
            int ocrResultsSize = in.readInt();
            if (ocrResultsSize != 0) {
                for (int i = 0; i < ocrResultsSize; i++) {
                    String key = in.readString();
                    String value = in.readString();
                    widgetResult.ocrResults.put(key, value);
                }
            }
            widgetResult.matchingSidesScore = in.readFloat();
            widgetResult.matchingFrontScore = in.readFloat();
            widgetResult.matchingBackScore = in.readFloat();

            // Flag 1 means a parcelled WidgetException follows; with 0 the exception stays null.
            int exception = in.readInt();
            if (exception != 0) {
                // The WidgetException class loader is passed so Parcel can locate that class's
                // creator when unparcelling.
                widgetResult.exception = in.readParcelable(WidgetException.class.getClassLoader());
            }
            return widgetResult;
        }
    };

    public int getCaptureProgress() {
        return captureProgress;
    }

    public String getCountryCaptured() {
        return countryCaptured;
    }

    /**
     * Image, token and statistics getters return the singleton's current value, so they reflect
     * the last setter call on any result instance.
     */
    public Bitmap getDocumentBackImage() {
        return WidgetPersistentData.getInstance().getBackDocumentImage();
    }

    public String getDocumentCaptured() {
        return documentCaptured;
    }

    public Bitmap getDocumentFrontImage() {
        return WidgetPersistentData.getInstance().getFrontDocumentImage();
    }

    public WidgetSelphIDDocumentType getDocumentTypeCaptured() {
        return documentTypeCaptured;
    }

    public WidgetException getException() {
        return exception;
    }

    public Bitmap getFaceImage() {
        return WidgetPersistentData.getInstance().getFaceImage();
    }

    public Bitmap getFingerprintImage() {
        return WidgetPersistentData.getInstance().getFingerprintImage();
    }

    public String getLastActionBeforeClose() {
        return lastActionBeforeClose;
    }

    public float getMatchingBackScore() {
        return matchingBackScore;
    }

    public float getMatchingFrontScore() {
        return matchingFrontScore;
    }

    public float getMatchingSidesScore() {
        return matchingSidesScore;
    }

    public Bitmap getRawDocumentBackImage() {
        return WidgetPersistentData.getInstance().getRawBackDocumentImage();
    }

    public Bitmap getRawDocumentFrontImage() {
        return WidgetPersistentData.getInstance().getRawFrontDocumentImage();
    }

    public Bitmap getSignatureImage() {
        return WidgetPersistentData.getInstance().getSignatureImage();
    }

    /**
     * Statistics have no local field; this value exists only in the singleton.
     */
    public String getStatistics() {
        return WidgetPersistentData.getInstance().getStatistics();
    }

    public String getTimeoutDiagnostic() {
        return timeoutDiagnostic;
    }

    public String getTokenBackDocument() {
        return WidgetPersistentData.getInstance().getTokenBackDocument();
    }

    public String getTokenFaceImage() {
        return WidgetPersistentData.getInstance().getTokenFaceImage();
    }

    public String getTokenFingerprintImage() {
        return WidgetPersistentData.getInstance().getTokenFingerprintImage();
    }

    public String getTokenFrontDocument() {
        return WidgetPersistentData.getInstance().getTokenFrontDocument();
    }

    public String getTokenOCR() {
        return WidgetPersistentData.getInstance().getTokenOCR();
    }

    public String getTokenRawBackDocument() {
        return WidgetPersistentData.getInstance().getTokenRawBackDocument();
    }

    public String getTokenRawFrontDocument() {
        return WidgetPersistentData.getInstance().getTokenRawFrontDocument();
    }

    public String getTokenSignatureImage() {
        return WidgetPersistentData.getInstance().getTokenSignatureImage();
    }

    /**
     * Clears the front, back, face and raw document bitmaps held here, then asks the singleton to
     * drop its images, which are what the getters return.
     */
    public void removeAllImages() {
        this.documentFrontImage = null;
        this.documentBackImage = null;
        this.faceImage = null;
        this.rawDocumentFrontImage = null;
        this.rawDocumentBackImage = null;

        WidgetPersistentData.getInstance().removeAllImages();
    }

    /**
     * Clears only the local bitmap copies; the singleton keeps its images, so the image getters
     * still return them.
     */
    public void removeAllLocalImages() {
        this.documentFrontImage = null;
        this.documentBackImage = null;
        this.faceImage = null;
        this.rawDocumentFrontImage = null;
        this.rawDocumentBackImage = null;
    }

    /**
     * Touches only the local token fields, leaving the singleton's tokens, and therefore every
     * token getter's result, unchanged.
     */
    public void removeAllTokens() {
        this.tokenBackDocument = null;
        this.tokenFaceImage = null;
        this.tokenFingerprintImage = null;
        this.tokenFrontDocument = null;
        this.tokenRawBackDocument = null;
        this.tokenRawFrontDocument = null;
        this.tokenSignatureImage = null;
        this.tokenOCR = null;
    }

    /**
     * Each setter stores the value locally and then in the singleton; only the singleton write is
     * visible through the getters.
     */
    public void setBackDocumentImage(Bitmap documentBackImage) {
        this.documentBackImage = documentBackImage;
        WidgetPersistentData.getInstance().setBackDocumentImage(this.documentBackImage);
    }

    public void setException(WidgetException exception) {
        this.exception = exception;
    }

    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
        WidgetPersistentData.getInstance().setFaceImage(this.faceImage);
    }

    public void setFingerprintImage(Bitmap fingerprintImage) {
        this.fingerprintImage = fingerprintImage;
        WidgetPersistentData.getInstance().setFingerprintImage(this.fingerprintImage);
    }

    public void setFrontDocumentImage(Bitmap documentFrontImage) {
        this.documentFrontImage = documentFrontImage;
        WidgetPersistentData.getInstance().setFrontDocumentImage(this.documentFrontImage);
    }

    public void setRawBackDocumentImage(Bitmap rawDocumentBackImage) {
        this.rawDocumentBackImage = rawDocumentBackImage;
        WidgetPersistentData.getInstance().setRawBackDocumentImage(this.rawDocumentBackImage);
    }

    public void setRawFrontDocumentImage(Bitmap rawDocumentFrontImage) {
        this.rawDocumentFrontImage = rawDocumentFrontImage;
        WidgetPersistentData.getInstance().setRawFrontDocumentImage(this.rawDocumentFrontImage);
    }

    public void setSignatureImage(Bitmap signatureImage) {
        this.signatureImage = signatureImage;
        WidgetPersistentData.getInstance().setSignatureImage(this.signatureImage);
    }

    /**
     * Writes straight to the singleton, with no local copy.
     */
    public void setStatistics(String statistics) {
        WidgetPersistentData.getInstance().setStatistics(statistics);
    }

    public void setTokenBackDocument(String tokenBackDocument) {
        this.tokenBackDocument = tokenBackDocument;
        WidgetPersistentData.getInstance().setTokenBackDocument(this.tokenBackDocument);
    }

    public void setTokenFaceImage(String tokenFaceImage) {
        this.tokenFaceImage = tokenFaceImage;
        WidgetPersistentData.getInstance().setTokenFaceImage(this.tokenFaceImage);
    }

    public void setTokenFingerprintImage(String tokenFingerprintImage) {
        this.tokenFingerprintImage = tokenFingerprintImage;
        WidgetPersistentData.getInstance().setTokenFingerprintImage(this.tokenFingerprintImage);
    }

    public void setTokenFrontDocument(String tokenFrontDocument) {
        this.tokenFrontDocument = tokenFrontDocument;
        WidgetPersistentData.getInstance().setTokenFrontDocument(this.tokenFrontDocument);
    }

    public void setTokenOCR(String tokenOCR) {
        this.tokenOCR = tokenOCR;
        WidgetPersistentData.getInstance().setTokenOCR(this.tokenOCR);
    }

    public void setTokenRawBackDocument(String tokenRawBackDocument) {
        this.tokenRawBackDocument = tokenRawBackDocument;
        WidgetPersistentData.getInstance().setTokenRawBackDocument(this.tokenRawBackDocument);
    }

    public void setTokenRawFrontDocument(String tokenRawFrontDocument) {
        this.tokenRawFrontDocument = tokenRawFrontDocument;
        WidgetPersistentData.getInstance().setTokenRawFrontDocument(this.tokenRawFrontDocument);
    }

    public void setTokenSignatureImage(String tokenSignatureImage) {
        this.tokenSignatureImage = tokenSignatureImage;
        WidgetPersistentData.getInstance().setTokenSignatureImage(this.tokenSignatureImage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order here must match the read order in CREATOR: document, country, type flag and
     * optional ordinal, close action, progress, diagnostic, OCR count and pairs, three scores,
     * exception flag and optional exception.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.documentCaptured);
        out.writeString(this.countryCaptured);

        // A flag comes first because a null enum has no ordinal; the reader checks it before
        // reading one.
        if (this.documentTypeCaptured == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeInt(this.documentTypeCaptured.ordinal());
        }

        out.writeString(this.lastActionBeforeClose);
        out.writeInt(this.captureProgress);
        out.writeString(this.timeoutDiagnostic);
        // A null or empty map is written as count 0 with no entries; otherwise each entry adds a
        // key string and then a value string.
        if (ocrResults != null && ocrResults.size() > 0) {
            out.writeInt(ocrResults.size());
            for (Map.Entry<String, String> entry : ocrResults.entrySet()) {
                out.writeString(entry.getKey());
                out.writeString(entry.getValue());
            }
        } else {
            out.writeInt(0);
        }
        out.writeFloat(this.matchingSidesScore);
        out.writeFloat(this.matchingFrontScore);
        out.writeFloat(this.matchingBackScore);

        // The flag keeps the reader from attempting to read a Parcelable when the exception is
        // null.
        if (exception != null) {
            out.writeInt(1);
            out.writeParcelable(this.exception, flags);
        } else {
            out.writeInt(0);
        }
    }

    /**
     * Only the exception is set; the other fields keep their declared defaults, such as progress 0
     * and an empty diagnostic.
     */
    public WidgetSelphIDResult(WidgetException exception) {
        this.exception = exception;
    }

    /**
     * A null timeoutDiagnostic replaces the empty-string default and is parcelled as a null
     * string.
     */
    public WidgetSelphIDResult(WidgetException exception, String lastActionBeforeClose, int captureProgress, String timeoutDiagnostic) {
        this.exception = exception;
        this.lastActionBeforeClose = lastActionBeforeClose;
        this.captureProgress = captureProgress;
        this.timeoutDiagnostic = timeoutDiagnostic;
    }

    /**
     * Stores the caller's map by reference, so later changes to it show up here; if null is
     * passed, parcelling writes count 0 and the rebuilt result gets an empty map.
     */
    public WidgetSelphIDResult(HashMap<String, String> ocrResults) {
        this.exception = null;
        this.ocrResults = ocrResults;
    }
}
