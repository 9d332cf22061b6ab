package com.zaldedor.fphiselphidwidgetcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FPhiSelphIDUtilsTest {

    /** A 4x2 NV21 frame: luma 0..7 row by row, then one chroma row of two (V,U) pairs. */
    private static final byte[] FRAME = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};

    @Test
    public void rotateNV21QuarterTurnReadsEachColumnFromTheBottom() {
        byte[] rotated = FPhiSelphIDUtils.rotateNV21(FRAME, 4, 2, 1);
        // 2 wide and 4 tall now: row j is source column j from bottom to top
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 12, 13}, rotated);
    }

    @Test
    public void rotateNV21FourQuarterTurnsGiveTheFrameBack() {
        byte[] once = FPhiSelphIDUtils.rotateNV21(FRAME, 4, 2, 1);
        byte[] back = FPhiSelphIDUtils.rotateNV21(FPhiSelphIDUtils.rotateNV21(once, 2, 4, 2), 2, 4, 1);
        assertArrayEquals(FRAME, back);
        assertArrayEquals(FPhiSelphIDUtils.rotateNV21(FRAME, 4, 2, 3), FPhiSelphIDUtils.rotateNV21(once, 2, 4, 2));
        assertEquals(FRAME, FPhiSelphIDUtils.rotateNV21(FRAME, 4, 2, 0));
    }
}
