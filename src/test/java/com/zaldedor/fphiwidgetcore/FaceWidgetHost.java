package com.zaldedor.fphiwidgetcore;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zaldedor.sdk.extractor.ExtractorException;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the face widget's tests and launcher: an activity that creates the widget
 * with a "configuration" bundle, listens to it, hands it a camera when asked and feeds camera
 * frames (NV21, 160x120) through Robolectric's camera, 100 ms apart on Robolectric's clock.
 */
public class FaceWidgetHost extends Activity implements WidgetPreviewListener, IFPhiWidgetEventListener {

    static final int WIDTH = 160;
    static final int HEIGHT = 120;
    static final long FRAME_MS = 100;

    FPhiWidgetPreview widget;
    final List<String> events = new ArrayList<>();
    final List<String> states = new ArrayList<>();
    final List<Boolean> cameraRequests = new ArrayList<>();
    boolean finished;

    /** Starts the host with these configuration params (name, value, ...). */
    static FaceWidgetHost start(String... params) throws ExtractorException {
        WidgetConfiguration configuration = new WidgetConfiguration();
        for (int i = 0; i < params.length; i += 2)
            configuration.setParam(params[i], params[i + 1]);
        return start(configuration);
    }

    static FaceWidgetHost start(WidgetConfiguration configuration) throws ExtractorException {
        FaceWidgetHost host = Robolectric.buildActivity(FaceWidgetHost.class).setup().get();
        WidgetPersistentData.getInstance().setIFPhiWidgetEventListener(host);
        Bundle bundle = new Bundle();
        bundle.putParcelable("configuration", configuration);
        host.widget = new FPhiWidgetPreview(host, bundle);
        host.widget.listener = host;
        host.setContentView(host.widget);
        host.states.add(host.widget.state);
        host.widget.surfaceChanged(host.widget.surfaceHolder, 0, WIDTH, HEIGHT);
        return host;
    }

    @Override
    public void requestCamera(boolean changeCamera) {
        cameraRequests.add(changeCamera);
        Camera camera = Camera.open(changeCamera ? 1 : 0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(WIDTH, HEIGHT);
        camera.setParameters(parameters);
        widget.camera = camera;
    }

    @Override
    public void onFinish() {
        finished = true;
    }

    @Override
    public void onEvent(long eventTime, String eventType, String parameters) {
        events.add(eventType + " " + parameters);
    }

    /** One camera frame, 100 ms after the last, once the widget's workers are done with it. */
    void frame(byte[] nv21) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(FRAME_MS));
        Shadows.shadowOf(widget.camera).invokePreviewCallback(nv21);
        settle();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    void frames(byte[] nv21, int count) throws InterruptedException {
        for (int i = 0; i < count && !finished; i++)
            frame(nv21);
    }

    void tap() throws InterruptedException {
        widget.performClick();
        settle();
    }

    /** Waits (up to half a minute) for the workers the states started on the last frame. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 30000 && busy(); i++)
            Thread.sleep(1);
        String state = widget.state;
        if (!state.equals(states.get(states.size() - 1)))
            states.add(state);
    }

    private boolean busy() {
        return widget.livenessProcessing || widget.livenessCalculating
                || "UCLivenessMoveProcessing".equals(widget.state)
                || ("UCExtracting".equals(widget.state) && widget.threadExtractingImage != null && !widget.threadExtractingMustFinish);
    }

    /** A frame with nothing bright in it. */
    static byte[] dark() {
        return nv21(0, 0, 0, 0, false);
    }

    /** A frame with a bright face box of the given size centred at (x, y). */
    static byte[] face(int x, int y, int size) {
        return nv21(x, y, size, size, false);
    }

    /** The face in the middle of the frame. */
    static byte[] face() {
        return face(WIDTH / 2, HEIGHT / 2, 50);
    }

    /** The face in the middle with its eyes closed: a dark band at eye height. */
    static byte[] blink() {
        return nv21(WIDTH / 2, HEIGHT / 2, 50, 50, true);
    }

    /** A frame showing a QR code of the text across its centre square. */
    static byte[] qr(String text) throws WriterException {
        BitMatrix code = new QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, HEIGHT, HEIGHT);
        byte[] frame = dark();
        int left = (WIDTH - HEIGHT) / 2;
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < HEIGHT; x++)
                frame[y * WIDTH + left + x] = (byte) (code.get(x, y) ? 10 : 240);
        return frame;
    }

    private static byte[] nv21(int cx, int cy, int w, int h, boolean eyesClosed) {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; i < frame.length; i++)
            frame[i] = (byte) (i < WIDTH * HEIGHT ? 30 : 128);
        for (int y = Math.max(0, cy - h / 2); y < Math.min(HEIGHT, cy + h / 2); y++) {
            for (int x = Math.max(0, cx - w / 2); x < Math.min(WIDTH, cx + w / 2); x++) {
                boolean eyeBand = y >= cy - h / 2 + h * 3 / 10 && y < cy;
                frame[y * WIDTH + x] = (byte) (eyesClosed && eyeBand ? 140 : 220);
            }
        }
        return frame;
    }
}
