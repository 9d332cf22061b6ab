/*
 * Holds one recognized word: box corners, text and rotation estimate, with no children.
 */
package com.zaldedor.fphiselphidwidgetcore;

public class WordElement {
    public float left;
    public float top;
    public float right;
    public float bottom;
    public String text;
    public float rotation;

    public WordElement(float left, float top, float right, float bottom, String text, float rotation) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.text = text;
        this.rotation = rotation;
    }

    @Override
    public String toString() {
        // Produces the same 'text' {left,top - right,bottom} form as TextLine.
        return "'" + text + "' {" + left + "," + top + " - " + right + "," + bottom + "}";
    }
}
