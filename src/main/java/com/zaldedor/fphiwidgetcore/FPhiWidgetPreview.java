package com.zaldedor.fphiwidgetcore;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.zaldedor.fphiselphidwidgetcore.FPhiSelphIDUtils;
import com.zaldedor.sdk.extractor.ExtractionMode;
import com.zaldedor.sdk.extractor.ExtractionOptions;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.Extractor;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.FinalDiagnostic;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.extractor.LivenessTimer;
import com.zaldedor.sdk.extractor.LivenessTimerDiagnostic;
import com.zaldedor.sdk.imaging.Rectangle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The widget: a view that shows the camera preview and runs the widget's states through its graph
 * {@link WidgetGraph}, from the first camera frame to the host's result.
 * <p>
 * The host creates it in an Activity with a bundle holding its {@link WidgetConfiguration} under
 * "configuration", whose params "mode" (a {@link FPhiMode} name, Register by default),
 * "livenessMode" (a {@link FPhiLivenessMode} name, LIVENESS_NONE by default) and "qrMode" ("y" to
 * read a QR code before the face) choose the flow. It sets the listener, which is asked for the
 * camera ({@code requestCamera}, answered by setting {@link #camera}) and told when the widget has
 * finished ({@code onFinish}, after which {@link #getResult()} holds the result). A tap moves the
 * tutorials and the results screen on, and the back key cancels.
 * <p>
 * Its fields are the states' shared data; all times are wall-clock milliseconds.
 */
public class FPhiWidgetPreview extends FPhiWidgetBase implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** How long the hint to move the head shows once the face is stabilized. */
    private static final long MOVE_HINT_TIME = 1000;

    // Time and state, set on each frame and each transition.
    public volatile long actualTime;
    public volatile long actualTimeCamera;
    public volatile long stateTime;
    public volatile int stateFrameCounter;
    public volatile String state = "";

    // Clocks.
    public long clockCancelPrev, clockExtraction, clockExtractionGlobal, clockEyeDetection, clockFinishPrev;
    public long clockLivenessMoveDetecting, clockLivenessMoveStabilizing, clockLivenessStep1, clockLivenessStep2;
    public long clockLivenessStep3_finish, clockQR, clockQRCameraChanged, clockShowResults, clockShowWarning;
    public long clockWizardCompleted;
    public long clockEyeDetectionDetected = -1;
    public long clockQRDetected = -1;

    // Collaborators.
    public WidgetGraph graph;
    public WidgetDrawer drawer = new WidgetDrawer();
    public WidgetResourceManager RM;
    public FPhiSurface fphiSurface;
    public SurfaceHolder surfaceHolder;
    public MediaPlayer mediaPlayer = new MediaPlayer();
    public WidgetPreviewListener listener;
    public IFPhiWidgetQR QRValidator;
    public volatile Extractor extractor;
    public Camera camera;
    public boolean cameraPreviewing;
    public Camera.Size mPreviewSize;
    public int rotationCamera;

    // Mode and settings.
    public FPhiMode mode;
    public FPhiLivenessMode livenessMode;
    public byte[] userTags;
    public boolean stabilizationMode, debug, isPassiveMode;
    public int forcedLivenessDirection = -1;
    public long extractionDuration = 1000;
    public long extractionTimePartial;
    public long livenessStep1Time = 1000, livenessStep2StartTime = 200, livenessStep3Time = 500;
    public int livenessTotalRetrains = 3, livenessActualRetrain;
    public int livenessMoveSuccessfulAttempts = 1, livenessMoveFailedAttempts = 2;
    public int _livenessMoveTimerTime = 1500;

    // Liveness.
    public LivenessTimer _livenessTimer = new LivenessTimer();
    public LivenessTimer livenessMoveTimer = new LivenessTimer();
    public LivenessTimerDiagnostic _livenessTimerDiagnostic;
    public final List<ExtractParams> livenessImages = Collections.synchronizedList(new ArrayList<ExtractParams>());
    public volatile LivenessDiagnostic resultLivenessDiagnostic = LivenessDiagnostic.NotRated;
    public volatile boolean livenessCalculating, livenessProcessing;
    public volatile int livenessMoveActualSuccessfulAttempts, livenessMoveActualFailedAttempts;
    public boolean livenessMoveLastAttemptSuccessful;
    public volatile int livenessMoveNextIndexToProcess;
    public final int[] livenessMoveStatusHistory = new int[50];
    public int livenessDirection;
    public Thread threadLiveness;

    // Extraction.
    public volatile ExtractParams threadExtractingImage;
    public volatile boolean threadExtractingMustFinish;
    public Thread threadExtracting;
    public final List<ExtractParams> results = Collections.synchronizedList(new ArrayList<ExtractParams>());
    public volatile ExtractParams lastImage, bestResult;
    public long lastExtractionTime;
    public Rect lastFace, faceTam;
    public final Rect lastFaceInScreen = new Rect();
    public Point lastLeftEyeInScreen, lastRightEyeInScreen;
    public int eyesYLevel, eyesDistance;
    public float facePitch, faceYaw;
    public volatile boolean faceOutOfBounds = true;
    public boolean faceTooClose, faceTooFar, firstDetectionPerformed, isEmulator;
    public float graphicalScoreMax;
    public float fpse;
    public int fpseCount;
    public long fpseTime;
    public volatile boolean faceStabilized, faceStabilizedWithGlasses;
    public int faceStabilizedStatus, prevFaceStabilizedStatus;
    public final int[] faceStabilizedStatusHistory = new int[50];

    // QR.
    public String QRData;
    public boolean QRValid;
    public long QRValidTimestamp;

    public boolean recording;
    public MediaRecorder recorder;

    // Statistics.
    public long stat_date;
    public String stat_language;
    public int stat_success_attemps, stat_fail_attemps;
    public String stat_final_status = "", stat_attempt_string = "", stat_final_string = "";
    public long stat_attempt_stabilizing_time = -1;
    public int stat_attempt_stabilizing_result = -1;
    public long stat_attempt_movement_start = -1, stat_attempt_movement_end = -1;
    public int stat_attempt_movement_result = -1;

    private WidgetException exception;
    private boolean started;

    /**
     * Construction. The widget enters its first state, UCNothing.
     * @param context The Activity the widget is shown in.
     * @param savedInstanceState A bundle holding the configuration under "configuration", or null.
     * @throws ExtractorException Declared by the base view.
     */
    public FPhiWidgetPreview(Context context, Bundle savedInstanceState) throws ExtractorException {
        super(context, savedInstanceState);
        WidgetConfiguration configuration = getConfiguration();
        String modeName = configuration.getParam("mode");
        mode = modeName != null ? FPhiMode.valueOf(modeName) : FPhiMode.Register;
        String livenessName = configuration.getParam("livenessMode");
        livenessMode = livenessName != null ? FPhiLivenessMode.setValue(livenessName) : FPhiLivenessMode.LIVENESS_NONE;

        _livenessTimer.setValues(1000, 5);
        livenessMoveTimer.setValues(_livenessMoveTimerTime, 8);
        RM = new WidgetResourceManager(context);
        fphiSurface = new FPhiSurface(context, this);
        surfaceHolder = fphiSurface.getHolder();
        addView(fphiSurface);
        setClickable(true);
        generateExtractor();

        graph = new WidgetGraph(this);
        graph.start("UCNothing");
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (graph) {
            long now = System.currentTimeMillis();
            // Extraction lasts extractionDuration of frames with the face in place.
            if (!faceOutOfBounds && actualTimeCamera > 0)
                extractionTimePartial += now - actualTimeCamera;
            actualTime = now;
            actualTimeCamera = now;
            stateFrameCounter++;
            if (!started) {
                started = true;
                graph.sendMessage("y".equals(getConfiguration().getParam("qrMode")) ? "StartQR" : "Start");
            }
            graph.getCurrentState().onNewFrame(this, data, camera);
            if ("UCLivenessMoveStabilized".equals(state) && now - stateTime > MOVE_HINT_TIME)
                graph.sendMessage("AnimationFinished");
        }
    }

    @Override
    public boolean performClick() {
        graph.sendMessage("Tap");
        return super.performClick();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            graph.sendMessage("CancelByUser");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * (Re)starts the camera preview on the surface, asking the listener for a camera when there is
     * none.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null && listener != null)
            listener.requestCamera(false);
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e("FPhiWidget", "Preview display: " + e.getMessage());
        }
        mPreviewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        camera.startPreview();
        cameraPreviewing = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null && cameraPreviewing) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            cameraPreviewing = false;
        }
    }

    /**
     * Send an event to the host's listener registered in {@link WidgetPersistentData}.
     */
    public void sendEvent(String type, String param) {
        IFPhiWidgetEventListener eventListener = WidgetPersistentData.getInstance().getIFPhiWidgetEventListener();
        if (eventListener != null)
            eventListener.onEvent(System.currentTimeMillis(), type, param);
    }

    /**
     * Set the screen's brightness, from 0 to 1, or a negative value for the user's own.
     */
    public void setBrightness(float brightness) {
        WindowManager.LayoutParams attributes = ((Activity) getContext()).getWindow().getAttributes();
        attributes.screenBrightness = brightness;
        ((Activity) getContext()).getWindow().setAttributes(attributes);
    }

    /**
     * Tell whether more than the given seconds have passed since a time.
     */
    public boolean isTimeout(long start, float seconds) {
        return System.currentTimeMillis() - start > seconds * 1000;
    }

    public void generateExtractor() {
        extractor = new Extractor();
    }

    /**
     * Build the engine's options for the mode: raw templates (compressed when optimized), the user
     * tags, the liveness mode as the liveness tag, the whole preview as the region and the
     * extraction settings' quality filter.
     */
    public ExtractionOptions initializeExtractionOptions(FPhiMode mode, FPhiLivenessMode livenessMode, byte[] userTags, boolean templateRawOptimized, Camera.Size previewSize) {
        ExtractionOptions options = new ExtractionOptions();
        options.setExtractionMode(mode == FPhiMode.Register ? ExtractionMode.Register : ExtractionMode.Authenticate);
        options.setRawTemplates(1);
        options.setRawTemplatesCompressed(templateRawOptimized);
        options.setUserTags(userTags);
        options.setLivenessTag(livenessMode.getValue());
        if (previewSize != null)
            options.setROI(new Rectangle(0, 0, previewSize.width, previewSize.height));
        try {
            options.setImageQualityFilter(getExtractionConfig().getImageQualityFilter());
        } catch (ExtractorException e) {
            Log.e("EXTRACTOR", e.getExceptionType() + " " + e.getLocalizedMessage());
        }
        return options;
    }

    /**
     * Turn a rectangle of a frame clockwise by the frame's rotation.
     * @param r The rectangle, in the frame's coordinates.
     * @param bounds The frame.
     * @param rotation Degrees clockwise that turn the frame upright.
     * @return The rectangle in the upright frame.
     */
    public Rect rotateRect(Rect r, Rect bounds, int rotation) {
        Point a = rotatePoint(r.left, r.top, bounds, rotation);
        Point b = rotatePoint(r.right, r.bottom, bounds, rotation);
        return new Rect(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
    }

    /**
     * Place a rectangle of a camera frame on the view: turned upright, then scaled to the view's
     * size (kept as is while the view has no size).
     */
    public Rect fromCameraToScreen(Rect r, Rect cameraBounds, int rotation) {
        Rect upright = rotateRect(r, cameraBounds, rotation);
        boolean turned = ((rotation / 90) % 2 + 2) % 2 == 1;
        int width = turned ? cameraBounds.height() : cameraBounds.width();
        int height = turned ? cameraBounds.width() : cameraBounds.height();
        if (getWidth() == 0 || getHeight() == 0 || width == 0 || height == 0)
            return upright;
        return new Rect(upright.left * getWidth() / width, upright.top * getHeight() / height,
                upright.right * getWidth() / width, upright.bottom * getHeight() / height);
    }

    public Point fromCameraToScreen(Point p, Rect cameraBounds, int rotation) {
        Rect r = fromCameraToScreen(new Rect(p.x, p.y, p.x, p.y), cameraBounds, rotation);
        return new Point(r.left, r.top);
    }

    /**
     * Add an image to a list of results, dropping the oldest past the given number.
     */
    public void saveImageToResults(List<ExtractParams> list, ExtractParams image, int max) {
        synchronized (list) {
            list.add(image);
            while (list.size() > max)
                list.remove(0);
        }
    }

    /**
     * Order results from the highest facial score down; results with no extraction go last.
     */
    public void sortExtractionResultsByFacialScore(List<ExtractParams> list) {
        synchronized (list) {
            Collections.sort(list, Comparator.comparingDouble((ExtractParams p) ->
                    p.getExtractionResult() != null ? p.getExtractionResult().getFacialScore() : -1).reversed());
        }
    }

    /**
     * Choose as best result the first one whose facial score diagnostic is good (0), or else the
     * first one.
     */
    public void findBestExtractionResultByFacialScoreDiagnostic(List<ExtractParams> list) {
        synchronized (list) {
            for (ExtractParams p : list) {
                if (p.getExtractionResult() != null && p.getExtractionResult().getFacialScoreDiagnostic() == 0) {
                    bestResult = p;
                    return;
                }
            }
            bestResult = list.isEmpty() ? null : list.get(0);
        }
    }

    /**
     * Record the session's video from the widget's camera into the configured video file (a
     * relative name in the app's files dir).
     */
    public void startRecording() {
        recording = true;
        File file = new File(getConfiguration().getVideoFilename());
        recorder = new MediaRecorder();
        camera.unlock();
        recorder.setCamera(camera);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setOutputFile((file.isAbsolute() ? file : new File(getContext().getFilesDir(), file.getPath())).getPath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            Log.e("FPhiWidget", "Recording: " + e.getMessage());
            recorder.release();
            camera.lock();
            recorder = null;
        }
    }

    /**
     * Stop and release the recorder, if recording, and give the camera back to the widget.
     */
    public void stopRecording() {
        if (recording && recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Thrown when no frame has been recorded yet.
                Log.e("FPhiWidget", "Recording: " + e.getMessage());
            }
            recorder.release();
            camera.lock();
        }
        recording = false;
    }

    /**
     * Text for a stabilization status that is not stabilized.
     */
    public String printStabilizedStatus(int code) {
        switch (code) {
            case 3: return "FaceTooClose";
            case 4: return "FaceTooFar";
            case 5: return "FaceMoving";
            default: return "StabilizationStatus" + code;
        }
    }

    /**
     * End the widget with an error: the extraction stops and the listener is told that the widget
     * has finished; the result carries the exception.
     */
    public void throwError(WidgetExceptionType type, String message) {
        exception = new WidgetException(type, message);
        threadExtractingMustFinish = true;
        if (listener != null)
            listener.onFinish();
    }

    /**
     * Build the result of the session: the best result's templates and the images in
     * {@link WidgetPersistentData}, the liveness diagnostic, the QR data and the statistics, or the
     * error that ended it. Only a session that ended through UCFinish is Ok.
     */
    public WidgetResult getResult() {
        if (exception != null)
            return new WidgetResult(exception);
        WidgetPersistentData.Reset();
        ExtractionResult best = bestResult != null ? bestResult.getExtractionResult() : null;
        byte[] template = best != null ? best.getTemplate() : null;
        WidgetResult result = new WidgetResult(template != null && "UCFinish".equals(state) ? FinalDiagnostic.Ok : FinalDiagnostic.NotRated,
                template, best != null ? best.getTemplateRaw() : null, best != null ? best.getTemplateInfo() : null,
                resultLivenessDiagnostic, QRData, best != null ? best.getFacialScoreDiagnostic() : 0, stat_final_string);
        if (bestResult != null)
            result.setBestImage(toImage(bestResult));
        synchronized (results) {
            for (ExtractParams p : results)
                result.addImage(toImage(p));
        }
        return result;
    }

    private static FPhiImage toImage(ExtractParams p) {
        Bitmap bitmap = FPhiSelphIDUtils.createBitmapFromYUV(p.getExtractImageData(), p.getWidth(), p.getHeight());
        return new FPhiImage(bitmap, p.getExtractionResult(), p.getTime(), p.getExtractRotation());
    }

    private static Point rotatePoint(int x, int y, Rect bounds, int rotation) {
        switch (((rotation / 90) % 4 + 4) % 4) {
            case 1: return new Point(bounds.bottom - y, x - bounds.left);
            case 2: return new Point(bounds.right - x, bounds.bottom - y);
            case 3: return new Point(y - bounds.top, bounds.right - x);
            default: return new Point(x - bounds.left, y - bounds.top);
        }
    }
}
