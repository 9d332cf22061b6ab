package com.zaldedor.sdk.extractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldedor.sdk.imaging.Rectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtractionOptionsTest {

    @Test
    public void optionsKeepWhatIsSetOnThemAndTheirCopiesToo() throws ExtractorException {
        ExtractionOptions options = new ExtractionOptions();
        assertNull(options.getROI());
        assertNull(options.getUserTags());

        options.setExtractionMode(ExtractionMode.Authenticate);
        options.setImageQualityFilter(ImageQualityFilter.Medium);
        options.setPatternQualityFilter(PatternQualityFilter.High);
        options.setLivenessDetectionPrecision(LivenessDetectionPrecision.High);
        options.setRawTemplates(2);
        options.setRawTemplatesCompressed(true);
        options.setFrontalFaceDetectorOnly(true);
        options.setSmartROI(true);
        options.setSmartMinIOD(true);
        options.setROI(new Rectangle(10, 20, 300, 400));
        options.setUserTags(new byte[]{1, 2, 3});
        options.setLivenessTag(7);

        for (ExtractionOptions o : new ExtractionOptions[]{options, new ExtractionOptions(options)}) {
            assertEquals(ExtractionMode.Authenticate, o.getExtractionMode());
            assertEquals(ImageQualityFilter.Medium, o.getImageQualityFilter());
            assertEquals(PatternQualityFilter.High, o.getPatternQualityFilter());
            assertEquals(LivenessDetectionPrecision.High, o.getLivenessDetectionPrecision());
            assertEquals(2, o.getRawTemplates());
            assertTrue(o.getRawTemplatesCompressed() && o.getFrontalFaceDetectorOnly() && o.getSmartROI() && o.getSmartMinIOD());
            Rectangle roi = o.getROI();
            assertEquals(10, roi.x);
            assertEquals(20, roi.y);
            assertEquals(300, roi.width);
            assertEquals(400, roi.height);
            assertArrayEquals(new byte[]{1, 2, 3}, o.getUserTags());
            assertEquals(7, o.getLivenessTag());
        }
    }
}
