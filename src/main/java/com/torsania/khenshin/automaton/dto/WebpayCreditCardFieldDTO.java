/*
 * Turns a form field description into a WebpayCreditCardCell and adds it to the form activity. The
 * cell gets this field's id, group and saved value. When the first form data entry carries script
 * code, that code runs in the automaton's web client. The cell is then added only inside the
 * result callback, after the returned maps are set as its shares data. With no form data the cell
 * is added at once.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.WebpayCreditCardCell;

import java.util.ListIterator;
import java.util.Map;

public class WebpayCreditCardFieldDTO extends FormFieldDTO {

    public FormDataDTO getFormData() {
        return formData;
    }

    public void setFormData(FormDataDTO formData) {
        this.formData = formData;
    }


    private FormDataDTO formData;

    @Override
    public void createCell(final ListIterator<FormFieldDTO> iterator, AutomataFormActivity activity) {
        final WebpayCreditCardCell cell = new WebpayCreditCardCell();
        cell.setCellId(getId());
        cell.group = getGroup();
        cell.setSavedValue(getSavedValue());

        // Only the first DataDTO is consulted; later entries are ignored.
        if (getFormData() != null && getFormData().size() > 0) {
            DataDTO data = getFormData().get(0);
            if (data.getCode() != null && data.getCode().length() > 0) {
                // the cell is added once the script has returned the shares data
                final String code = data.getCode();
                activity.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(code, false, new JavaScriptResult(this.getClass().getName()) {
                    @Override
                    public void onResult() {
                        Map[] resultMap = getMapArrayResult();
                        cell.setSharesData(resultMap);
                        activity.addFormField(cell, iterator);
                    }
                });
            } else {
                activity.addFormField(cell, iterator);
            }
        } else {
            activity.addFormField(cell, iterator);
        }

    }

}
