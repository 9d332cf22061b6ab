package com.zaldedor.fphiselphidwidgetcore;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * One recognized page: its whole text, the image the boxes refer to, and the text blocks.
 */
public class PageScan {
    public String text;
    public Bitmap image;
    public ArrayList<TextBlock> blocks = new ArrayList<>();
}
