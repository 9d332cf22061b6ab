package com.zaldedor.fphiselphidwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * What a capture leaves behind: its journal and its result.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureRecordsTest {

    @After
    public void tearDown() {
        WidgetPersistentData.Reset();
    }

    @Test
    public void journalRecordsEventsInOrderAsJson() throws Exception {
        EventJournal journal = new EventJournal();
        journal.putConfig("iqaSharpnessThLow", 0.5);
        journal.recordClick(1000, "buttonExit");
        journal.startPhase("tutorial", 1000);
        journal.recordClick(1100, "buttonNext");
        journal.recordSwipe(1150, "left");
        journal.startPhase("captureFront", 1200);
        IFPhiDocumentExtractor.ExtractionResult result = new IFPhiDocumentExtractor.ExtractionResult();
        result.diagnostic = IFPhiDocumentExtractor.DocumentDiagnostic.OK;
        result.iqa = new IFPhiDocumentExtractor.ImageQuality();
        result.iqa.sharpness = 0.4f;
        result.documentClass = "ES/ID";
        result.ocrFields.add("Front/ML/FirstName");
        result.documentCaptured = "ES/ANY";
        journal.recordFrameCaptured(1300, result, 40);
        result.diagnostic = IFPhiDocumentExtractor.DocumentDiagnostic.UNCERTAIN;
        journal.storeExtractionResult(result);
        journal.flushFrameCapture(1400, 0);
        journal.recordTimeout(1500, "no document");
        journal.endCurrentPhase(1600);

        JSONObject root = new JSONObject(journal.toString());
        assertEquals("selphid.executionCompleted.v1", root.getString("type"));
        JSONObject data = root.getJSONObject("data");
        assertEquals(0.5, data.getJSONObject("config").getDouble("iqaSharpnessThLow"), 0);
        JSONArray events = data.getJSONArray("events");
        String[] types = {"beginPhase", "click", "swipe", "endPhase", "beginPhase", "documentFrameCaptured", "documentFrameCaptured", "timeout", "endPhase"};
        assertEquals(types.length, events.length());
        for (int i = 0; i < types.length; i++) {
            assertEquals("selphid." + types[i] + ".v1", events.getJSONObject(i).getString("type"));
        }
        assertEquals("buttonNext", events.getJSONObject(1).getJSONObject("clickData").getString("element"));
        assertEquals("tutorial", events.getJSONObject(3).getJSONObject("endPhaseData").getString("name"));
        JSONObject frame = events.getJSONObject(5);
        assertEquals(40, frame.getLong("duration"));
        JSONObject frameData = frame.getJSONObject("documentFrameCapturedData");
        assertEquals("OK", frameData.getString("diagnostic"));
        assertFalse(frameData.getBoolean("iqaSharpnessInRange"));
        assertEquals(1, frameData.getInt("ocrFields"));
        assertEquals("ES/ANY", frameData.getString("documentCaptured"));
        JSONObject flushed = events.getJSONObject(6).getJSONObject("documentFrameCapturedData");
        assertEquals("UNCERTAIN", flushed.getString("diagnostic"));
        assertFalse(flushed.has("documentCaptured"));
    }

    @Test
    public void resultCrossesAParcelWholeWithItsException() {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("Front/BARCODE/BarcodeData", "ID 1");
        WidgetSelphIDResult done = new WidgetSelphIDResult(fields);
        WidgetSelphIDResult back = roundTrip(done);
        assertEquals(fields, back.ocrResults);
        assertNull(back.getException());
        assertNull(back.getDocumentTypeCaptured());

        WidgetSelphIDResult refused = roundTrip(new WidgetSelphIDResult(
                new WidgetException(WidgetExceptionType.ExtractionLicenseError, "Licence key refused"), "capture", 50, "NONE"));
        assertEquals(WidgetExceptionType.ExtractionLicenseError, refused.getException().getExceptionType());
        assertEquals("Licence key refused", refused.getException().getMessage());
        assertEquals("capture", refused.getLastActionBeforeClose());
        assertEquals(50, refused.getCaptureProgress());
        assertEquals("NONE", refused.getTimeoutDiagnostic());

        // an exception without a type comes back as Unknown
        WidgetSelphIDResult untyped = roundTrip(new WidgetSelphIDResult(new WidgetException()));
        assertEquals(WidgetExceptionType.Unknown, untyped.getException().getExceptionType());
    }

    private static WidgetSelphIDResult roundTrip(WidgetSelphIDResult result) {
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WidgetSelphIDResult read = WidgetSelphIDResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }
}
