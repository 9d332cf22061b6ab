/*
 * Stand-in for the recognizer SDK's Pdf417Recognizer (com.microblink.blinkid, not served): reads a
 * PDF417 barcode from the frame with ZXing.
 */
package com.microblink.blinkid.entities.recognizers.blinkbarcode.pdf417;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.microblink.blinkid.entities.recognizers.Recognizer;
import com.microblink.blinkid.entities.recognizers.blinkbarcode.FrameBarcodeReader;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

public class Pdf417Recognizer extends Recognizer<Pdf417Recognizer.Result> {

    private boolean scanInverse;

    public Pdf417Recognizer() {
        super(new Result());
    }

    /**
     * ZXing reports no partial reads, so there is nothing uncertain to accept.
     */
    public void setScanUncertain(boolean scanUncertain) {
    }

    public void setScanInverse(boolean scanInverse) {
        this.scanInverse = scanInverse;
    }

    @Override
    public void recognize(Bitmap frame) {
        com.google.zxing.Result read = FrameBarcodeReader.read(frame, EnumSet.of(BarcodeFormat.PDF_417), scanInverse);
        Result result = new Result();
        if (read != null) {
            result.stringData = read.getText();
            result.rawData = read.getRawBytes() != null ? read.getRawBytes() : read.getText().getBytes(StandardCharsets.UTF_8);
            result.setResultState(Result.State.Valid);
        }
        setResult(result);
    }

    /**
     * This stub's result has no isUncertain, which the SDK's Pdf417Recognizer.Result provides, and
     * its state is only ever Empty or Valid.
     */
    public static class Result extends Recognizer.Result {

        private String stringData = "";
        private byte[] rawData = new byte[0];

        public String getStringData() {
            return stringData;
        }

        public byte[] getRawData() {
            return rawData;
        }
    }
}
