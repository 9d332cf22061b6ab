/*
 * Stand-in for the recognizer SDK's DocumentFaceRecognizer (com.microblink.blinkid, not served):
 * finds a document with a face on it. This stand-in reads none from a frame: its result stays
 * Empty, and its settings are accepted and have no effect.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.documentface;

import com.microblink.blinkid.entities.recognizers.Recognizer;
import com.microblink.blinkid.image.Image;

public class DocumentFaceRecognizer extends Recognizer<DocumentFaceRecognizer.Result> {

    public DocumentFaceRecognizer() {
        super(new Result());
    }

    public void setReturnFullDocumentImage(boolean value) {
    }

    public void setFullDocumentImageDpi(int dpi) {
    }

    public void setReturnFaceImage(boolean value) {
    }

    public void setFaceImageDpi(int dpi) {
    }

    public void setDetectorType(DocumentFaceDetectorType type) {
    }

    public static class Result extends Recognizer.Result {

        public Image getFullDocumentImage() {
            return null;
        }

        public Image getFaceImage() {
            return null;
        }
    }
}
