/*
 * Drives the capture widget through the React Native module as a host would. Each test builds a
 * WidgetRun, sets what that run should do (camera permission, starting past the licence check,
 * buttons to tap), calls a start method of the module with a fresh promise, and lets runWidget
 * play the widget to its end and hand the result back to the bridge. The tests then check the
 * states the widget passed through and the map the promise resolved with. WidgetPersistentData is
 * a shared singleton whose token and statistics the tests read, so it is reset after every test.
 */
package com.zaldedor.selphid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.facebook.react.bridge.WritableNativeMap;
import com.reactlibrary.selphid.RNSelphidLogModel;
import com.zaldedor.fphiselphidwidgetcore.Frames;
import com.zaldedor.fphiselphidwidgetcore.WidgetPersistentData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The capture widget run from the bridge, as the host runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @After
    public void tearDown() {
        // Without this reset, a later test would read the token, statistics and test image left by
        // an earlier one.
        WidgetPersistentData.Reset();
    }

    @Test
    public void captureFromItsStartEndsInTheLicenceError() throws Exception {
        WidgetRun run = new WidgetRun();
        // pastLicenceCheck is left false, so the widget runs its own licence check on this key,
        // and the test expects that check to refuse it.
        run.module.startCapture("", "2", "true", "true", WidgetRun.config("license", "0123456789abcdefghijklmnopqrstuvwxyz"), run.promise());
        // 60 caps the widget's clock in seconds; runWidget returns false only when the module
        // started no widget activity.
        assertTrue(run.runWidget(60));
        // the first view was shown before the extractor refused the licence
        assertEquals(Arrays.asList("UCTutorial1"), run.states);
        // The promise resolves even when the capture fails: the failure comes back as fields of
        // the map, not through reject.
        HashMap<String, Object> map = ((WritableNativeMap) run.resolved).toHashMap();
        assertEquals(2, map.get("finishStatus"));
        assertEquals(6, map.get("errorType"));
        assertEquals("Licence key refused", map.get("errorMessage"));
        // the widget's events reach the bridge's log model
        JSONObject event = new JSONObject(RNSelphidLogModel.getLogModel().getCurrentLogJSON());
        assertEquals("Finish", event.getString("type"));
        assertEquals("ExtractionLicenseError", event.getString("parameters"));
    }

    @Test
    public void deniedCameraEndsWithItsOwnError() throws Exception {
        WidgetRun run = new WidgetRun();
        run.grantCamera = false;
        // An empty config carries no licence key, yet the error type is 3, not the 6 of the
        // licence test, because the denied permission ends the run first.
        run.module.startCapture("", "0", "true", "true", WidgetRun.config(), run.promise());
        assertTrue(run.runWidget(60));
        HashMap<String, Object> map = ((WritableNativeMap) run.resolved).toHashMap();
        assertEquals(2, map.get("finishStatus"));
        assertEquals(3, map.get("errorType"));
    }

    @Test
    public void capturesBothSidesWithTheirJournalAndTheTestImageOnce() throws Exception {
        WidgetRun run = new WidgetRun();
        // With pastLicenceCheck and "0" as the second argument the states start at
        // UCWaitingCapture; the cancel test passes "2" and starts at UCTutorial1.
        run.pastLicenceCheck = true;
        // No cameraFrame is set, so this data URL image is all the widget captures from, and its
        // text is what both barcode fields must read back.
        run.module.startTestBase64("", "0", "true", "true", WidgetRun.config("Barcode", "QRCODE", "compressFormat", "PNG"), WidgetRun.dataUrl(Frames.card("ID 12345678Z")), run.promise());
        assertTrue(run.runWidget(60));
        assertEquals(Arrays.asList("UCWaitingCapture", "UCCaptureSuccessFront", "UCCaptureOtherSideTransition",
                "UCWaitingCapture", "UCCaptureSuccessBack", "UCFinish"), run.states);

        HashMap<String, Object> map = ((WritableNativeMap) run.resolved).toHashMap();
        assertEquals(1, map.get("finishStatus"));
        assertEquals(2, map.get("errorType"));
        assertEquals(100, map.get("captureProgress"));
        byte[] front = Base64.decode((String) map.get("frontDocumentImage"), Base64.DEFAULT);
        // Byte 1 of a PNG file is the 'P' of its signature, so this shows compressFormat PNG
        // reached the front image.
        assertEquals('P', front[1]);
        assertNotNull(map.get("backDocumentImage"));
        assertNotNull(map.get("rawFrontDocument"));
        JSONObject document = new JSONObject((String) map.get("documentData"));
        assertEquals("ID 12345678Z", document.getString("Front/BARCODE/BarcodeData"));
        assertEquals("ID 12345678Z", document.getString("Back/BARCODE/BarcodeData"));
        assertEquals("ALL/ANY", map.get("lastDocumentCaptured"));
        String token = WidgetPersistentData.getInstance().getTokenFrontDocument();
        assertEquals(token, map.get("tokenFrontDocument"));
        // ISO-8859-1 maps every byte to one character, so the decoded token can be searched for
        // the name whatever other bytes it holds.
        assertTrue(new String(Base64.decode(token, Base64.DEFAULT), "ISO-8859-1").contains("DocumentFrontImage"));
        // the journal holds the capture's configuration and counts and names what each frame captured
        JSONObject journal = new JSONObject(WidgetPersistentData.getInstance().getStatistics()).getJSONObject("data");
        assertEquals("QRCODE", journal.getJSONObject("config").getString("Barcode"));
        JSONObject frame = null;
        // Events without documentFrameCapturedData give null and keep the loop going; if no frame
        // has diagnostic OK, getJSONObject runs past the end and throws, failing the test.
        for (int i = 0; frame == null || !frame.getString("diagnostic").equals("OK"); i++) {
            frame = journal.getJSONArray("events").getJSONObject(i).optJSONObject("documentFrameCapturedData");
        }
        assertEquals(2, frame.getInt("ocrFields"));
        assertEquals(2, frame.getInt("imgFields"));
        assertEquals("ALL/ANY", frame.getString("documentCaptured"));

        // a test image serves one capture: the next one, with no camera frames, captures nothing
        run.module.startCapture("", "0", "true", "true", WidgetRun.config("timeout", "timeout_short"), run.promise());
        assertTrue(run.runWidget(60));
        assertEquals(4, ((WritableNativeMap) run.resolved).toHashMap().get("finishStatus"));
    }

    @Test
    public void userCancelsAndCaptureTimesOut() throws Exception {
        WidgetRun cancelled = new WidgetRun();
        cancelled.pastLicenceCheck = true;
        // Each tap waits until its button has been shown for a second after a state change, so the
        // states go 1, 2, 3, back to 2, then cancel.
        cancelled.taps.addAll(Arrays.asList("buttonNext", "buttonNext", "buttonBack", "buttonExit"));
        cancelled.module.startTestBase64("", "2", "true", "true", WidgetRun.config(), WidgetRun.dataUrl(Frames.blank()), cancelled.promise());
        assertTrue(cancelled.runWidget(60));
        assertEquals(Arrays.asList("UCTutorial1", "UCTutorial2", "UCTutorial3", "UCTutorial2", "UCCancelByUser"), cancelled.states);
        HashMap<String, Object> map = ((WritableNativeMap) cancelled.resolved).toHashMap();
        assertEquals(3, map.get("finishStatus"));
        // The tutorial state the user left from, not the final UCCancelByUser.
        assertEquals("UCTutorial2", map.get("lastActionBeforeCapture"));

        WidgetRun late = new WidgetRun();
        late.pastLicenceCheck = true;
        late.module.startTestBase64("", "0", "true", "true", WidgetRun.config("timeout", "timeout_short"), WidgetRun.dataUrl(Frames.blank()), late.promise());
        assertTrue(late.runWidget(60));
        assertEquals(Arrays.asList("UCWaitingCapture", "UCTimeout"), late.states);
        map = ((WritableNativeMap) late.resolved).toHashMap();
        assertEquals(4, map.get("finishStatus"));
        assertEquals("DOCUMENT_NOT_DETECTED", map.get("timeoutDiagnostic"));
    }
}
