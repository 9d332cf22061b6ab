/*
 * A CreditCard field: number, expiry and security code in one cell.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.widgets.CreditCardCell;

import java.util.ListIterator;

public class CreditCardFieldDTO extends FormFieldDTO {

    /**
     * Copies the field's id, group and saved value onto a new CreditCardCell and marks it last
     * when no field follows, then has the activity add it.
     */
    @Override
    public void createCell(ListIterator<FormFieldDTO> iterator, AutomataFormActivity activity) {
        CreditCardCell cell = new CreditCardCell();
        cell.setCellId(getId());
        cell.group = getGroup();
        cell.setSavedValue(getSavedValue());
        // This is read before addFormField is called, so it reflects the field's position in the
        // list.
        cell.setLast(!iterator.hasNext());
        activity.addFormField(cell, iterator);
    }
}
