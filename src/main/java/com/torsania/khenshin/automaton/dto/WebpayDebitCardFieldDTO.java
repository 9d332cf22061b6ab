/*
 * A WebpayDebitCard field: the debit card number of a Webpay page.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.widgets.WebpayDebitCardCell;

import java.util.ListIterator;

public class WebpayDebitCardFieldDTO extends FormFieldDTO {

    /**
     * Fills a WebpayDebitCardCell from the field's id, group and saved value, and flags it last
     * when the iterator holds no further field, before the activity adds it.
     */
    @Override
    public void createCell(ListIterator<FormFieldDTO> iterator, AutomataFormActivity activity) {
        WebpayDebitCardCell cell = new WebpayDebitCardCell();
        cell.setCellId(getId());
        cell.group = getGroup();
        cell.setSavedValue(getSavedValue());
        // hasNext is checked before the activity uses the iterator, so the cell is marked from its
        // own position.
        cell.setLast(!iterator.hasNext());
        activity.addFormField(cell, iterator);
    }
}
