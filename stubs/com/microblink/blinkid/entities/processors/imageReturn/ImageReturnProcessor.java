/*
 * Stand-in for the recognizer SDK's ImageReturnProcessor (com.microblink.blinkid, not served): a
 * processor that returns the image it is given.
 */
package com.microblink.blinkid.entities.processors.imageReturn;

import android.graphics.Bitmap;

import com.microblink.blinkid.entities.processors.Processor;
import com.microblink.blinkid.image.Image;

public class ImageReturnProcessor extends Processor<ImageReturnProcessor.Result> {

    public ImageReturnProcessor() {
        super(new Result());
    }

    @Override
    public void process(Bitmap document) {
        Result result = new Result();
        if (document != null) {
            result.rawImage = new Image(document);
            result.setResultState(Result.State.Valid);
        }
        setResult(result);
    }

    public static class Result extends Processor.Result {

        private Image rawImage;

        public Image getRawImage() {
            return rawImage;
        }
    }
}
