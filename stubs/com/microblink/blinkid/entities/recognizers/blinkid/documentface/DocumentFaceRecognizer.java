/*
 * Stand-in for the recognizer SDK's DocumentFaceRecognizer (com.microblink.blinkid, not served):
 * finds a document with a face on it. This stand-in finds the document as the DocumentDetector
 * stand-in does, in the shape of its detector type, and takes as the face the largest region of
 * the document that stands out from the document's border, is taller than wide and covers at
 * least 1/50 of it. The result is Valid once the document is found, with no face image when no
 * region qualifies. The image settings are accepted and have no effect.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.documentface;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.microblink.blinkid.entities.detectors.quad.document.DocumentDetector;
import com.microblink.blinkid.entities.detectors.quad.document.DocumentSpecification;
import com.microblink.blinkid.entities.detectors.quad.document.DocumentSpecificationPreset;
import com.microblink.blinkid.entities.recognizers.Recognizer;
import com.microblink.blinkid.image.Image;

public class DocumentFaceRecognizer extends Recognizer<DocumentFaceRecognizer.Result> {

    /** Luma difference from the document's border that marks a pixel as part of a region. */
    private static final int CONTRAST = 40;

    private DocumentDetector detector = detector(DocumentFaceDetectorType.IDENTITY_CARD_TD1);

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
        detector = detector(type);
    }

    private static DocumentDetector detector(DocumentFaceDetectorType type) {
        return new DocumentDetector(DocumentSpecification.createFromPreset(type == DocumentFaceDetectorType.IDENTITY_CARD_TD1
                ? DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID1_CARD : DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID2_CARD));
    }

    @Override
    public void recognize(Bitmap frame) {
        Result result = new Result();
        setResult(result);
        Rect box = detector.detect(frame, true);
        if (box == null) {
            return;
        }
        Bitmap document = Bitmap.createBitmap(frame, box.left, box.top, box.width(), box.height());
        result.fullDocumentImage = new Image(document);
        Rect face = face(document);
        if (face != null) {
            result.faceImage = new Image(Bitmap.createBitmap(document, face.left, face.top, face.width(), face.height()));
        }
        result.setResultState(Result.State.Valid);
    }

    /**
     * The face's box in the document, or null.
     */
    private static Rect face(Bitmap document) {
        int width = document.getWidth();
        int height = document.getHeight();
        int[] pixels = new int[width * height];
        document.getPixels(pixels, 0, width, 0, 0, width, height);
        int border = DocumentDetector.borderLuma(pixels, width, height);
        boolean[] open = new boolean[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            open[i] = Math.abs(DocumentDetector.luma(pixels[i]) - border) > CONTRAST;
        }
        int[] stack = new int[pixels.length];
        Rect best = null;
        int bestSize = pixels.length / 50;
        for (int start = 0; start < pixels.length; start++) {
            if (!open[start]) {
                continue;
            }
            // one region: the pixels that stand out, joined side by side
            open[start] = false;
            stack[0] = start;
            int count = 1;
            int size = 0;
            Rect region = new Rect(width, height, -1, -1);
            while (count > 0) {
                int p = stack[--count];
                int x = p % width;
                int y = p / width;
                size++;
                region.set(Math.min(region.left, x), Math.min(region.top, y), Math.max(region.right, x + 1), Math.max(region.bottom, y + 1));
                int[] next = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
                for (int q : next) {
                    if (q >= 0 && open[q]) {
                        open[q] = false;
                        stack[count++] = q;
                    }
                }
            }
            if (region.height() > region.width() && size >= bestSize) {
                best = region;
                bestSize = size;
            }
        }
        return best;
    }

    public static class Result extends Recognizer.Result {

        private Image fullDocumentImage;
        private Image faceImage;

        public Image getFullDocumentImage() {
            return fullDocumentImage;
        }

        public Image getFaceImage() {
            return faceImage;
        }
    }
}
