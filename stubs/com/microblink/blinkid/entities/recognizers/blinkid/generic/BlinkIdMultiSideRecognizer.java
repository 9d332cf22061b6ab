/*
 * Stand-in for the recognizer SDK's BlinkIdMultiSideRecognizer (com.microblink.blinkid, not
 * served): reads the classes, fields and images of both sides of an identity document. This stand-
 * in reads none from a frame: its result stays Empty, and its settings are accepted and have no
 * effect.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic;

import com.microblink.blinkid.entities.recognizers.Recognizer;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.barcode.BarcodeResult;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.classinfo.ClassInfo;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.viz.VizResult;
import com.microblink.blinkid.entities.recognizers.blinkid.mrtd.MrzResult;
import com.microblink.blinkid.entities.recognizers.classifier.ClassifierCallback;
import com.microblink.blinkid.image.Image;

public class BlinkIdMultiSideRecognizer extends Recognizer<BlinkIdMultiSideRecognizer.Result> {

    private CustomClassRules[] customClassRules;

    public BlinkIdMultiSideRecognizer() {
        super(new Result());
    }

    public void setReturnFaceImage(boolean value) {
    }

    public void setFaceImageDpi(int dpi) {
    }

    public void setReturnFullDocumentImage(boolean value) {
    }

    public void setFullDocumentImageDpi(int dpi) {
    }

    public void setReturnSignatureImage(boolean value) {
    }

    public void setSignatureImageDpi(int dpi) {
    }

    public void setEnableBlurFilter(boolean value) {
    }

    public void setEnableGlareFilter(boolean value) {
    }

    public void setAllowUnverifiedMrzResults(boolean value) {
    }

    public void setAllowUnparsedMrzResults(boolean value) {
    }

    public void setSkipUnsupportedBack(boolean value) {
    }

    public void setAnonymizationMode(AnonymizationMode mode) {
    }

    public void setClassFilter(ClassFilter classFilter) {
    }

    /**
     * The filter and both callbacks are dropped, so none is ever called here, unlike the SDK,
     * which calls them while it scans.
     */
    public void setClassifierCallback(ClassifierCallback classifierCallback) {
    }

    public void setDewarpedImageCallback(DewarpedImageCallback dewarpedImageCallback) {
    }

    public void setCustomClassRules(CustomClassRules... customClassRules) {
        this.customClassRules = customClassRules;
    }

    public CustomClassRules[] getCustomClassRules() {
        return customClassRules;
    }

    /**
     * Nothing was read, so no mandatory field is known to be missing.
     */
    public static class Result extends Recognizer.Result {

        public AdditionalProcessingInfo getFrontAdditionalProcessingInfo() {
            return new AdditionalProcessingInfo(new FieldType[0]);
        }

        public AdditionalProcessingInfo getBackAdditionalProcessingInfo() {
            return new AdditionalProcessingInfo(new FieldType[0]);
        }

        /**
         * Null in this stub; the SDK hands back an object whose isEmpty tells that nothing was
         * read, as it also does for the visual-zone and barcode results.
         */
        public ClassInfo getClassInfo() {
            return null;
        }

        public Image getFullDocumentFrontImage() {
            return null;
        }

        public Image getFullDocumentBackImage() {
            return null;
        }

        public Image getFaceImage() {
            return null;
        }

        public Image getSignatureImage() {
            return null;
        }

        public VizResult getFrontVizResult() {
            return null;
        }

        public VizResult getBackVizResult() {
            return null;
        }

        public MrzResult getMrzResult() {
            return null;
        }

        public BarcodeResult getBarcodeResult() {
            return null;
        }
    }
}
