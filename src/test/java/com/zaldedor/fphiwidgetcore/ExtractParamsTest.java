package com.zaldedor.fphiwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.zaldedor.fphiselphidwidgetcore.FPhiSelphIDUtils;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtractParamsTest {

    /** A 4x2 NV21 frame: luma 0..7 row by row, then one chroma row of two (V,U) pairs. */
    private static final byte[] FRAME = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};

    @Test
    public void aCapturedFrameIsNormalizedUprightAndKeptAsAnImage() throws ExtractorException {
        ExtractParams params = new ExtractParams(null, FRAME, 40L, 90, 4, 2);
        params.normalize(null);

        Bitmap upright = FPhiSelphIDUtils.createBitmapFromYUV(params.getExtractImageData(), params.getWidth(), params.getHeight());
        ExtractionResult result = new ExtractionResult();
        FPhiImage image = new FPhiImage(upright, result, params.getTime(), params.getExtractRotation());

        assertEquals(2, image.getWidth());
        assertEquals(4, image.getHeight());
        assertEquals(0, image.getRotation());
        assertEquals(40L, image.getTimeDetect());
        assertSame(result, image.getDetectResult());
    }

    @Test
    public void normalizeRefusesImagesThatAreNotNV21() {
        ExtractParams params = new ExtractParams(FRAME, null, 0L, 90, 4, 2, null);
        try {
            params.normalize(null);
            fail("normalized an image of no format");
        } catch (ExtractorException expected) {
            assertEquals(90, params.getExtractRotation());
        }
    }
}
