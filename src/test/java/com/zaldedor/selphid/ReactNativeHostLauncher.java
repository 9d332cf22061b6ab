package com.zaldedor.selphid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;

import com.facebook.react.bridge.WritableNativeMap;
import com.zaldedor.fphiselphidwidgetcore.Frames;
import com.zaldedor.fphiselphidwidgetcore.WidgetPersistentData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the React Native host: creates the bridge on an activity, calls -Dmethod of the
 * package's module with the arguments given as -D properties, runs the capture widget the call
 * starts and delivers its result, then prints what the promise got. Each screen the widget shows
 * is printed (state and what it says) and saved as a PNG under target/selphid-screens; Robolectric
 * draws it with -Drobolectric.graphicsMode=NATIVE (where its native graphics runs: not on Linux
 * on Arm).
 *
 * -Dmethod: startCapture (default), startTest, startTestBase64, getDeviceCameras, getVersion,
 * tokenize; several, comma-separated, are called in turn in one process. -Dbundle,
 * -DinitialMessageType (0, 1, 2), -DshowProgress, -DshowStatus; -Dconfig the configuration map
 * as key=value;key=value (license, documentType, timeout, compressFormat, imageQuality, Barcode,
 * ...); -Dimage the asset of startTest; -DimageFile an image file for
 * startTestBase64 (sent as a data URL), or -Dbase64 the text itself, or by default a drawn card
 * with the QR code -Dqr and, with -Dphoto=true, a photo; -Dlicence for tokenize;
 * -Dcameras how many cameras the device has (1); -Dframe an image file the camera shows;
 * -Dcamera=denied to deny the camera; -Dtaps buttons to tap in order (buttonNext,buttonExit...);
 * -Dpast=true to start capturing past the licence checks, as the tests do. After a capture it
 * prints the widget's event journal: its configuration and its frame events.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeHostLauncher {

    @Test
    public void run() throws Exception {
        for (int i = 0; i < Integer.parseInt(System.getProperty("cameras", "1")); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(i, info);
        }
        WidgetRun run = new WidgetRun();
        System.out.println("package: modules " + run.modules.get(0).getName() + " (" + run.modules.size() + "), view managers " + run.viewManagers.size());
        run.grantCamera = !"denied".equals(System.getProperty("camera"));
        run.pastLicenceCheck = Boolean.getBoolean("past");
        run.taps = WidgetRun.list(System.getProperty("taps"));
        String frame = System.getProperty("frame");
        if (frame != null) {
            byte[] image = Files.readAllBytes(Paths.get(frame));
            run.cameraFrame = BitmapFactory.decodeByteArray(image, 0, image.length);
        }
        File screens = new File("target/selphid-screens");
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }
        String[] shown = {null};
        run.onFrame = widget -> {
            if (!widget.getState().equals(shown[0])) {
                shown[0] = widget.getState();
                CharSequence says = ((android.view.ViewGroup) widget.findViewById(android.R.id.content)).getChildAt(0).getContentDescription();
                System.out.println("screen " + run.states.size() + ": " + shown[0] + " \"" + String.valueOf(says).replace("\n", " / ") + "\"");
            }
            // the state's last frame stays in its file
            Bitmap screen = widget.getScreen();
            if (screen != null) {
                File png = new File(screens, String.format("%02d-%s.png", run.states.size(), shown[0]));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    screen.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };

        String bundle = System.getProperty("bundle", "");
        String initialMessageType = System.getProperty("initialMessageType", "2");
        String showProgress = System.getProperty("showProgress", "true");
        String showStatus = System.getProperty("showStatus", "true");
        WritableNativeMap config = new WritableNativeMap();
        for (String pair : System.getProperty("config", "").split(";")) {
            if (!pair.isEmpty()) {
                String[] keyValue = pair.split("=", 2);
                config.putString(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        for (String method : System.getProperty("method", "startCapture").split(",")) {
            call(run, method, bundle, initialMessageType, showProgress, showStatus, config, screens);
        }
    }

    private static void call(WidgetRun run, String method, String bundle, String initialMessageType, String showProgress,
                             String showStatus, WritableNativeMap config, File screens) throws Exception {
        System.out.println("call: " + method);
        switch (method) {
            case "startCapture":
                run.module.startCapture(bundle, initialMessageType, showProgress, showStatus, config, run.promise());
                break;
            case "startTest":
                run.module.startTest(bundle, initialMessageType, showProgress, showStatus, config,
                        System.getProperty("image", "selphid-test-document.png"), run.promise());
                break;
            case "startTestBase64": {
                String file = System.getProperty("imageFile");
                String base64 = file != null ? "data:image/png;base64," + Base64.encodeToString(Files.readAllBytes(Paths.get(file)), Base64.NO_WRAP)
                        : System.getProperty("base64", WidgetRun.dataUrl(Frames.card(System.getProperty("qr"), Boolean.getBoolean("photo"))));
                run.module.startTestBase64(bundle, initialMessageType, showProgress, showStatus, config, base64, run.promise());
                break;
            }
            case "getDeviceCameras":
                run.module.getDeviceCameras(run.promise());
                break;
            case "getVersion":
                run.module.getVersion(run.promise());
                break;
            case "tokenize":
                run.module.tokenize(System.getProperty("licence"), run.promise());
                break;
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
        boolean ran = run.runWidget(600);
        if (ran) {
            System.out.println("widget finished in " + run.widget.getState() + "; screens in " + screens);
        }
        if (run.rejected != null) {
            System.out.println("promise rejected: " + run.rejected);
        } else if (run.resolved instanceof WritableNativeMap) {
            System.out.println("promise resolved:");
            for (Map.Entry<String, Object> entry : ((WritableNativeMap) run.resolved).toHashMap().entrySet()) {
                Object value = entry.getValue();
                String text = String.valueOf(value);
                if (text.length() > 120) {
                    text = text.substring(0, 60) + "... (" + text.length() + " chars)";
                }
                System.out.println("  " + entry.getKey() + " = " + text);
            }
        } else {
            System.out.println("promise resolved: " + run.resolved);
        }
        if (ran) {
            // the capture's event journal, as the host gets it: its configuration and its frame
            // events, each different one once with how many times it came
            JSONObject journal = new JSONObject(WidgetPersistentData.getInstance().getStatistics()).getJSONObject("data");
            System.out.println("journal config: " + journal.getJSONObject("config"));
            LinkedHashMap<String, Integer> frames = new LinkedHashMap<>();
            for (int i = 0; i < journal.getJSONArray("events").length(); i++) {
                JSONObject frame = journal.getJSONArray("events").getJSONObject(i).optJSONObject("documentFrameCapturedData");
                if (frame != null) {
                    frames.merge(frame.toString(), 1, Integer::sum);
                }
            }
            frames.forEach((frame, times) -> System.out.println("journal frame event (x" + times + "): " + frame));
        }
    }
}
