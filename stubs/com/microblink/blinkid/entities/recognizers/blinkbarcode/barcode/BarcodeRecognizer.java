/*
 * Stand-in for the recognizer SDK's BarcodeRecognizer (com.microblink.blinkid, not served): reads
 * the enabled symbologies from the frame with ZXing.
 */
package com.microblink.blinkid.entities.recognizers.blinkbarcode.barcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.microblink.blinkid.entities.recognizers.Recognizer;
import com.microblink.blinkid.entities.recognizers.blinkbarcode.BarcodeType;
import com.microblink.blinkid.entities.recognizers.blinkbarcode.FrameBarcodeReader;

import java.util.EnumSet;

public class BarcodeRecognizer extends Recognizer<BarcodeRecognizer.Result> {

    private final EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);

    public BarcodeRecognizer() {
        super(new Result());
    }

    public void setScanQrCode(boolean scan) {
        enable(BarcodeFormat.QR_CODE, scan);
    }

    public void setScanEan8(boolean scan) {
        enable(BarcodeFormat.EAN_8, scan);
    }

    public void setScanEan13(boolean scan) {
        enable(BarcodeFormat.EAN_13, scan);
    }

    public void setScanCode39(boolean scan) {
        enable(BarcodeFormat.CODE_39, scan);
    }

    public void setScanCode128(boolean scan) {
        enable(BarcodeFormat.CODE_128, scan);
    }

    public void setScanPdf417(boolean scan) {
        enable(BarcodeFormat.PDF_417, scan);
    }

    private void enable(BarcodeFormat format, boolean scan) {
        if (scan) {
            formats.add(format);
        } else {
            formats.remove(format);
        }
    }

    @Override
    public void recognize(Bitmap frame) {
        com.google.zxing.Result read = formats.isEmpty() ? null : FrameBarcodeReader.read(frame, formats, false);
        Result result = new Result();
        if (read != null) {
            result.barcodeType = FrameBarcodeReader.toBarcodeType(read.getBarcodeFormat());
            result.stringData = read.getText();
            result.setResultState(Result.State.Valid);
        }
        setResult(result);
    }

    /**
     * This stub's result has no getRawData or isUncertain, which the SDK's
     * BarcodeRecognizer.Result provides, and its state is only ever Empty or Valid.
     */
    public static class Result extends Recognizer.Result {

        private BarcodeType barcodeType = BarcodeType.None;
        private String stringData;

        public BarcodeType getBarcodeType() {
            return barcodeType;
        }

        public String getStringData() {
            return stringData;
        }
    }
}
