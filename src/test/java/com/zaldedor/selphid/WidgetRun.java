package com.zaldedor.selphid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;
import android.view.MotionEvent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ViewManager;
import com.reactlibrary.selphid.RNSelphidLogModel;
import com.reactlibrary.selphid.RNSelphidPluginModule;
import com.reactlibrary.selphid.RNSelphidPluginPackage;
import com.zaldedor.fphiselphidwidgetcore.DocumentManager;
import com.zaldedor.fphiselphidwidgetcore.Frames;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The React Native host's part: an activity with the bridge's context, the package's module, a
 * promise that keeps what it got, and the run of the capture widget the module starts, whose
 * result it hands back to the bridge.
 */
public final class WidgetRun {

    public final Activity host;
    public final ReactApplicationContext reactContext;
    public final List<NativeModule> modules;
    public final List<ViewManager> viewManagers;
    public final RNSelphidPluginModule module;
    public final ArrayList<String> states = new ArrayList<>();
    public Object resolved;
    public String rejected;
    public Widget widget;

    /** Camera permission granted to the widget. */
    public boolean grantCamera = true;
    /** Starts capturing past the licence checks, as create would after accepting the licence. */
    public boolean pastLicenceCheck;
    /** Buttons to tap, in order, each once the widget has shown it for a second. */
    public List<String> taps = new ArrayList<>();
    /** Shown to the camera on every frame, when the widget uses the camera. */
    public Bitmap cameraFrame;
    /** Told each frame of the widget, after its states are noted. */
    public Consumer<Widget> onFrame = widget -> { };

    public WidgetRun() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext = new ReactApplicationContext(host);
        RNSelphidPluginPackage reactPackage = new RNSelphidPluginPackage();
        modules = reactPackage.createNativeModules(reactContext);
        viewManagers = reactPackage.createViewManagers(reactContext);
        module = (RNSelphidPluginModule) modules.get(0);
    }

    public Promise promise() {
        resolved = null;
        rejected = null;
        return new Promise() {
            @Override
            public void resolve(Object value) {
                resolved = value;
            }

            @Override
            public void reject(String code, String message) {
                rejected = code + ": " + message;
            }
        };
    }

    /**
     * Runs the widget the module started, if it started one, until it finishes (at most
     * maxSeconds of its clock), then delivers its result to the bridge.
     */
    public boolean runWidget(int maxSeconds) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        while (started != null && !Widget.class.getName().equals(started.intent.getComponent() != null ? started.intent.getComponent().getClassName() : null)) {
            started = shadowOf(host).getNextStartedActivityForResult();
        }
        if (started == null) {
            return false;
        }
        if (grantCamera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
        ActivityController<Widget> controller = Robolectric.buildActivity(Widget.class, throughSystem(started.intent));
        widget = controller.get();
        if (pastLicenceCheck) {
            // the extractor as create leaves it once its licence check passed
            WidgetSelphIDConfiguration configuration = started.intent.getParcelableExtra("configuration");
            Context context = RuntimeEnvironment.getApplication();
            widget.extractor = Frames.pastLicenceCheck(context,
                    Frames.loaded(new DocumentManager(configuration.resourcesPath, configuration.documentType, context)));
        }
        controller.setup();
        if (!grantCamera && !widget.isFinishing()) {
            widget.onRequestPermissionsResult(Widget.CAMERA_PERMISSION_REQUEST, new String[]{Manifest.permission.CAMERA},
                    new int[]{PackageManager.PERMISSION_DENIED});
        }
        if (pastLicenceCheck && !widget.isFinishing()) {
            widget.startCapture();
        }
        int shownSince = 0;
        for (int ms = 0; ms < maxSeconds * 1000 && !widget.isFinishing(); ms += 33) {
            int known = states.size();
            noteFrame();
            shownSince = states.size() > known ? ms : shownSince;
            RectF button = taps.isEmpty() ? null : widget.getButtons().get(taps.get(0));
            if (button != null && ms - shownSince >= 1000) {
                taps.remove(0);
                tap(button.centerX(), button.centerY());
            }
            if (cameraFrame != null && widget.camera != null) {
                Camera.Size size = widget.camera.getParameters().getPreviewSize();
                shadowOf(widget.camera).invokePreviewCallback(nv21(Bitmap.createScaledBitmap(cameraFrame, size.width, size.height, true)));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            // the extractor's warm-up runs on the wall clock
            String event = RNSelphidLogModel.getLogModel().getCurrentLogJSON();
            if (event != null && event.contains("UNCERTAIN")) {
                Thread.sleep(33);
            }
        }
        noteFrame();
        ShadowActivity result = shadowOf(widget);
        reactContext.onActivityResult(host, started.requestCode, result.getResultCode(), throughSystem(result.getResultIntent()));
        return true;
    }

    /**
     * The intent as the other activity gets it from the system: written to a parcel and read back
     * with the app's class loader.
     */
    private static Intent throughSystem(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent read = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        read.setExtrasClassLoader(Widget.class.getClassLoader());
        return read;
    }

    private void noteFrame() {
        if (states.isEmpty() || !states.get(states.size() - 1).equals(widget.getState())) {
            states.add(widget.getState());
        }
        onFrame.accept(widget);
    }

    /**
     * A finger lifted at this point of the widget's screen.
     */
    private void tap(float x, float y) {
        android.view.View content = ((android.view.ViewGroup) widget.findViewById(android.R.id.content)).getChildAt(0);
        float scaleX = (float) content.getWidth() / widget.getScreen().getWidth();
        float scaleY = (float) content.getHeight() / widget.getScreen().getHeight();
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x * scaleX, y * scaleY, 0);
        content.dispatchTouchEvent(up);
        up.recycle();
    }

    /**
     * The bitmap as a camera's NV21 frame.
     */
    public static byte[] nv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                frame[y * width + x] = (byte) Math.max(0, Math.min(255, (66 * r + 129 * g + 25 * b + 128 >> 8) + 16));
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    frame[uv] = (byte) Math.max(0, Math.min(255, (112 * r - 94 * g - 18 * b + 128 >> 8) + 128));
                    frame[uv + 1] = (byte) Math.max(0, Math.min(255, (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128));
                }
            }
        }
        return frame;
    }

    public static WritableNativeMap config(String... keyValues) {
        WritableNativeMap config = new WritableNativeMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            config.putString(keyValues[i], keyValues[i + 1]);
        }
        return config;
    }

    /**
     * The image as the data URL JavaScript would send.
     */
    public static String dataUrl(Bitmap image) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    public static List<String> list(String commaSeparated) {
        return commaSeparated == null || commaSeparated.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(commaSeparated.split(",")));
    }
}
