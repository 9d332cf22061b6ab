package com.zaldedor.sdk.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivenessTimerTest {

    @Test
    public void theTimerKeepsFramesSpreadOverItsSpanUntilFullAndRatesThem() {
        LivenessTimer timer = new LivenessTimer();
        assertTrue(timer.setValues(1000, 5));

        // one frame each 200 ms from the first kept one; earlier frames are left out
        int[] times = {300, 400, 500, 520, 700, 890, 900, 1100};
        StringBuilder kept = new StringBuilder();
        for (int time : times) {
            assertFalse(timer.isFull());
            if (timer.add(time))
                kept.append(time).append(' ');
        }
        assertEquals("300 500 700 900 1100 ", kept.toString());
        assertTrue(timer.isFull());
        assertFalse(timer.add(1500));
        assertEquals(800, timer.getTimeLapse());
        assertEquals(5, timer.getFps());

        LivenessTimerDiagnostic diagnostic = timer.evaluate();
        assertEquals(0f, diagnostic.getRelativeFpsError(), 0);
        assertEquals(100f, diagnostic.getPerformanceGoodness(), 0);

        timer.reset();
        assertFalse(timer.isFull());
        assertTrue(timer.add(0));
    }

    @Test
    public void slowFramesRateWorseAndInitialFramesAreSkipped() {
        LivenessTimer timer = new LivenessTimer();
        assertTrue(timer.setValues(400, 3, 2));
        assertFalse(timer.add(0));
        assertFalse(timer.add(100));
        assertTrue(timer.add(200));
        assertTrue(timer.add(500));
        assertTrue(timer.add(800));

        // 300 ms between frames where 133 were planned
        LivenessTimerDiagnostic diagnostic = timer.evaluate();
        assertEquals(1.25f, diagnostic.getRelativeFpsError(), 0.001f);
        assertEquals(0f, diagnostic.getPerformanceGoodness(), 0);
        assertFalse(timer.setValues(0, 3));
    }

    @Test
    public void livenessResultsAndTemplateInfoCarryWhatIsSetOnThem() {
        LivenessResult result = new LivenessResult();
        assertEquals(LivenessDiagnostic.NotRated, result.getLivenessDiagnostic());
        result.setLivenessDiagnostic(LivenessDiagnostic.LivenessDetected);
        result.setLivenessHeadMovement(LivenessHeadMovement.CenterLeft);
        result.setPenalty(2);
        LivenessResult copy = new LivenessResult(result);
        assertEquals(LivenessDiagnostic.LivenessDetected, copy.getLivenessDiagnostic());
        assertEquals(LivenessHeadMovement.CenterLeft, copy.getLivenessHeadMovement());
        assertEquals(2, copy.getPenalty());

        TemplateInfo info = new TemplateInfo();
        info.setTemplateScore(0.75f);
        info.setEyeGlassesScore(0.25f);
        TemplateInfo infoCopy = new TemplateInfo(info);
        assertEquals(0.75f, infoCopy.getTemplateScore(), 0);
        assertEquals(0.25f, infoCopy.getEyeGlassesScore(), 0);
    }
}
