package com.zaldedor.fphiselphidwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.zaldedor.fphiselphidwidgetcore.IFPhiDocumentExtractor.DocumentDiagnostic;
import com.zaldedor.fphiselphidwidgetcore.IFPhiDocumentExtractor.ExtractionResult;
import com.zaldedor.fphiselphidwidgetcore.IFPhiDocumentExtractor.ImageRotation;
import com.zaldedor.fphiselphidwidgetcore.IFPhiDocumentExtractor.StatusCode;
import com.zaldedor.fphiselphidwidgetcore.IFPhiDocumentExtractor.StatusResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class BlinkIdDocumentExtractorTest {

    private Context context;
    private BlinkIdDocumentExtractor extractor;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (extractor != null) {
            extractor.destroy();
        }
    }

    @Test
    public void createReportsLicenceErrorForAnyKey() throws Exception {
        DocumentManager documents = Frames.loaded(new DocumentManager("selphid-widget-resources.zip", WidgetSelphIDDocumentType.DTIDCard, context));
        IFPhiDocumentExtractor holderExtractor = new DocumentExtractorHolder("http://127.0.0.1:1").getExtractor();
        for (String licence : new String[]{"0123456789abcdefghijklmnopqrstuvwxyz", "{\"MB\":\"0123456789abcdefghijklmnopqrstuvwxyz\"}"}) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("Context", context);
            params.put("DocumentManager", documents);
            params.put("License", licence);
            ArrayList<StatusResult> statuses = new ArrayList<>();
            holderExtractor.create(params, statuses::add);
            assertEquals(1, statuses.size());
            assertEquals(StatusCode.LICENSE_ERROR, statuses.get(0).code);
            // stopped at the check: the licence is not masked
            assertEquals(licence, params.get("License"));
        }
    }

    @Test
    public void capturesFrontThenBackWithFieldsImagesAndQuality() throws Exception {
        start(WidgetSelphIDDocumentType.DTIDCard, false);
        setup("ES", WidgetSelphIDDocumentType.DTIDCard, WidgetSelphIDDocumentSide.DSFront, "Barcode", "QRCODE");

        ExtractionResult front = extract(Frames.card("ID 12345678Z"), System.currentTimeMillis());
        assertEquals(DocumentDiagnostic.OK, front.diagnostic);
        assertEquals("QRCode", front.fields.get("Front/BARCODE/BarcodeType"));
        assertEquals("ID 12345678Z", front.fields.get("Front/BARCODE/BarcodeData"));
        Bitmap document = front.images.get("DocumentFrontImage");
        assertEquals(400, document.getWidth());
        assertEquals(252, document.getHeight());
        assertEquals(Frames.WIDTH, front.images.get("RawDocumentImage").getWidth());
        assertEquals("ES", front.country);
        assertEquals(WidgetSelphIDDocumentType.DTIDCard, front.documentType);
        assertEquals("ES/ANY", front.documentKey);
        assertTrue(front.hasBackSide);
        assertTrue(front.quality.darkness > 50);
        assertTrue(front.quality.score >= 95);

        extractor.startExtraction();
        setup("ES", WidgetSelphIDDocumentType.DTIDCard, WidgetSelphIDDocumentSide.DSBack, "Barcode", "QRCODE");
        ExtractionResult back = extract(Frames.card("BACK 1"), System.currentTimeMillis());
        assertEquals(DocumentDiagnostic.OK, back.diagnostic);
        assertEquals("BACK 1", back.fields.get("Back/BARCODE/BarcodeData"));
        assertEquals("ID 12345678Z", back.fields.get("Front/BARCODE/BarcodeData"));
        assertNotNull(back.images.get("DocumentBackImage"));
        assertFalse(back.hasBackSide);

        extractor.resetExtraction();
        extractor.startExtraction();
        setup("ES", WidgetSelphIDDocumentType.DTIDCard, WidgetSelphIDDocumentSide.DSFront, "Barcode", "QRCODE");
        assertEquals(DocumentDiagnostic.DOCUMENT_NOT_DETECTED, extract(Frames.blank(), System.currentTimeMillis()).diagnostic);
    }

    @Test
    public void diagnosticsForMissingDocumentParts() throws Exception {
        start(WidgetSelphIDDocumentType.DTIDCard, false);
        setup("ES", WidgetSelphIDDocumentType.DTIDCard, WidgetSelphIDDocumentSide.DSFront, "Barcode", "QRCODE");
        long now = System.currentTimeMillis();
        // a card without its mandatory barcode
        assertEquals(DocumentDiagnostic.MANDATORY_BARCODE_MISSING, extract(Frames.card(null), now).diagnostic);
        // every key tried once: later frames are not captured
        ExtractionResult late = extract(Frames.card("X"), now);
        assertEquals(DocumentDiagnostic.UNABLE_TO_CAPTURE, late.diagnostic);

        // the face recognizer finds the document and the photo on it; a required face needs one
        extractor.startExtraction();
        setup("FR", WidgetSelphIDDocumentType.DTIDCard, WidgetSelphIDDocumentSide.DSFront, "Barcode", "QRCODE", "Face", "Required");
        assertEquals(DocumentDiagnostic.MANDATORY_FACE_MISSING, extract(Frames.card("X"), now).diagnostic);
        extractor.startExtraction();
        setup("IT", WidgetSelphIDDocumentType.DTIDCard, WidgetSelphIDDocumentSide.DSFront, "Barcode", "QRCODE", "Face", "Optional");
        ExtractionResult face = extract(Frames.card("X", true), now);
        assertEquals(DocumentDiagnostic.OK, face.diagnostic);
        assertEquals(120, face.images.get("FaceImage").getWidth());
        assertEquals(400, face.images.get("DocumentFrontImage").getWidth());
    }

    @Test
    public void timedCaptureIsUncertainFirstThenWaitsForOptionalResults() throws Exception {
        start(WidgetSelphIDDocumentType.DTPassport, true);
        setup("ALL", WidgetSelphIDDocumentType.DTPassport, WidgetSelphIDDocumentSide.DSFront, "Barcode", "QRCODE Optional Timeout 3");
        long first = System.currentTimeMillis();
        assertEquals(DocumentDiagnostic.UNCERTAIN, extract(Frames.card(null), first).diagnostic);
        assertEquals(DocumentDiagnostic.OPTIONAL_RESULT_MISSING, extract(Frames.card(null), first + 2500).diagnostic);
        ExtractionResult done = extract(Frames.card(null), first + 3500);
        assertEquals(DocumentDiagnostic.OK, done.diagnostic);
        // passports have no back side in the document definitions, in any country
        assertFalse(done.hasBackSide);
        assertNull(done.fields.get("Front/BARCODE/BarcodeData"));
    }

    @Test
    public void aRegionOfInterestIsGrownFromItsOwnBoundsOnEveryFrame() throws Exception {
        start(WidgetSelphIDDocumentType.DTIDCard, true);
        // 100 px from the left and top, 60 from the right and bottom: each frame grows it by 50
        Rect roi = new Rect(100, 100, Frames.WIDTH - 60, Frames.HEIGHT - 60);
        extractor.setupInput(Frames.WIDTH, Frames.HEIGHT, ImageRotation.UP, null, roi, true);
        setup("ES", WidgetSelphIDDocumentType.DTIDCard, WidgetSelphIDDocumentSide.DSFront, "Barcode", "QRCODE");
        long first = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            extract(Frames.card("ID 12345678Z"), first + i * 500);
        }
        assertEquals(new Rect(100, 100, Frames.WIDTH - 60, Frames.HEIGHT - 60), roi);
    }

    private void start(WidgetSelphIDDocumentType type, boolean timedCapture) throws Exception {
        DocumentManager documents = Frames.loaded(new DocumentManager("selphid-widget-resources.zip", type, context));
        extractor = Frames.pastLicenceCheck(context, documents);
        extractor.setupInput(Frames.WIDTH, Frames.HEIGHT, ImageRotation.UP, null, null, timedCapture);
        extractor.startExtraction();
    }

    private void setup(String country, WidgetSelphIDDocumentType type, WidgetSelphIDDocumentSide side, String... options) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("DocumentCountry", country);
        params.put("DocumentType", type);
        params.put("DocumentVersion", "ANY");
        params.put("DocumentSide", side);
        params.put("TravelDocument", "TD1");
        for (int i = 0; i < options.length; i += 2) {
            params.put(options[i], options[i + 1]);
        }
        assertEquals(StatusCode.OK, extractor.setupExtraction(params).code);
    }

    private ExtractionResult extract(Bitmap frame, long timestamp) {
        ExtractionResult[] out = new ExtractionResult[1];
        extractor.extract(null, frame, timestamp, new IFPhiDocumentExtractor.ResultCallback() {
            @Override
            public void onResult(String key, ExtractionResult result) {
                out[0] = result;
            }

            @Override
            public void onException(String key, Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNotNull(out[0]);
        return out[0];
    }
}
