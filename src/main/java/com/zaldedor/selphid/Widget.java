/*
 * Runs one document capture as a small state machine driven by a main-thread tick: onCreate or the
 * permission answer calls start, which opens the frame source and posts tick, and each step
 * creates the extractor once the documents are loaded, sends one frame at a time while in
 * UCWaitingCapture and redraws the screen. Extractor callbacks are posted back to the handler, so
 * state, extracting and the data map change on the main thread only. The data map is shared with
 * the Drawer, which reads the state, progress and images from it and reports the "Timer" that
 * drives onTimer. Every ending goes through finish, which runs once, stops the tick, frees the
 * camera and extractor and sets the result.
 */
package com.zaldedor.selphid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zaldedor.fphiselphidandroidlib.FPBSelphIDDocumentRawData;
import com.zaldedor.fphiselphidwidgetcore.DocumentExtractorHolder;
import com.zaldedor.fphiselphidwidgetcore.DocumentManager;
import com.zaldedor.fphiselphidwidgetcore.EventJournal;
import com.zaldedor.fphiselphidwidgetcore.FPhiSelphIDUtils;
import com.zaldedor.fphiselphidwidgetcore.FPhiSurface;
import com.zaldedor.fphiselphidwidgetcore.IFPhiDocumentExtractor;
import com.zaldedor.fphiselphidwidgetcore.IFPhiDocumentExtractor.DocumentDiagnostic;
import com.zaldedor.fphiselphidwidgetcore.IFPhiDocumentExtractor.ExtractionResult;
import com.zaldedor.fphiselphidwidgetcore.IFPhiDocumentExtractor.StatusCode;
import com.zaldedor.fphiselphidwidgetcore.IFPhiDocumentExtractor.StatusResult;
import com.zaldedor.fphiselphidwidgetcore.IFPhiWidgetSelphIDEventListener;
import com.zaldedor.fphiselphidwidgetcore.SelphIDWidgetView;
import com.zaldedor.fphiselphidwidgetcore.WidgetException;
import com.zaldedor.fphiselphidwidgetcore.WidgetExceptionType;
import com.zaldedor.fphiselphidwidgetcore.WidgetPermissions;
import com.zaldedor.fphiselphidwidgetcore.WidgetPersistentData;
import com.zaldedor.fphiselphidwidgetcore.WidgetResourceManager;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDConfiguration;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentSide;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentType;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDResult;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDScanMode;
import com.zaldedor.fphiselphidwidgetcore.WidgetTimeout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The document capture activity. It gets a WidgetSelphIDConfiguration in extra "configuration"
 * and returns a WidgetSelphIDResult in extra "result"; the images and tokens of a capture are left
 * in WidgetPersistentData. It checks the camera permission, loads the resource bundle, shows its
 * views through the Drawer (the states are the Drawer's "UC..." names), creates the extractor and
 * then captures the front and, when the document has one, the back on camera frames or on the
 * test image in WidgetPersistentData.
 */
public class Widget extends Activity implements IFPhiDocumentExtractor.ResultCallback {

    /**
     * Permission results carrying any other request code are ignored by
     * onRequestPermissionsResult.
     */
    static final int CAMERA_PERMISSION_REQUEST = 2000;
    /**
     * Delay between ticks: 1000 / 33 gives about 30 steps a second.
     */
    private static final long TICK_MS = 33;

    private WidgetSelphIDConfiguration configuration;
    private CaptureView view;
    private WidgetResourceManager resources;
    private Drawer drawer;
    /**
     * Values the Drawer reads: "player", "camera_width", "camera_height", "state", "state_prev",
     * "progress", "lastDocumentImage" and "captureError".
     */
    private final HashMap<String, Object> data = new HashMap<>();
    private final FPhiSurface player = new FPhiSurface();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EventJournal journal = new EventJournal();
    /**
     * Filled in drawing order by render; the touch handler tests them in this order and the first
     * hit wins.
     */
    private final LinkedHashMap<String, RectF> buttons = new LinkedHashMap<>();
    /**
     * Sized to the display; everything is drawn here and CaptureView scales it onto itself.
     */
    private Bitmap screen;

    private DocumentManager documents;
    IFPhiDocumentExtractor extractor;
    Camera camera;
    /**
     * Only the latest preview buffer is kept; null until the camera delivers its first frame.
     */
    private byte[] cameraFrame;
    private Bitmap testImage;
    private Bitmap lastFrame;
    /**
     * Defaults, replaced by the preview size or the test image's size before anything uses them.
     */
    private int frameWidth = 1280;
    private int frameHeight = 720;

    private String state = "UCNothing";
    private long stateStart;
    private WidgetSelphIDDocumentSide side = WidgetSelphIDDocumentSide.DSFront;
    /**
     * Set once the front side is set up; the tutorial and accept buttons go to UCNothing instead
     * of UCWaitingCapture while it is false.
     */
    private boolean captureReady;
    /**
     * Keeps at most one frame inside the extractor at a time; cleared when its result is handled.
     */
    private boolean extracting;
    /**
     * Reset each time UCWaitingCapture is entered, so the timeout starts again after an error view
     * and for the back side.
     */
    private long captureStart;
    /**
     * Name of the last frame's diagnostic, reported with a timeout.
     */
    private String lastDiagnostic = "NONE";
    /**
     * 0 before any capture, 50 after the front of a two-sided document, 100 when done.
     */
    private int captureProgress;
    private ExtractionResult captured;
    private Bitmap rawFront;
    private Bitmap rawBack;
    private boolean finished;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // step may finish the widget, yet the run still reposts itself below; this check stops
            // that last posted run.
            if (finished) {
                return;
            }
            step();
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new CaptureView(this, getIntent().getExtras());
        configuration = view.configuration();
        setContentView(view);
        // When the check fails the widget ends with CameraPermissionDenied without asking the
        // user.
        if (!WidgetPermissions.checkCameraPermission(this)) {
            finishWithError(WidgetExceptionType.CameraPermissionDenied, "The app does not ask for the camera");
        } else if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            // The user's answer arrives in onRequestPermissionsResult.
            WidgetPermissions.CheckPermissionsActivity(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            return;
        }
        // An empty result, as for an interrupted request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            finishWithError(WidgetExceptionType.CameraPermissionDenied, "Camera permission denied");
        }
    }

    /**
     * Loads the resources and the document definitions, shows the first view and starts the
     * frame source; the extractor is created as soon as the definitions are loaded.
     */
    private void start() {
        try {
            resources = new WidgetResourceManager(this, configuration.resourcesPath, configuration.locale);
        } catch (IOException e) {
            finishWithError(WidgetExceptionType.BadExtractorConfiguration, e.getMessage());
            return;
        }
        documents = new DocumentManager(configuration.resourcesPath, configuration.documentType, this);
        // The test image is taken and cleared, so a later widget uses the camera unless a new one
        // is set.
        testImage = WidgetPersistentData.getInstance().getTestingImage();
        // a test image serves the one capture it was given for
        WidgetPersistentData.getInstance().setTestingImage(null);
        // With a test image no camera is opened and the frame size is the image's size.
        if (testImage != null) {
            frameWidth = testImage.getWidth();
            frameHeight = testImage.getHeight();
        } else if (!openCamera()) {
            return;
        }
        data.put("player", player);
        data.put("camera_width", frameWidth);
        data.put("camera_height", frameHeight);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Must exist before setDrawer, which sizes the Drawer from it.
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        setDrawer(WidgetSelphIDDocumentSide.DSFront);
        String pp = configuration.documentType == WidgetSelphIDDocumentType.DTPassport ? "_PP" : "";
        // Type 2 opens the tutorial ("UCTutorial1", or "UCTutorial1_PP" for passports), type 1
        // "UCShow", anything else "UCNothing"; capture begins by itself only from UCNothing,
        // otherwise through the buttons.
        setState(configuration.initialMessageType == 2 ? "UCTutorial1" + pp : configuration.initialMessageType == 1 ? "UCShow" : "UCNothing");
        handler.post(tick);
    }

    private boolean openCamera() {
        try {
            // Camera.open throws a RuntimeException when the camera cannot be opened,
            // setPreviewTexture an IOException; both end the widget with HardwareError.
            camera = Camera.open(configuration.cameraId);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            // Read after setParameters, so it is the size of the NV21 frames the callback delivers
            // and createBitmapFromYUV converts.
            frameWidth = parameters.getPreviewSize().width;
            frameHeight = parameters.getPreviewSize().height;
            // The preview needs a target to start; the frames are used only through the callback
            // below.
            camera.setPreviewTexture(new SurfaceTexture(0));
            // Each frame replaces the last; frames arriving between ticks are dropped.
            camera.setPreviewCallback((frame, source) -> cameraFrame = frame);
            camera.startPreview();
            return true;
        } catch (IOException | RuntimeException e) {
            finishWithError(WidgetExceptionType.HardwareError, "Camera not available: " + e.getMessage());
            return false;
        }
    }

    /**
     * A new Drawer per side, so changing side also resets what it drew.
     */
    private void setDrawer(WidgetSelphIDDocumentSide documentSide) {
        side = documentSide;
        drawer = new Drawer(resources, configuration.documentType, side, configuration.scanMode);
        drawer.setCanvasSize(this, screen.getWidth(), screen.getHeight(), data);
    }

    /**
     * One frame of the widget: creates the extractor once the documents are loaded, hands a frame
     * to it while capturing, watches the timeout, draws the current view and follows the
     * Drawer's timer.
     */
    private void step() {
        // documents.isReady is polled each tick until the extractor exists; creation may already
        // end the widget, hence the check after it.
        if (extractor == null && documents.isReady()) {
            createExtractor();
            if (finished) {
                return;
            }
        }
        if (state.equals("UCWaitingCapture")) {
            // Measured with uptimeMillis from captureStart; a timeout of 20000 ms ends the widget
            // 20 s after the last entry into UCWaitingCapture.
            if (SystemClock.uptimeMillis() - captureStart > timeoutMs(configuration.timeout)) {
                journal.recordTimeout(System.currentTimeMillis(), lastDiagnostic);
                finishWithError(WidgetExceptionType.Timeout, "No document captured in time", "UCTimeout");
                return;
            }
            extractFrame();
        }
        render();
        // onTimer runs on each tick where the Drawer reports "Timer", which its timed views
        // produce.
        if ("Timer".equals(drawer.getDrawerMessage())) {
            onTimer();
        }
    }

    private void createExtractor() {
        extractor = new DocumentExtractorHolder(null).getExtractor();
        HashMap<String, Object> params = new HashMap<>();
        params.put("Context", getApplicationContext());
        params.put("DocumentManager", documents);
        params.put("License", configuration.license);
        // Capture starts only when both the extractor's status is OK and the token licence is
        // accepted; either failure ends with ExtractionLicenseError.
        extractor.create(params, new IFPhiDocumentExtractor.StatusCallback() {
            @Override
            public void onStatus(StatusResult result) {
                if (result.code != StatusCode.OK) {
                    finishWithError(WidgetExceptionType.ExtractionLicenseError, result.message);
                } else if (new FPBSelphIDDocumentRawData().setLicense(configuration.license, Widget.this) != 0) {
                    finishWithError(WidgetExceptionType.ExtractionLicenseError, "Token licence refused");
                } else {
                    startCapture();
                }
            }
        });
    }

    /**
     * Past the licence checks: sets the extractor up for the front side and starts capturing as
     * soon as the first views are done.
     */
    void startCapture() {
        extractor.setupInput(frameWidth, frameHeight, IFPhiDocumentExtractor.ImageRotation.UP, null, null, true);
        journal.putConfig("documentType", configuration.documentType);
        journal.putConfig("scanMode", configuration.scanMode);
        journal.putConfig("country", configuration.country);
        journal.putConfig("documentVersion", configuration.documentVersion);
        journal.putConfig("timeout", configuration.timeout);
        for (Map.Entry<String, String> option : configuration.extractionOptions.entrySet()) {
            journal.putConfig(option.getKey(), option.getValue());
        }
        // On failure setupSide has already ended the widget.
        captureReady = setupSide(WidgetSelphIDDocumentSide.DSFront);
        // From a tutorial or "UCShow" the user's button leads to UCWaitingCapture instead, since
        // captureReady is now set.
        if (captureReady && state.equals("UCNothing")) {
            setState("UCWaitingCapture");
        }
    }

    private boolean setupSide(WidgetSelphIDDocumentSide documentSide) {
        // Called for each side: startExtraction comes before the side's parameters are set.
        extractor.startExtraction();
        // The configured options are copied first, so the five keys below override any option of
        // the same name.
        HashMap<String, Object> params = new HashMap<String, Object>(configuration.extractionOptions);
        // Generic scan mode searches all countries; otherwise only the configured one.
        params.put("DocumentCountry", configuration.scanMode == WidgetSelphIDScanMode.SMGeneric ? "ALL" : configuration.country);
        params.put("DocumentType", configuration.documentType);
        params.put("DocumentVersion", configuration.documentVersion);
        params.put("DocumentSide", documentSide);
        params.put("TravelDocument", configuration.documentType == WidgetSelphIDDocumentType.DTPassport ? "TD3" : "TD1");
        StatusResult status = extractor.setupExtraction(params);
        if (status.code != StatusCode.OK) {
            finishWithError(WidgetExceptionType.BadExtractorConfiguration, status.message);
            return false;
        }
        return true;
    }

    private void extractFrame() {
        if (extracting) {
            return;
        }
        // A test image takes precedence and is sent again on every frame; bytes stay null for it.
        Bitmap frame = testImage;
        byte[] bytes = null;
        if (frame == null && cameraFrame != null) {
            bytes = cameraFrame;
            frame = FPhiSelphIDUtils.createBitmapFromYUV(bytes, frameWidth, frameHeight);
        }
        if (frame == null) {
            return;
        }
        lastFrame = frame;
        extracting = true;
        // The answer comes through onResult or onException, possibly on another thread.
        extractor.extract(bytes, frame, System.currentTimeMillis(), this);
    }

    @Override
    public void onResult(String key, ExtractionResult result) {
        // Posted to the main thread so the result is handled alongside step and render.
        handler.post(() -> onFrameResult(result));
    }

    @Override
    public void onException(String key, Exception e) {
        handler.post(() -> finishWithError(WidgetExceptionType.UnexpectedCaptureError, e.getMessage()));
    }

    private void onFrameResult(ExtractionResult result) {
        // Cleared before the checks, so even a dropped result lets the next frame go.
        extracting = false;
        // Results arriving after the widget left UCWaitingCapture, or ended, are ignored.
        if (finished || !state.equals("UCWaitingCapture")) {
            return;
        }
        journal.recordFrameCaptured(System.currentTimeMillis(), result, 0);
        event("FrameCaptured", result.diagnostic.name());
        lastDiagnostic = result.diagnostic.name();
        boolean front = side == WidgetSelphIDDocumentSide.DSFront;
        // Any other diagnostic is only recorded; the next tick sends another frame.
        if (result.diagnostic == DocumentDiagnostic.OK) {
            // Replaced by the back's result; finishCapture reads fields and images from the last
            // accepted result only.
            captured = result;
            if (front) {
                rawFront = result.images.get("RawDocumentImage");
            } else {
                rawBack = result.images.get("RawDocumentImage");
            }
            // Front with a back side gives 50, so onTimer turns to the back; a single-sided front
            // or any back gives 100.
            captureProgress = front && result.hasBackSide ? 50 : 100;
            data.put("lastDocumentImage", result.images.get(front ? "DocumentFrontImage" : "DocumentBackImage"));
            setState(front ? "UCCaptureSuccessFront" : "UCCaptureSuccessBack");
        } else if (result.diagnostic == DocumentDiagnostic.DOCUMENT_NOT_EXPECTED) {
            data.put("captureError", "InvalidDocument");
            setState(front ? "UCCaptureErrorFront" : "UCCaptureErrorBack");
        }
    }

    /**
     * A timed view (success, error, side change) has ended.
     */
    private void onTimer() {
        switch (state) {
            case "UCCaptureSuccessFront":
                if (captureProgress < 100) {
                    setState("UCCaptureOtherSideTransition");
                } else {
                    finishCapture();
                }
                break;
            case "UCCaptureOtherSideTransition":
                // The back's Drawer is set before its extraction; if setup fails the widget has
                // already ended and the state stays.
                setDrawer(WidgetSelphIDDocumentSide.DSBack);
                if (setupSide(WidgetSelphIDDocumentSide.DSBack)) {
                    setState("UCWaitingCapture");
                }
                break;
            case "UCCaptureSuccessBack":
                finishCapture();
                break;
            case "UCCaptureErrorFront":
            case "UCCaptureErrorBack":
                // Cleared so the error is not drawn again; re-entering UCWaitingCapture restarts
                // the timeout.
                data.remove("captureError");
                setState("UCWaitingCapture");
                break;
            default:
                break;
        }
    }

    /**
     * A tap on a button of the current view.
     */
    void onButton(String node) {
        // Every tap is journaled and sent as an event, even on nodes with no action.
        journal.recordClick(System.currentTimeMillis(), node);
        event("Click", node);
        // Keeps the passport tutorial on its own "_PP" views.
        String pp = state.endsWith("_PP") ? "_PP" : "";
        switch (node) {
            case "buttonExit":
                finishWithError(WidgetExceptionType.StoppedManually, "Cancelled by the user", "UCCancelByUser");
                break;
            case "buttonNext":
                if (state.startsWith("UCTutorial3")) {
                    setState(captureReady ? "UCWaitingCapture" : "UCNothing");
                } else {
                    // "UCTutorial" has ten letters, so index 10 is the step digit:
                    // "UCTutorial2_PP" gives 2 + 1 and "UCTutorial3_PP".
                    setState("UCTutorial" + (state.charAt(10) - '0' + 1) + pp);
                }
                break;
            case "buttonBack":
                // The first tutorial view has no previous one, so back does nothing there.
                if (!state.startsWith("UCTutorial1")) {
                    setState("UCTutorial" + (state.charAt(10) - '0' - 1) + pp);
                }
                break;
            case "buttonAccept":
                setState(captureReady ? "UCWaitingCapture" : "UCNothing");
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        onButton("buttonExit");
    }

    @Override
    protected void onDestroy() {
        // When the activity is destroyed without finish having run, the tick and camera are still
        // stopped.
        if (!finished) {
            finished = true;
            handler.removeCallbacks(tick);
            releaseCamera();
        }
        super.onDestroy();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void setState(String newState) {
        // The Drawer can tell where it came from through "state_prev".
        data.put("state_prev", state);
        data.put("state", newState);
        state = newState;
        stateStart = SystemClock.uptimeMillis();
        if (newState.equals("UCWaitingCapture")) {
            captureStart = stateStart;
        }
        // Progress reaches the Drawer only when showProgress is set, and only as of this change of
        // state.
        if (configuration.showProgress) {
            data.put("progress", captureProgress);
        }
        journal.startPhase(newState, System.currentTimeMillis());
        event("StateChanged", newState);
        if (drawer != null) {
            String viewName = drawer.getViewNameFromState(newState, side);
            // The view's animation is the image named after it with "Video" appended; no view
            // stops the player with null.
            player.play(viewName == null || viewName.isEmpty() ? null : resources.getImage(viewName + "Video"));
            view.setContentDescription(describe(viewName));
            render();
        }
    }

    /**
     * What the view says, for accessibility: the descriptions of its nodes, one a line.
     */
    private String describe(String viewName) {
        StringBuilder text = new StringBuilder();
        if (viewName != null) {
            for (String node : resources.getNodes(viewName)) {
                String description = drawer.getContentDescriptor(true, viewName, node, resources.getElementType(viewName, node), 1f, 1f, null, data);
                if (description != null && !description.isEmpty()) {
                    text.append(text.length() > 0 ? "\n" : "").append(description);
                }
            }
        }
        return text.toString();
    }

    /**
     * Draws the current view into the screen bitmap the view shows: the last frame where the
     * camera goes, then each node of the view.
     */
    private void render() {
        // A new Canvas each time, drawing onto the same screen bitmap.
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        // Seconds in the current state: 1500 ms gives 1.5.
        float time = (SystemClock.uptimeMillis() - stateStart) / 1000f;
        // With no view or node given, the layout asked for is where the camera frame goes.
        RectF cameraRect = drawer.getLayout(this, null, null, null, time, time, null, data);
        if (lastFrame != null && cameraRect != null) {
            canvas.drawBitmap(lastFrame, null, cameraRect, null);
        }
        // Rebuilt each draw, so taps match exactly what was shown last.
        buttons.clear();
        String viewName = drawer.getViewNameFromState(state, side);
        if (viewName != null && !viewName.isEmpty()) {
            for (String node : resources.getNodes(viewName)) {
                String type = resources.getElementType(viewName, node);
                // With showStatus off, labeledIcon nodes are neither drawn nor laid out.
                if (!configuration.showStatus && type.equals("labeledIcon")) {
                    continue;
                }
                RectF rect = drawer.getLayout(this, viewName, node, type, time, time, null, data);
                if (rect != null) {
                    drawer.draw(this, canvas, rect, viewName, node, type, 0f, time, null, data);
                    if (type.startsWith("button")) {
                        // A copy is stored so later changes to the drawer's rectangle cannot move
                        // the button.
                        buttons.put(node, new RectF(rect));
                    }
                }
            }
        }
        // Asks CaptureView to redraw with the new bitmap.
        view.invalidate();
    }

    private void finishCapture() {
        // Saved before UCFinish replaces it, so the result names the view the capture ended on.
        String lastAction = state;
        setState("UCFinish");
        HashMap<String, String> fields = captured.fields;
        CaptureResult result = new CaptureResult(fields, captured, lastAction);
        result.setFrontDocumentImage(captured.images.get("DocumentFrontImage"));
        result.setBackDocumentImage(captured.images.get("DocumentBackImage"));
        result.setFaceImage(captured.images.get("FaceImage"));
        result.setSignatureImage(captured.images.get("Signature"));
        result.setRawFrontDocumentImage(rawFront);
        result.setRawBackDocumentImage(rawBack);
        WidgetPersistentData store = WidgetPersistentData.getInstance();
        // The front and back tokens carry both the image and the fields; the raw and face tokens
        // carry the image only.
        store.setTokenFrontDocument(token("DocumentFrontImage", result.getDocumentFrontImage(), fields));
        store.setTokenBackDocument(token("DocumentBackImage", result.getDocumentBackImage(), fields));
        store.setTokenRawFrontDocument(token("RawFrontDocument", rawFront, null));
        store.setTokenRawBackDocument(token("RawBackDocument", rawBack, null));
        store.setTokenFaceImage(token("FaceImage", result.getFaceImage(), null));
        // With no image key or image, this token holds the fields only.
        store.setTokenOCR(token(null, null, fields));
        finish(RESULT_OK, result);
    }

    /**
     * A raw-data token: the image (as JPEG) and the fields in one Base64 record; null when there
     * is nothing to put in it.
     */
    private static String token(String imageKey, Bitmap image, HashMap<String, String> fields) {
        // Null when the image is missing, except for the fields-only call:
        // token("RawFrontDocument", null, null) gives null, token(null, null, fields) gives a
        // record.
        if (image == null && (imageKey != null || fields == null)) {
            return null;
        }
        FPBSelphIDDocumentRawData rawData = new FPBSelphIDDocumentRawData();
        if (image != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            HashMap<String, byte[]> images = new HashMap<>();
            images.put(imageKey, jpeg.toByteArray());
            rawData.addImageData(images);
        }
        if (fields != null) {
            rawData.addDocumentData(fields);
        }
        rawData.formatRawData();
        return rawData.getFormattedRawBase64();
    }

    private void finishWithError(WidgetExceptionType type, String message) {
        finishWithError(type, message, null);
    }

    /**
     * endState, when given, is shown as the widget ends; the result keeps the state before it.
     */
    private void finishWithError(WidgetExceptionType type, String message, String endState) {
        String lastAction = state;
        if (endState != null) {
            setState(endState);
        }
        // The diagnostic is passed only for timeouts; other errors carry an empty string.
        String timeoutDiagnostic = type == WidgetExceptionType.Timeout ? lastDiagnostic : "";
        finish(RESULT_CANCELED, new WidgetSelphIDResult(new WidgetException(type, message), lastAction, captureProgress, timeoutDiagnostic));
    }

    private void finish(int resultCode, WidgetSelphIDResult result) {
        // Only the first ending counts; later errors, say from a late extractor callback, are
        // ignored.
        if (finished) {
            return;
        }
        finished = true;
        handler.removeCallbacks(tick);
        // The journal's phase is closed before the statistics are stored from it.
        journal.endCurrentPhase(System.currentTimeMillis());
        WidgetPersistentData.getInstance().setStatistics(journal.toString());
        WidgetException exception = result.getException();
        event("Finish", exception != null ? exception.getExceptionType().name() : "OK");
        releaseCamera();
        if (extractor != null) {
            extractor.destroy();
        }
        setResult(resultCode, new Intent().putExtra("result", result));
        finish();
    }

    private void event(String type, String parameters) {
        IFPhiWidgetSelphIDEventListener listener = WidgetPersistentData.getInstance().getIFPhiWidgetSelphIDEventListener();
        if (listener != null) {
            listener.onEvent(System.currentTimeMillis(), type, parameters);
        }
    }

    private static long timeoutMs(WidgetTimeout timeout) {
        // 15000 ms plus 5000 ms per step of the timeout's code: a code of 2 gives 25000 ms.
        return 15000L + 5000L * WidgetTimeout.getValue(timeout);
    }

    String getState() {
        return state;
    }

    Bitmap getScreen() {
        return screen;
    }

    /**
     * The tappable nodes of the view drawn last, with where they are on the screen.
     */
    Map<String, RectF> getButtons() {
        return buttons;
    }

    /**
     * A successful capture: what was captured besides the fields.
     */
    private static class CaptureResult extends WidgetSelphIDResult {
        CaptureResult(HashMap<String, String> fields, ExtractionResult captured, String lastAction) {
            super(fields);
            documentCaptured = captured.documentKey;
            countryCaptured = captured.country;
            documentTypeCaptured = captured.documentType;
            // A successful capture always reports full progress, whatever the side count.
            captureProgress = 100;
            lastActionBeforeClose = lastAction;
        }
    }

    /**
     * The widget's view: shows the screen the widget draws and passes taps on its buttons.
     */
    static class CaptureView extends SelphIDWidgetView {

        private final Widget widget;

        CaptureView(Widget widget, Bundle bundle) {
            super(widget, bundle);
            this.widget = widget;
            setWillNotDraw(false);
        }

        WidgetSelphIDConfiguration configuration() {
            return getConfiguration();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until start has created the screen bitmap.
            if (widget.screen != null) {
                canvas.drawBitmap(widget.screen, null, new RectF(0, 0, getWidth(), getHeight()), null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the lift of a finger acts; every event is consumed.
            if (event.getAction() != MotionEvent.ACTION_UP || widget.screen == null) {
                return true;
            }
            // View coordinates are scaled to the bitmap's: a 540-pixel-wide view over a 1080-pixel
            // screen doubles x.
            float x = event.getX() * widget.screen.getWidth() / getWidth();
            float y = event.getY() * widget.screen.getHeight() / getHeight();
            // A copy is iterated because onButton can change the state and render, which clears
            // buttons.
            for (Map.Entry<String, RectF> button : new ArrayList<>(widget.buttons.entrySet())) {
                if (button.getValue().contains(x, y)) {
                    widget.onButton(button.getKey());
                    break;
                }
            }
            return true;
        }
    }
}
