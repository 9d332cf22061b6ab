/*
 * Holds one labelled rectangle with a score as public mutable fields, which the constructor sets
 * and toString prints for logs.
 */
package com.zaldedor.fphiselphidwidgetcore;

public class TextBox {

    //-----------------------------------------------------------------------
    // constructor
    //-----------------------------------------------------------------------

    public TextBox(float left, float top, float right, float bottom, String label, float score) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.label = label;
        this.score = score;
    }


    //-----------------------------------------------------------------------
    // Public API
    //-----------------------------------------------------------------------

    @Override
    public String toString() {
        // Prints the label and corners but not the score; for label A and edges 1, 2, 3, 4 the
        // result is 'A' {1.0,2.0 - 3.0,4.0}.
        return "'" + this.label + "' {" + this.left + "," + this.top + " - " + this.right + "," + this.bottom + "}";
    }


    //-----------------------------------------------------------------------
    // Data members
    //-----------------------------------------------------------------------

    public float left;
    public float top;
    public float right;
    public float bottom;
    public String label;
    /**
     * Carried with the box but left out of toString.
     */
    public float score;

}
