/*
 * Stand-in for the recognizer SDK's FrameBarcodeReader (com.microblink.blinkid, not served): the
 * barcode reading the barcode recognizers share: ZXing decodes the frame.
 */
package com.microblink.blinkid.entities.recognizers.blinkbarcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public final class FrameBarcodeReader {

    private FrameBarcodeReader() {
    }

    /**
     * The first barcode of one of the formats found in the frame, or null.
     */
    public static Result read(Bitmap frame, Collection<BarcodeFormat> formats, boolean alsoInverted) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (alsoInverted) {
            hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(image, hints);
        } catch (NotFoundException e) {
            return null;
        }
    }

    public static BarcodeType toBarcodeType(BarcodeFormat format) {
        switch (format) {
            case QR_CODE:
                return BarcodeType.QRCode;
            case EAN_8:
                return BarcodeType.EAN8;
            case EAN_13:
                return BarcodeType.EAN13;
            case CODE_39:
                return BarcodeType.Code39;
            case CODE_128:
                return BarcodeType.Code128;
            case PDF_417:
                return BarcodeType.PDF417;
            default:
                return BarcodeType.None;
        }
    }
}
