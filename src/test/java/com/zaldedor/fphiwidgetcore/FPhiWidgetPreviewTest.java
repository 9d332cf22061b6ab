package com.zaldedor.fphiwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zaldedor.sdk.extractor.Extractor;
import com.zaldedor.sdk.imaging.ImageFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FPhiWidgetPreviewTest {

    @Test
    public void theBestResultIsTheBestScoredOneWithAGoodDiagnostic() throws Exception {
        FPhiWidgetPreview widget = FaceWidgetHost.start().widget;
        ExtractParams dim = extracted(140, 30);
        ExtractParams bright = extracted(220, 30);
        ExtractParams faint = extracted(135, 125);
        List<ExtractParams> results = new ArrayList<>(Arrays.asList(faint, dim, bright));

        widget.sortExtractionResultsByFacialScore(results);
        assertEquals(Arrays.asList(bright, dim, faint), results);
        widget.findBestExtractionResultByFacialScoreDiagnostic(results);
        assertSame(bright, widget.bestResult);

        // with no good diagnostic the best scored is taken, and with no result none
        widget.findBestExtractionResultByFacialScoreDiagnostic(Arrays.asList(faint));
        assertSame(faint, widget.bestResult);
        widget.findBestExtractionResultByFacialScoreDiagnostic(new ArrayList<ExtractParams>());
        assertNull(widget.bestResult);
    }

    @Test
    public void eachStateEndsAtItsTimeout() throws Exception {
        Object[] timeouts = {
                // state, limit in frames of 100 ms, next state
                "UCTutorialRegister1", 300, "UCTimeout",
                "UCTutorialRegister2", 300, "UCWaitingFaceStart",
                "UCTutorialBlink1", 300, "UCTimeout",
                "UCTutorialBlink2", 300, "UCTimeout",
                "UCTutorialBlink3", 300, "UCTimeout",
                "UCTutorialMove1", 300, "UCTimeout",
                "UCTutorialMove2", 300, "UCTimeout",
                "UCTutorialMove3", 300, "UCTimeout",
                "UCWaitingFaceStart", 300, "UCTimeout",
                "UCShowResults", 300, "UCFinishPrev",
                "UCWizardCompleted", 27, "UCFinishPrev",
                "UCExtracting", 200, "UCTimeout",
                "UCWaitingEyeDetection", 100, "UCTimeout",
                "UCLivenessMoveStabilizing", 150, "UCTimeout",
                "UCQR", 150, "UCTimeout",
        };
        for (int i = 0; i < timeouts.length; i += 3) {
            FaceWidgetHost host = FaceWidgetHost.start("mode", "Authenticate");
            host.frame(FaceWidgetHost.dark());
            host.widget.graph.start((String) timeouts[i]);
            // frames 100 ms apart: the last one a frame inside the limit, then past it
            host.frames(FaceWidgetHost.dark(), (Integer) timeouts[i + 1] - 1);
            assertEquals(timeouts[i], host.widget.state);
            host.frames(FaceWidgetHost.dark(), 2);
            assertEquals((String) timeouts[i], timeouts[i + 2], host.widget.state);
        }
    }

    private static ExtractParams extracted(int face, int background) throws Exception {
        int w = FaceWidgetHost.WIDTH, h = FaceWidgetHost.HEIGHT;
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++)
            frame[i] = (byte) (i % w >= 50 && i % w < 110 && i / w >= 30 && i / w < 90 ? face : background);
        ExtractParams params = new ExtractParams(null, frame, 0L, 0, w, h);
        params.setExtractionResult(new Extractor().extractNextSmart(ImageFormat.YUV_NV21, frame, w, h, 0));
        return params;
    }
}
