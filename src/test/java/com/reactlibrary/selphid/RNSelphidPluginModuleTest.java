/*
 * Drives the React Native bridge module as a host would: a call such as startCapture builds a
 * widget configuration from string arguments and a config map, then launches the widget activity.
 * Each result is delivered through the React context's onActivityResult and settles the pending
 * promise. A successful result resolves the promise with a map, and bad input or a missing result
 * rejects it. WidgetRun bundles the module, host activity, React context and a promise whose
 * outcome lands in its resolved or rejected fields. Widget state lives in the WidgetPersistentData
 * singleton, which every test reads or writes, so it is reset after each one.
 */
package com.reactlibrary.selphid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableNativeMap;
import com.zaldedor.fphiselphidwidgetcore.Frames;
import com.zaldedor.fphiselphidwidgetcore.WidgetException;
import com.zaldedor.fphiselphidwidgetcore.WidgetExceptionType;
import com.zaldedor.fphiselphidwidgetcore.WidgetPersistentData;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDConfiguration;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentType;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDResult;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDScanMode;
import com.zaldedor.fphiselphidwidgetcore.WidgetTimeout;
import com.zaldedor.selphid.Widget;
import com.zaldedor.selphid.WidgetRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.HashMap;

/**
 * The bridge as the host calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class RNSelphidPluginModuleTest {

    /**
     * Request code under which the tests hand activity results back to the module; a result under
     * another code would not reach the pending capture promise these tests check.
     */
    private static final int REQUEST = 29100;

    /**
     * The persistent-data singleton keeps testing images, front images, tokens and the listener
     * between calls, and Robolectric's camera list is static, so both are cleared to keep one
     * test's state out of the next.
     */
    @After
    public void tearDown() {
        WidgetPersistentData.Reset();
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Positional arguments become typed fields: "1" becomes initialMessageType 1, "false" and
     * "true" become the two flags, "specific" becomes SMSpecific and "timeout_long" becomes Long.
     * The Barcode entry ends up in the extraction options.
     */
    @Test
    public void startCaptureStartsTheWidgetWithTheConfigurationOfItsArguments() {
        WidgetRun run = new WidgetRun();
        run.module.startCapture("bundle.zip", "1", "false", "true", WidgetRun.config("license", "KEY", "documentType", "DTPassport",
                "scanMode", "specific", "country", "ES", "timeout", "timeout_long", "Barcode", "QRCODE", "imageQuality", "80"), run.promise());
        Intent started = shadowOf(run.host).getNextStartedActivityForResult().intent;
        assertEquals(Widget.class.getName(), started.getComponent().getClassName());
        WidgetSelphIDConfiguration configuration = started.getParcelableExtra("configuration");
        assertEquals("bundle.zip", configuration.resourcesPath);
        assertEquals(1, configuration.initialMessageType);
        assertFalse(configuration.showProgress);
        assertTrue(configuration.showStatus);
        assertEquals("KEY", configuration.license);
        assertEquals(WidgetSelphIDDocumentType.DTPassport, configuration.documentType);
        assertEquals(WidgetSelphIDScanMode.SMSpecific, configuration.scanMode);
        assertEquals("ES", configuration.country);
        assertEquals(WidgetTimeout.Long, configuration.timeout);
        assertEquals("{Barcode=QRCODE}", configuration.extractionOptions.toString());
        assertTrue(WidgetPersistentData.getInstance().getIFPhiWidgetSelphIDEventListener() instanceof RNSelphidEventListener);

        // An unrecognized scanMode text rejects the promise, with the offending value in the
        // message, instead of falling back to a default.
        run.module.startCapture("", "0", "", "", WidgetRun.config("scanMode", "anything"), run.promise());
        assertEquals("8203: Unknown scanMode 'anything'", run.rejected);
    }

    /**
     * startTest loads a named image and startTestBase64 decodes a data URL; either way the bitmap
     * becomes the widget's testing image before the activity starts. The 800 width is that of the
     * named test document.
     */
    @Test
    public void testImagesGoToTheWidgetAndBadOnesReject() {
        WidgetRun run = new WidgetRun();
        run.module.startTest("", "0", "", "", WidgetRun.config(), "selphid-test-document.png", run.promise());
        assertEquals(800, WidgetPersistentData.getInstance().getTestingImage().getWidth());
        assertTrue(shadowOf(run.host).getNextStartedActivityForResult() != null);

        run.module.startTestBase64("", "0", "", "", WidgetRun.config(), WidgetRun.dataUrl(Frames.blank()), run.promise());
        assertEquals(Frames.WIDTH, WidgetPersistentData.getInstance().getTestingImage().getWidth());

        // Rejection messages carry the failing image name, or a fixed text for undecodable
        // base-64.
        run.module.startTest("", "0", "", "", WidgetRun.config(), "no-such-image.png", run.promise());
        assertEquals("8203: no-such-image.png", run.rejected);
        run.module.startTestBase64("", "0", "", "", WidgetRun.config(), "data:image/png;base64,not base64!", run.promise());
        assertEquals("8203: bad base-64", run.rejected);
    }

    /**
     * Camera ids resolve as a list rendered to a string, here the two ids registered on the shadow
     * camera.
     */
    @Test
    public void camerasVersionAndTokens() {
        WidgetRun run = new WidgetRun();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        run.module.getDeviceCameras(run.promise());
        assertEquals("[0, 1]", run.resolved);

        run.module.tokenize(null, run.promise());
        assertEquals("8203: Nothing to tokenize", run.rejected);
    }

    /**
     * Each row gives the exception type, the expected finishStatus and the expected errorType. For
     * example, StoppedManually gives 3 and 2 and Timeout gives 4 and 2, while the other errors all
     * finish with 2 and carry errorType 3 to 9. Unknown gives 2 and 1.
     */
    @Test
    public void promiseMapForEachWayACaptureEnds() throws Exception {
        WidgetRun run = new WidgetRun();
        Object[][] cases = {
                {WidgetExceptionType.StoppedManually, 3, 2}, {WidgetExceptionType.Timeout, 4, 2},
                {WidgetExceptionType.CameraPermissionDenied, 2, 3}, {WidgetExceptionType.SettingsPermissionDenied, 2, 4},
                {WidgetExceptionType.HardwareError, 2, 5}, {WidgetExceptionType.ExtractionLicenseError, 2, 6},
                {WidgetExceptionType.UnexpectedCaptureError, 2, 7}, {WidgetExceptionType.ControlNotInitializedError, 2, 8},
                {WidgetExceptionType.BadExtractorConfiguration, 2, 9}, {WidgetExceptionType.Unknown, 2, 1}};
        // A front image is stored before the loop, so its absence from each failure map shows that
        // images are not read on failure, not that there was none to read.
        WidgetPersistentData.getInstance().setFrontDocumentImage(Frames.blank());
        for (Object[] c : cases) {
            HashMap<String, Object> map = deliver(run, WidgetRun.config(), new WidgetSelphIDResult(
                    new WidgetException((WidgetExceptionType) c[0], "why"), "UCWaitingCapture", 50, "DOCUMENT_NOT_DETECTED"));
            assertEquals(c[0].toString(), c[1], map.get("finishStatus"));
            assertEquals(c[0].toString(), c[2], map.get("errorType"));
            assertEquals(50, map.get("captureProgress"));
            // The diagnostic text passes through only for Timeout and is null for every other
            // exception type.
            assertEquals(c[0] == WidgetExceptionType.Timeout ? "DOCUMENT_NOT_DETECTED" : null, map.get("timeoutDiagnostic"));
            // no images or tokens read when a capture did not end well
            assertFalse(map.containsKey("frontDocumentImage"));
        }

        // A success finishes with status 1 and shares errorType 2 with the stopped and timeout
        // cases. errorMessage is present but null. The fields are serialized as JSON, with "/"
        // escaped as "\/". The OCR token is read from persistent data.
        HashMap<String, String> fields = new HashMap<>();
        fields.put("Front/VIZ/FirstName", "MARIA");
        WidgetPersistentData.getInstance().setTokenOCR("token");
        HashMap<String, Object> ok = deliver(run, WidgetRun.config(), new WidgetSelphIDResult(fields));
        assertEquals(1, ok.get("finishStatus"));
        assertEquals(2, ok.get("errorType"));
        assertTrue(ok.containsKey("errorMessage"));
        assertNull(ok.get("errorMessage"));
        assertEquals("{\"Front\\/VIZ\\/FirstName\":\"MARIA\"}", ok.get("documentData"));
        assertEquals("token", ok.get("tokenOCR"));
        // No back image was stored, so the success map leaves that key out entirely rather than
        // holding null.
        assertFalse(ok.containsKey("backDocumentImage"));

        // A cancelled result whose intent has no "result" extra rejects the capture promise.
        run.module.startCapture("", "0", "", "", WidgetRun.config(), run.promise());
        run.reactContext.onActivityResult(run.host, REQUEST, Activity.RESULT_CANCELED, new Intent());
        assertEquals("8203: Error: Widget result is null.", run.rejected);
    }

    /**
     * Each call gets its own Kept so the outcomes can be told apart. The version, camera and
     * tokenize calls settle their own promises at once, and the capture promise is settled only by
     * the later activity result. Cameras give "[]" here because no camera info was registered.
     */
    @Test
    public void callsDuringACaptureLeaveItsPromiseToTheCaptureResult() throws Exception {
        WidgetRun run = new WidgetRun();
        Kept capture = new Kept();
        Kept version = new Kept();
        Kept cameras = new Kept();
        Kept token = new Kept();
        run.module.startCapture("", "0", "", "", WidgetRun.config(), capture);
        run.module.getVersion(version);
        run.module.getDeviceCameras(cameras);
        run.module.tokenize(null, token);
        run.reactContext.onActivityResult(run.host, REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("result", new WidgetSelphIDResult(new HashMap<String, String>())));
        assertEquals(1, ((WritableNativeMap) capture.resolved).toHashMap().get("finishStatus"));
        assertTrue(((WritableNativeMap) version.resolved).toHashMap().containsKey("version"));
        assertEquals("[]", cameras.resolved);
        assertEquals("8203: Nothing to tokenize", token.rejected);
    }

    /**
     * Records a promise's outcome, formatting a rejection as "code: message" so it matches the
     * strings the tests compare.
     */
    private static final class Kept implements Promise {
        Object resolved;
        String rejected;

        @Override
        public void resolve(Object value) {
            resolved = value;
        }

        @Override
        public void reject(String code, String message) {
            rejected = code + ": " + message;
        }
    }

    /**
     * Byte 0 being 0xFF matches the JPEG start marker, and byte 1 being 'P' matches the PNG
     * signature. Quality 120 yields exactly the default string, and quality 10 yields a shorter
     * one.
     */
    @Test
    public void imagesComeInTheRequestedFormatAndQuality() throws Exception {
        WidgetRun run = new WidgetRun();
        Bitmap image = Frames.card("IMAGE QUALITY");
        WidgetPersistentData.getInstance().setFrontDocumentImage(image);
        // JPEG at 95 when nothing is asked for, and for a quality out of 0..100
        String byDefault = image(run, WidgetRun.config());
        assertEquals((byte) 0xFF, Base64.decode(byDefault, Base64.DEFAULT)[0]);
        assertEquals(byDefault, image(run, WidgetRun.config("imageQuality", "120")));
        assertTrue(image(run, WidgetRun.config("imageQuality", "10")).length() < byDefault.length());
        assertEquals('P', Base64.decode(image(run, WidgetRun.config("compressFormat", "image/png")), Base64.DEFAULT)[1]);
    }

    /**
     * Runs a successful empty-field capture under the given config and returns the base-64 front
     * image from the resolved map.
     */
    private String image(WidgetRun run, WritableNativeMap config) {
        return (String) deliver(run, config, new WidgetSelphIDResult(new HashMap<String, String>())).get("frontDocumentImage");
    }

    /**
     * A capture started with this configuration, ending with this result.
     */
    private HashMap<String, Object> deliver(WidgetRun run, WritableNativeMap config, WidgetSelphIDResult result) {
        // The capture is started first so the module holds this promise and this config when the
        // RESULT_OK intent arrives. The resolved map is then read back from the promise.
        run.module.startCapture("", "0", "", "", config, run.promise());
        run.reactContext.onActivityResult(run.host, REQUEST, Activity.RESULT_OK, new Intent().putExtra("result", result));
        return ((WritableNativeMap) run.resolved).toHashMap();
    }
}
