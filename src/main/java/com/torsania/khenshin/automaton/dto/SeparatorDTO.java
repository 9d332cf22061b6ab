/*
 * Turns a separator description into a SeparatorCell by copying colour, group and height straight
 * across, then adds it to the form at once with no JavaScript step.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.widgets.SeparatorCell;

import java.util.ListIterator;

public class SeparatorDTO extends FormFieldDTO {

    private String color;

    /**
     * An int, so a separator with no height set reads 0.
     */
    private int height;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void createCell(ListIterator<FormFieldDTO> iterator, AutomataFormActivity activity) {
        SeparatorCell separator = new SeparatorCell();
        // Colour is passed on as the raw string, and SeparatorCell decides how to read it.
        separator.color = this.color;
        separator.group = this.getGroup();
        separator.height = this.height;
        activity.addFormField(separator, iterator);
    }
}
