/*
 * Holds one recognized line: its box corners, text, rotation estimate and an initially empty list
 * of words.
 */
package com.zaldedor.fphiselphidwidgetcore;

import java.util.ArrayList;

public class TextLine {
    public float left;
    public float top;
    public float right;
    public float bottom;
    public String text;
    public float rotation;
    public ArrayList<WordElement> elements;

    public TextLine(float left, float top, float right, float bottom, String text, float rotation) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.text = text;
        this.rotation = rotation;
        // The list starts empty and is filled by whoever builds the line.
        this.elements = new ArrayList<>();
    }

    @Override
    public String toString() {
        // Produces the form 'abc' {1.0,2.0 - 3.0,4.0}; the word list is not included.
        return "'"+text+"' {"+left+","+top+" - "+right+","+bottom+"}";
    }
}
