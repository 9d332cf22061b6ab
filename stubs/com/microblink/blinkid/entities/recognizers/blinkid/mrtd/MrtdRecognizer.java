/*
 * Stand-in for the recognizer SDK's MrtdRecognizer (com.microblink.blinkid, not served): reads the
 * machine-readable zone of a travel document. This stand-in reads none from a frame: its result
 * stays Empty, and its settings are accepted and have no effect.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.mrtd;

import com.microblink.blinkid.entities.recognizers.Recognizer;
import com.microblink.blinkid.image.Image;

public class MrtdRecognizer extends Recognizer<MrtdRecognizer.Result> {

    public MrtdRecognizer() {
        super(new Result());
    }

    public void setAllowUnparsedResults(boolean value) {
    }

    public void setAllowUnverifiedResults(boolean value) {
    }

    public void setReturnFullDocumentImage(boolean value) {
    }

    public void setFullDocumentImageDpi(int dpi) {
    }

    public static class Result extends Recognizer.Result {

        public Image getFullDocumentImage() {
            return null;
        }

        public MrzResult getMrzResult() {
            return null;
        }
    }
}
