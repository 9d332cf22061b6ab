package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zaldedor.fphiselphidwidgetcore.IFPhiDocumentExtractor.ExtractionResult;
import com.zaldedor.fphiselphidwidgetcore.IFPhiDocumentExtractor.ImageRotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Start of the extraction side: creates the extractor with -Dlicence (the recognizer SDK refuses
 * it), then, past that check, captures one side of -Ddocument (a type: DTIDCard, DTPassport...) in
 * -Dcountry on a frame: -Dframe (an image file) or, without it, a drawn card with the QR code
 * -Dqr and, with -Dphoto=true, a photo. -Doptions are the setup options, e.g.
 * "Barcode=QRCODE;Face=Optional". Prints what comes back. Run with mvn -B -q test
 * -Dtest=DocumentExtractionLauncher -Dsurefire.failIfNoSpecifiedTests=false -D...
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentExtractionLauncher {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WidgetSelphIDDocumentType type = WidgetSelphIDDocumentType.valueOf(System.getProperty("document", "DTIDCard"));
        DocumentManager documents = Frames.loaded(new DocumentManager("selphid-widget-resources.zip", type, context));

        HashMap<String, Object> params = new HashMap<>();
        params.put("Context", context);
        params.put("DocumentManager", documents);
        params.put("License", System.getProperty("licence", ""));
        new DocumentExtractorHolder("").getExtractor().create(params,
                status -> System.out.println("create: " + status.code + " (" + status.message + ")"));

        String file = System.getProperty("frame");
        byte[] bytes = file != null ? Files.readAllBytes(Paths.get(file)) : null;
        Bitmap frame = file != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : Frames.card(System.getProperty("qr"), Boolean.getBoolean("photo"));
        BlinkIdDocumentExtractor extractor = Frames.pastLicenceCheck(context, documents);
        extractor.setupInput(frame.getWidth(), frame.getHeight(), ImageRotation.UP, null, null, false);
        extractor.startExtraction();
        HashMap<String, Object> setup = new HashMap<>();
        setup.put("DocumentCountry", System.getProperty("country", "ES"));
        setup.put("DocumentType", type);
        setup.put("DocumentVersion", "ANY");
        setup.put("DocumentSide", WidgetSelphIDDocumentSide.valueOf(System.getProperty("side", "DSFront")));
        setup.put("TravelDocument", "TD1");
        for (String option : System.getProperty("options", "").split(";")) {
            if (!option.isEmpty()) {
                String[] pair = option.split("=", 2);
                setup.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        System.out.println("past the licence check, setupExtraction: " + extractor.setupExtraction(setup).code);
        extractor.extract(null, frame, System.currentTimeMillis(), new IFPhiDocumentExtractor.ResultCallback() {
            @Override
            public void onResult(String key, ExtractionResult result) {
                System.out.println("frame " + frame.getWidth() + "x" + frame.getHeight() + " -> key " + key + ": " + result.diagnostic);
                System.out.println("  country " + result.country + ", type " + result.documentType + ", document " + result.documentKey + ", back side " + result.hasBackSide);
                for (Map.Entry<String, String> field : new TreeMap<>(result.fields).entrySet()) {
                    System.out.println("  field " + field.getKey() + " = " + field.getValue());
                }
                for (Map.Entry<String, Bitmap> image : new TreeMap<>(result.images).entrySet()) {
                    System.out.println("  image " + image.getKey() + " " + image.getValue().getWidth() + "x" + image.getValue().getHeight());
                }
                if (result.quality != null) {
                    System.out.printf("  quality: darkness %.1f, luminance %.1f, score %.1f, confidence %.1f%n",
                            result.quality.darkness, result.quality.luminance, result.quality.score, result.quality.confidence);
                }
            }

            @Override
            public void onException(String key, Exception e) {
                System.out.println("frame -> exception: " + e);
            }
        });
        extractor.destroy();
    }
}
