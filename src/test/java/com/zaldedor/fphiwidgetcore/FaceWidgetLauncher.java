package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Start of the face widget (README): the host's part creates the widget with the mode, liveness
 * mode and QR text given on the command line, feeds it the frames given there and prints the
 * states it passes, the events it sends and the result the host reads once it has finished.
 * <p>
 * -Dmode=Register|Authenticate -Dliveness=LIVENESS_NONE|LIVENESS_BLINK|LIVENESS_MOVE
 * -Dqr=TEXT (read a QR code first) -DqrAccept=PREFIX (the host accepts only QR codes so begun)
 * -Dvideo=FILE (record the session's video) -Dframes=STEP,STEP,... where a step is dark, face, blink
 * (eyes closed), left or right (the face moved aside), qr (the QR code), tap or back (the user),
 * each with *N to repeat it; frames come 100 ms apart.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceWidgetLauncher {

    @Test
    public void run() throws Exception {
        String qr = System.getProperty("qr");
        WidgetConfiguration configuration = new WidgetConfiguration();
        configuration.setParam("mode", System.getProperty("mode", "Register"));
        configuration.setParam("livenessMode", System.getProperty("liveness", "LIVENESS_NONE"));
        configuration.setParam("qrMode", qr != null ? "y" : "n");
        configuration.setVideoFilename(System.getProperty("video", ""));
        FaceWidgetHost host = FaceWidgetHost.start(configuration);
        String qrAccept = System.getProperty("qrAccept");
        if (qrAccept != null)
            host.widget.QRValidator = text -> text.startsWith(qrAccept);
        int printedStates = 0, printedEvents = 0, printedRequests = 0, frames = 0;
        Boolean qrValid = null;
        ShadowMediaRecorder recorder = null;
        for (String step : System.getProperty("frames", "dark").split(",")) {
            String[] parts = step.trim().split("\\*");
            int count = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
            for (int i = 0; i < count && !host.finished; i++) {
                if (!parts[0].equals("tap") && !parts[0].equals("back"))
                    frames++;
                switch (parts[0]) {
                    case "tap": host.tap(); break;
                    case "back": host.widget.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); break;
                    case "dark": host.frame(FaceWidgetHost.dark()); break;
                    case "face": host.frame(FaceWidgetHost.face()); break;
                    case "blink": host.frame(FaceWidgetHost.blink()); break;
                    case "left": host.frame(FaceWidgetHost.face(FaceWidgetHost.WIDTH / 2 - 30, FaceWidgetHost.HEIGHT / 2, 50)); break;
                    case "right": host.frame(FaceWidgetHost.face(FaceWidgetHost.WIDTH / 2 + 30, FaceWidgetHost.HEIGHT / 2, 50)); break;
                    case "qr": host.frame(FaceWidgetHost.qr(qr)); break;
                    default: throw new IllegalArgumentException("Unknown step " + parts[0]);
                }
                for (; printedStates < host.states.size(); printedStates++)
                    System.out.println("frame " + frames + " state " + host.states.get(printedStates));
                for (; printedEvents < host.events.size(); printedEvents++)
                    System.out.println("frame " + frames + " event " + host.events.get(printedEvents));
                for (; printedRequests < host.cameraRequests.size(); printedRequests++)
                    System.out.println("frame " + frames + " camera request changeCamera=" + host.cameraRequests.get(printedRequests));
                if (qr != null && !Boolean.valueOf(host.widget.QRValid).equals(qrValid))
                    System.out.println("frame " + frames + " QRValid " + (qrValid = host.widget.QRValid));
                if (recorder == null && host.widget.recorder != null) {
                    recorder = Shadows.shadowOf(host.widget.recorder);
                    System.out.println("frame " + frames + " recorder output=" + recorder.getOutputPath() + " camera="
                            + (recorder.getCamera() == host.widget.camera ? "widget's" : recorder.getCamera())
                            + " videoSource=" + recorder.getVideoSource() + " outputFormat=" + recorder.getOutputFormat()
                            + " videoEncoder=" + recorder.getVideoEncoder() + " state=" + recorder.getState()
                            + (recorder.getState() == ShadowMediaRecorder.STATE_RECORDING ? " (recording)" : ""));
                }
            }
        }
        if (recorder != null)
            System.out.println("recorder state=" + recorder.getState()
                    + (recorder.getState() == ShadowMediaRecorder.STATE_RELEASED ? " (stopped and released)" : ""));
        if (!host.finished) {
            System.out.println("not finished: in " + host.widget.state);
            return;
        }
        System.out.println("onFinish");

        Parcel parcel = Parcel.obtain();
        host.widget.getResult().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WidgetResult result = WidgetResult.CREATOR.createFromParcel(parcel);
        System.out.println("result finalDiagnostic=" + result.getFinalDiagnostic()
                + " template=" + hex(result.getTemplate()) + " templateRaw=" + hex(result.getTemplateRaw())
                + " templateScore=" + (result.getTemplateInfo() != null ? result.getTemplateInfo().getTemplateScore() : null)
                + " livenessDiagnostic=" + result.getLivenessDiagnostic() + " qr=" + result.getQRData()
                + " facialScoreDiagnostic=" + result.getFacialScoreDiagnostic()
                + " exception=" + (result.getException() != null ? result.getException().getExceptionType() : null)
                + " images=" + result.getImages().size() + " bestImage=" + (result.getBestImage() != null));
        System.out.println("statistics " + result.getStatistics());
    }

    private static String hex(byte[] bytes) {
        if (bytes == null)
            return null;
        StringBuilder text = new StringBuilder(bytes.length + " bytes ");
        for (int i = 0; i < Math.min(8, bytes.length); i++)
            text.append(String.format("%02x", bytes[i]));
        return text.append(bytes.length > 8 ? "..." : "").toString();
    }
}
