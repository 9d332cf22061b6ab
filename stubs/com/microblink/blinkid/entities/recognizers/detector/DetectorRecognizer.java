/*
 * Stand-in for the recognizer SDK's DetectorRecognizer (com.microblink.blinkid, not served): a
 * recognizer that finds a document with its detector and runs its templating classes on it.
 */
package com.microblink.blinkid.entities.recognizers.detector;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.microblink.blinkid.entities.detectors.quad.document.DocumentDetector;
import com.microblink.blinkid.entities.recognizers.Recognizer;
import com.microblink.blinkid.entities.recognizers.templating.TemplatingClass;

public class DetectorRecognizer extends Recognizer<DetectorRecognizer.Result> {

    private final DocumentDetector detector;
    private TemplatingClass[] templatingClasses = new TemplatingClass[0];
    private boolean allowFlippedRecognition;

    public DetectorRecognizer(DocumentDetector detector) {
        super(new Result());
        this.detector = detector;
    }

    public void setTemplatingClasses(TemplatingClass... templatingClasses) {
        this.templatingClasses = templatingClasses;
    }

    public void setAllowFlippedRecognition(boolean allow) {
        allowFlippedRecognition = allow;
    }

    @Override
    public void recognize(Bitmap frame) {
        Rect box = detector.detect(frame, allowFlippedRecognition);
        if (box == null) {
            reset();
            return;
        }
        // Unlike the SDK, which dewarps the detected quadrilateral, this stub cuts an upright box,
        // so a tilted card reaches the processors still skewed.
        Bitmap document = Bitmap.createBitmap(frame, box.left, box.top, box.width(), box.height());
        for (TemplatingClass templatingClass : templatingClasses) {
            templatingClass.process(document);
        }
        getResult().setResultState(Result.State.Valid);
    }

    public static class Result extends Recognizer.Result {
    }
}
