package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.microblink.blinkid.directApi.RecognizerRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Test input: camera frames showing a card, and an extractor past its licence check.
 */
public final class Frames {

    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    private Frames() {
    }

    /**
     * A light frame with a dark ID-1 card (400 x 252) in its middle; with qr, the card carries a QR
     * code of that text; with photo, a light 120 x 160 photo at its left.
     */
    public static Bitmap card(String qr, boolean photo) throws WriterException {
        int[] pixels = new int[WIDTH * HEIGHT];
        Arrays.fill(pixels, Color.rgb(225, 225, 225));
        for (int y = 114; y < 366; y++) {
            Arrays.fill(pixels, y * WIDTH + 120, y * WIDTH + 520, Color.rgb(40, 60, 90));
            if (photo && y >= 150 && y < 310) {
                Arrays.fill(pixels, y * WIDTH + 150, y * WIDTH + 270, Color.rgb(200, 170, 150));
            }
        }
        if (qr != null) {
            BitMatrix code = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 180, 180);
            for (int y = 0; y < 180; y++) {
                for (int x = 0; x < 180; x++) {
                    pixels[(150 + y) * WIDTH + 320 + x] = code.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
        }
        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        frame.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        return frame;
    }

    public static Bitmap card(String qr) throws WriterException {
        return card(qr, false);
    }

    public static Bitmap blank() {
        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(225, 225, 225));
        return frame;
    }

    /**
     * Waits for the manager's background load.
     */
    public static DocumentManager loaded(DocumentManager manager) throws InterruptedException {
        for (int i = 0; i < 500 && !manager.isReady(); i++) {
            Thread.sleep(10);
        }
        if (!manager.isReady()) {
            throw new AssertionError("document definitions not loaded");
        }
        return manager;
    }

    /**
     * The recognizer SDK refuses every licence, so create stops at its check. This does what
     * create does past it: keep the context and documents, take the runner, build the custom
     * rules.
     */
    public static BlinkIdDocumentExtractor pastLicenceCheck(Context context, DocumentManager documents) throws Exception {
        BlinkIdDocumentExtractor extractor = new BlinkIdDocumentExtractor();
        set(extractor, "appContext", context);
        set(extractor, "documentManager", documents);
        set(extractor, "recognizerRunner", RecognizerRunner.getSingletonInstance());
        Method rules = BlinkIdDocumentExtractor.class.getDeclaredMethod("buildCustomRules", DocumentManager.class);
        rules.setAccessible(true);
        set(extractor, "customRules", rules.invoke(extractor, documents));
        return extractor;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
