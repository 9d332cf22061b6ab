package com.zaldedor.fphiselphidwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DocumentScriptRunnerTest {

    /** An ID card model: a title keyword on top, a name, a birth date and the document number. */
    private static final String MODEL = "{\"tc_countryISO3\":\"ESP\",\"document_name\":\"Test ID\",\"document_type\":\"IDC\",\"tc_docYear\":\"2021\","
            + "\"sides\":[{\"tc_docSide\":0,\"bbtext_ocrfields\":["
            + "{\"type\":\"static\",\"text\":\"DOCUMENTO NACIONAL\",\"bb\":{\"x\":0.05,\"y\":0.05,\"w\":0.5,\"h\":0.06}},"
            + "{\"type\":\"dynamic\",\"field\":\"FirstName\",\"bb\":{\"x\":0.4,\"y\":0.35,\"w\":0.3,\"h\":0.06}},"
            + "{\"type\":\"dynamic\",\"field\":\"DateOfBirth\",\"bb\":{\"x\":0.4,\"y\":0.55,\"w\":0.3,\"h\":0.06}},"
            + "{\"type\":\"dynamic\",\"field\":\"DocumentNumber\",\"bb\":{\"x\":0.6,\"y\":0.8,\"w\":0.3,\"h\":0.06}}]}]}";

    @After
    public void tearDown() {
        WidgetPersistentData.getInstance().getModels().clear();
    }

    @Test
    public void recognizedPageGoesThroughTheModelScript() throws Exception {
        Bitmap image = Bitmap.createBitmap(1000, 630, Bitmap.Config.ARGB_8888);
        DocumentScriptRunner runner = new DocumentScriptRunner(modelDocuments(), null);
        HashMap<String, String> fields = new HashMap<>();
        HashMap<String, TextBox> boxes = new HashMap<>();
        PageScan page = page(image,
                "DOCUMENTO", 50, 35, 300, 70, "NACIONAL", 310, 35, 520, 70,
                "MARIA", 410, 225, 560, 260,
                "01", 410, 350, 450, 385, "02", 460, 350, 500, 385, "1990", 510, 350, 600, 385,
                "12345678Z", 610, 510, 860, 545);
        assertNull(runner.processDocument(page, "ES/Test_ID", "Front", "ML", fields, boxes, new HashMap<>()));
        assertEquals("MARIA", fields.get("Front/ML/FirstName"));
        assertEquals("01/02/1990", fields.get("Front/ML/DateOfBirth"));
        assertEquals("12345678Z", fields.get("Front/ML/DocumentNumber"));
        assertEquals("ESP/IDCard/2021/Test_ID", fields.get("DocumentModel"));
        assertEquals(0.61f, boxes.get("Front/ML/DocumentNumber").left, 1e-4f);
    }

    @Test
    public void modelScriptRejectsAPageWithoutItsKeywordOrAMandatoryField() throws Exception {
        DocumentScriptRunner runner = new DocumentScriptRunner(modelDocuments(), null);
        Bitmap image = Bitmap.createBitmap(1000, 630, Bitmap.Config.ARGB_8888);
        HashMap<String, String> fields = new HashMap<>();
        fields.put("Front/ML/FirstName", "EARLIER");
        fields.put("Back/ML/Address", "KEPT");
        PageScan otherDocument = page(image, "PERMISO", 50, 35, 300, 70, "12345678Z", 610, 510, 860, 545);
        assertEquals("DocumentNotExpected", runner.processDocument(otherDocument, "ES/Test_ID", "Front", "ML", fields, new HashMap<>(), new HashMap<>()));
        // a rejection drops the side's fields only
        assertNull(fields.get("Front/ML/FirstName"));
        assertEquals("KEPT", fields.get("Back/ML/Address"));

        PageScan noNumber = page(image, "DOCUMENTO", 50, 35, 300, 70, "NACIONAL", 310, 35, 520, 70, "MARIA", 410, 225, 560, 260);
        assertEquals("InvalidDocument", runner.processDocument(noNumber, "ES/Test_ID", "Front", "ML", fields, new HashMap<>(), new HashMap<>()));
    }

    @Test
    public void scriptCommandsCorrectJumpMaskAndReject() throws Exception {
        DocumentManager documents = Frames.loaded(new DocumentManager("<selphid-widget-conf><CL><RUN><Front><ML split_by=\"lines\">"
                + "<findLineContent dst=\"label\" content=\"RUN#\" threshold=\"0.3\"/>"
                + "<jumpIfNotValid src=\"label\" dst=\"noLabel\"/>"
                + "<rejectIfNotValid src=\"label\" reason=\"NoLabel\"/>"
                + "<label src=\"noLabel\"/>"
                + "<findLineContent dst=\"raw\" content=\"@@.@@@.@@@-@\" threshold=\"2\" overwrite=\"false\"/>"
                + "<modifyIfValid src=\"raw\" dst=\"run\" op=\"T,N\"/>"
                + "<rejectIfNotValid src=\"run\" reason=\"NoRun\"/>"
                + "<findLineContent dst=\"kind\" content=\"CEDULA\" threshold=\"2\"/>"
                + "<assignFromList src=\"kind\" dst=\"kindName\" list=\"CEDULA DE IDENTIDAD,PASAPORTE\" threshold=\"0.5\"/>"
                + "<assignField src=\"run\" field=\"DocumentNumber\" mask=\"4\"/>"
                + "<assignField src=\"kind\" field=\"Kind\"/>"
                + "<assignField src=\"missing\" field=\"Missing\"/>"
                + "<assignField src=\"missing\" field=\"Absent\" ifNull=\"false\"/>"
                + "</ML></Front></RUN></CL></selphid-widget-conf>"));
        assertTrue(documents.isLoadedFromString());
        DocumentScriptRunner runner = new DocumentScriptRunner(documents, null);
        Bitmap image = Bitmap.createBitmap(1000, 630, Bitmap.Config.ARGB_8888);
        HashMap<String, String> fields = new HashMap<>();
        HashMap<String, Integer> masks = new HashMap<>();
        PageScan page = page(image, "CEDULA", 50, 35, 300, 70, "12.345.67B-K", 410, 300, 700, 340);
        assertNull(runner.processDocument(page, "CL", "RUN", "Front/ML", fields, new HashMap<>(), masks));
        assertEquals("12.345.678-K", fields.get("RUN/ML/DocumentNumber"));
        assertEquals(Integer.valueOf(4), masks.get("RUN/ML/DocumentNumber"));
        assertEquals("CEDULA", fields.get("RUN/ML/Kind"));
        assertEquals("", fields.get("RUN/ML/Missing"));
        assertTrue(!fields.containsKey("RUN/ML/Absent"));

        assertEquals("NoRun", runner.processDocument(page(image, "CEDULA", 50, 35, 300, 70), "CL", "RUN", "Front/ML", new HashMap<>(), new HashMap<>(), new HashMap<>()));
    }

    private DocumentManager modelDocuments() throws InterruptedException {
        WidgetPersistentData.getInstance().addModel(Base64.encodeToString(MODEL.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return Frames.loaded(new DocumentManager("selphid-widget-resources.zip", WidgetSelphIDDocumentType.DTIDCard, RuntimeEnvironment.getApplication()));
    }

    /**
     * A page of one-word lines: each word text, left, top, right, bottom in pixels.
     */
    static PageScan page(Bitmap image, Object... words) {
        PageScan page = new PageScan();
        page.image = image;
        TextBlock block = new TextBlock(0, 0, image.getWidth(), image.getHeight(), "");
        for (int i = 0; i < words.length; i += 5) {
            String text = (String) words[i];
            float left = (Integer) words[i + 1], top = (Integer) words[i + 2], right = (Integer) words[i + 3], bottom = (Integer) words[i + 4];
            TextLine line = new TextLine(left, top, right, bottom, text, 1);
            line.elements.add(new WordElement(left, top, right, bottom, text, 1));
            block.lines.add(line);
        }
        page.blocks.add(block);
        return page;
    }
}
