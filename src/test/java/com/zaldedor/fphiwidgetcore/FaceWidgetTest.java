/*
 * Runs the face widget end to end through FaceWidgetHost. Each test starts a widget from
 * configuration parameters, feeds it made frames (dark, face, blink, QR, or a face with given
 * numbers) and taps, then checks the states the host recorded, the events it received and the
 * widget's WidgetResult. Only frames and taps move a session on, so the number of frames fed
 * decides how far it gets. startThroughTutorial is the shared setup that takes an Authenticate
 * session with a liveness mode past its tutorial. fails picks the move-liveness events out of the
 * host's event list.
 */
package com.zaldedor.fphiwidgetcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.zaldedor.sdk.extractor.FinalDiagnostic;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * The widget's jobs, each run from the host's part on frames made here.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceWidgetTest {

    @Test
    public void registerEndsWithTheBestExtractionsTemplateAndTheSessionsVideo() throws Exception {
        // A video filename makes the widget record the session; the recorder's output path is
        // checked below as that name under the host's files directory.
        WidgetConfiguration configuration = new WidgetConfiguration();
        configuration.setVideoFilename("session.mp4");
        FaceWidgetHost host = FaceWidgetHost.start(configuration);
        // The dark frame takes the widget out of UCNothing, and the three taps step through the
        // two register tutorial pages and the waiting-for-face screen.
        host.frame(FaceWidgetHost.dark());
        host.tap();
        host.tap();
        host.tap();
        // Recording has started after five face frames: the shadow recorder is RECORDING, writes
        // to the configured file and uses the widget's own camera.
        host.frames(FaceWidgetHost.face(), 5);
        ShadowMediaRecorder recorder = Shadows.shadowOf(host.widget.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(new File(host.getFilesDir(), "session.mp4").getPath(), recorder.getOutputPath());
        assertSame(host.widget.camera, recorder.getCamera());
        // Fifty-five more face frames, sixty in all, are enough to extract, complete the wizard
        // and finish, after which the recorder is released.
        host.frames(FaceWidgetHost.face(), 55);

        assertTrue(host.finished);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // host.states holds every state entered, including the Prev ones. host.events holds only
        // the StateChange events that reached the host, so UCWaitingFacePrev, UCWizardCompleted
        // and UCFinishPrev show up here but not there.
        assertEquals(Arrays.asList("UCNothing", "UCTutorialRegister1", "UCTutorialRegister2", "UCWaitingFaceStart",
                "UCWaitingFacePrev", "UCExtracting", "UCWizardCompleted", "UCFinishPrev", "UCFinish"), host.states);
        WidgetResult result = host.widget.getResult();
        assertEquals(FinalDiagnostic.Ok, result.getFinalDiagnostic());
        assertEquals(64, result.getTemplate().length);
        assertEquals(256, result.getTemplateRaw().length);
        // The result's template equals bestResult's template, so the result comes from the best
        // extraction rather than from whichever frame came last; statistics stay empty when no
        // liveness move runs.
        assertArrayEquals(host.widget.bestResult.getExtractionResult().getTemplate(), result.getTemplate());
        assertEquals("", result.getStatistics());
        assertNotNull(result.getBestImage());
        assertEquals(Arrays.asList("StateChange UCNothing", "StateChange UCTutorialRegister1", "StateChange UCTutorialRegister2",
                "StateChange UCWaitingFaceStart", "StateChange UCExtracting", "StateChange UCFinish"), host.events);
    }

    @Test
    public void authenticateWithoutLivenessEndsOnTheResultsScreen() throws Exception {
        // Authenticate has no tutorial pages: one dark frame, one tap and twenty face frames reach
        // UCShowResults, where the widget waits for a tap and then finishes within two frames.
        FaceWidgetHost host = FaceWidgetHost.start("mode", "Authenticate");
        host.frame(FaceWidgetHost.dark());
        host.tap();
        host.frames(FaceWidgetHost.face(), 20);
        assertEquals("UCShowResults", host.widget.state);
        host.tap();
        host.frames(FaceWidgetHost.face(), 2);

        assertTrue(host.finished);
        WidgetResult result = host.widget.getResult();
        assertNotNull(result.getTemplate());
        // With no liveness mode configured, the liveness diagnostic is NotRated rather than
        // detected or failed.
        assertEquals(LivenessDiagnostic.NotRated, result.getLivenessDiagnostic());
    }

    @Test
    public void aCancelledSessionIsNotRatedAndKeepsItsBestResult() throws Exception {
        FaceWidgetHost host = FaceWidgetHost.start("mode", "Register");
        host.frame(FaceWidgetHost.dark());
        host.tap();
        host.tap();
        host.tap();
        host.frames(FaceWidgetHost.face(), 6);
        // The back key comes after six face frames, during extraction; one more frame lets the
        // widget act on it. The final diagnostic is NotRated, but the template from the best
        // result so far is kept.
        host.widget.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.frame(FaceWidgetHost.face());

        assertTrue(host.finished);
        WidgetResult result = host.widget.getResult();
        assertEquals(FinalDiagnostic.NotRated, result.getFinalDiagnostic());
        assertNotNull(result.getTemplate());
    }

    @Test
    public void aLivenessModeWithoutATutorialEndsWithAnUnknownError() throws Exception {
        // With LIVENESS_PASSIVE in Authenticate mode, a single dark frame ends the session with an
        // exception of type Unknown instead of a tutorial page.
        FaceWidgetHost host = FaceWidgetHost.start("mode", "Authenticate", "livenessMode", "LIVENESS_PASSIVE");
        host.frame(FaceWidgetHost.dark());

        assertTrue(host.finished);
        assertEquals(WidgetExceptionType.Unknown, host.widget.getResult().getException().getExceptionType());
    }

    @Test
    public void anUnknownLivenessModeNameRunsWithoutLiveness() throws Exception {
        // An unrecognised livenessMode name is not an error; the widget falls back to
        // LIVENESS_NONE.
        FaceWidgetHost host = FaceWidgetHost.start("mode", "Authenticate", "livenessMode", "LIVENESS_NOD");
        assertEquals(FPhiLivenessMode.LIVENESS_NONE, host.widget.livenessMode);
    }

    @Test
    public void blinkLivenessIsDetectedFromTheEyesClosingAndOpening() throws Exception {
        FaceWidgetHost host = startThroughTutorial("LIVENESS_BLINK", 3);
        // Rounds of two open-eye frames and two blink frames, at most twenty rounds (eighty
        // frames), stopping as soon as UCShowResults is reached.
        for (int i = 0; i < 20 && !"UCShowResults".equals(host.widget.state); i++) {
            host.frames(FaceWidgetHost.face(), 2);
            host.frames(FaceWidgetHost.blink(), 2);
        }

        assertTrue(host.states.containsAll(Arrays.asList("UCLivenessDetectionStep1", "UCWaitingEyeDetection",
                "UCLivenessDetectionStep2", "UCLivenessDetectionStep3", "UCShowResults")));
        assertEquals(LivenessDiagnostic.LivenessDetected, host.widget.getResult().getLivenessDiagnostic());
    }

    @Test
    public void blinkLivenessLooksForTheEyesAgainUntilItsRetrainsAreSpent() throws Exception {
        FaceWidgetHost host = startThroughTutorial("LIVENESS_BLINK", 3);
        // With 150 open-eye frames the eyes never close, so each of the three attempts goes back
        // through UCWaitingEyeDetection and UCLivenessDetectionStep3. livenessActualRetrain ends
        // at 3 and results show NotRated.
        host.frames(FaceWidgetHost.face(), 150);

        assertEquals("UCShowResults", host.widget.state);
        assertEquals(3, Collections.frequency(host.states, "UCLivenessDetectionStep3"));
        assertEquals(3, Collections.frequency(host.states, "UCWaitingEyeDetection"));
        assertEquals(3, host.widget.livenessActualRetrain);
        assertEquals(LivenessDiagnostic.NotRated, host.widget.getResult().getLivenessDiagnostic());
    }

    @Test
    public void moveLivenessIsDetectedWhenTheHeadMoves() throws Exception {
        FaceWidgetHost host = startThroughTutorial("LIVENESS_MOVE", 3);
        // Up to thirty steady face frames, until stabilization hands over to
        // UCLivenessMoveDetecting.
        for (int i = 0; i < 30 && !"UCLivenessMoveDetecting".equals(host.widget.state); i++)
            host.frame(FaceWidgetHost.face());
        assertEquals("UCLivenessMoveDetecting", host.widget.state);
        // The face's first number rises 80, 83, 86 and so on, and stays at 120 from i = 14 on (80
        // + 42 = 122 is capped). That change is what the widget takes as head movement.
        for (int i = 0; i < 30 && !"UCShowResults".equals(host.widget.state); i++)
            host.frame(FaceWidgetHost.face(Math.min(80 + 3 * i, 120), 60, 50));
        // The tap leaves the results screen, and two frames let the widget finish.
        host.tap();
        host.frame(FaceWidgetHost.face());
        host.frame(FaceWidgetHost.face());

        assertTrue(host.finished);
        assertTrue(host.states.containsAll(Arrays.asList("UCLivenessMoveStabilizing", "UCLivenessMoveStabilized",
                "UCLivenessMoveDetecting", "UCShowResults", "UCFinish")));
        WidgetResult result = host.widget.getResult();
        assertEquals(LivenessDiagnostic.LivenessDetected, result.getLivenessDiagnostic());
        assertArrayEquals(host.widget.bestResult.getExtractionResult().getTemplate(), result.getTemplate());
        assertTrue(host.events.contains("LivenessMoveSuccess LivenessDetected"));
        // The statistics JSON has one attempt with stabilized and movement status 1, one success,
        // no failures and Final result Successful; timestamp and times only have to be digits.
        assertTrue(result.getStatistics(), result.getStatistics().matches("\\{ \"Timestamp\": \"\\d+\", \"Language\": \"en\", "
                + "\"Successful attempts\": \"1\", \"Failed attempts\": \"0\", \"Attempts\": \\[ \\{ \"Stabilizing time\": \"\\d+\", "
                + "\"Stabilized status\": \"1\", \"Movement time\": \"\\d+\", \"Movement status\": \"1\" \\} \\], "
                + "\"Final result\": \"Successful\" \\}"));
    }

    @Test
    public void moveLivenessRetriesAStillHeadAndFailsAtItsLimit() throws Exception {
        FaceWidgetHost host = startThroughTutorial("LIVENESS_MOVE", 3);
        // 120 identical face frames never move the head, so the move check fails twice: two
        // UCLivenessMoveStabilizing entries and two LivenessMoveFail events before results.
        host.frames(FaceWidgetHost.face(), 120);

        assertEquals("UCShowResults", host.widget.state);
        assertEquals(2, Collections.frequency(host.states, "UCLivenessMoveStabilizing"));
        assertEquals(Arrays.asList("LivenessMoveFail NotRated", "LivenessMoveFail NotRated"), fails(host));
        host.tap();
        host.frames(FaceWidgetHost.face(), 2);
        assertTrue(host.finished);
        WidgetResult result = host.widget.getResult();
        assertEquals(LivenessDiagnostic.NotRated, result.getLivenessDiagnostic());
        // A failed move liveness leaves no template in the result, and the statistics count both
        // failed attempts with Final result Unsuccessful.
        assertNull(result.getTemplate());
        assertTrue(result.getStatistics(), result.getStatistics().contains("\"Failed attempts\": \"2\""));
        assertTrue(result.getStatistics(), result.getStatistics().endsWith("\"Final result\": \"Unsuccessful\" }"));
    }

    @Test
    public void aQRCodeIsReadBeforeTheFaceOnAnotherCamera() throws Exception {
        FaceWidgetHost host = FaceWidgetHost.start("mode", "Authenticate", "qrMode", "y");
        // The validator accepts only QR text that starts with "ID-", so the "OTHER" frames leave
        // QRValid false.
        host.widget.QRValidator = text -> text.startsWith("ID-");
        host.frames(FaceWidgetHost.qr("OTHER"), 3);
        assertFalse(host.widget.QRValid);
        // The accepted code makes the widget ask the host for a camera twice, recorded as false
        // and then true.
        host.frames(FaceWidgetHost.qr("ID-1234"), 12);
        assertEquals(Arrays.asList(false, true), host.cameraRequests);
        // Twenty dark frames carry the widget through the camera change to UCWaitingFaceStart; the
        // face part then runs as in plain Authenticate.
        host.frames(FaceWidgetHost.dark(), 20);
        assertEquals("UCWaitingFaceStart", host.widget.state);
        host.tap();
        host.frames(FaceWidgetHost.face(), 20);
        host.tap();
        host.frame(FaceWidgetHost.face());

        assertTrue(host.finished);
        assertEquals(Arrays.asList("UCNothing", "UCQR", "UCQRChangeCamera", "UCQRCameraChanged", "UCWaitingFaceStart"),
                host.states.subList(0, 5));
        // The accepted QR text is carried into the result as its QR data.
        assertEquals("ID-1234", host.widget.getResult().getQRData());
    }

    @Test
    public void theUserCancelsDuringStabilization() throws Exception {
        FaceWidgetHost host = startThroughTutorial("LIVENESS_MOVE", 3);
        // Three dark frames after the tutorial show no face, so the widget is still stabilizing
        // when the back key arrives.
        host.frames(FaceWidgetHost.dark(), 3);
        assertEquals("UCLivenessMoveStabilizing", host.widget.state);
        host.widget.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.frame(FaceWidgetHost.dark());

        assertTrue(host.finished);
        assertEquals("UCCancelByUser", host.widget.state);
        assertTrue(host.events.contains("StateChange UCCancelByUser"));
        // The cancelled attempt is counted as failed, with stabilized and movement status -1,
        // movement time -1 and Final result Canceled.
        assertTrue(host.widget.getResult().getStatistics().matches("\\{ .*\"Failed attempts\": \"1\", \"Attempts\": \\[ \\{ "
                + "\"Stabilizing time\": \"\\d+\", \"Stabilized status\": \"-1\", \"Movement time\": \"-1\", "
                + "\"Movement status\": \"-1\" \\} \\], \"Final result\": \"Canceled\" \\}"));
    }

    @Test
    public void stabilizationTimesOutWithAnErrorEventPerChange() throws Exception {
        FaceWidgetHost host = startThroughTutorial("LIVENESS_MOVE", 3);
        // The face's first number alternates 60 and 100 on every frame, so the face never holds
        // still. The loop stops when the host finishes, at most after 200 frames.
        for (int i = 0; i < 200 && !host.finished; i++)
            host.frame(FaceWidgetHost.face(i % 2 == 0 ? 60 : 100, 60, 50));

        assertTrue(host.finished);
        assertEquals("UCTimeout", host.widget.state);
        assertTrue(host.events.contains("StabilizationError FaceMoving"));
        // Stabilization reports FaceMoving errors and finally times out; the statistics record
        // Final result Timeout.
        assertTrue(host.widget.getResult().getStatistics().endsWith("\"Final result\": \"Timeout\" }"));
    }

    /**
     * Taps pages + 1 times (i runs 0 to pages inclusive), so pages = 3 gives four taps after the
     * dark frame; sixteen face frames then start the liveness part.
     */
    private static FaceWidgetHost startThroughTutorial(String livenessMode, int pages) throws Exception {
        FaceWidgetHost host = FaceWidgetHost.start("mode", "Authenticate", "livenessMode", livenessMode);
        host.frame(FaceWidgetHost.dark());
        for (int i = 0; i <= pages; i++)
            host.tap();
        host.frames(FaceWidgetHost.face(), 16);
        return host;
    }

    /**
     * Collects, in the order received, every host event whose text starts with LivenessMove,
     * success and fail kinds alike.
     */
    private static java.util.List<String> fails(FaceWidgetHost host) {
        java.util.List<String> fails = new java.util.ArrayList<>();
        for (String event : host.events)
            if (event.startsWith("LivenessMove"))
                fails.add(event);
        return fails;
    }
}
