package com.zaldedor.fphiselphidwidgetcore;

import java.util.ArrayList;

/**
 * One recognized block of lines with its box in bitmap pixels. lines starts empty.
 */
public class TextBlock {
    public float left;
    public float top;
    public float right;
    public float bottom;
    public String text;
    public ArrayList<TextLine> lines;

    public TextBlock(float left, float top, float right, float bottom, String text) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.text = text;
        this.lines = new ArrayList<>();
    }
}
