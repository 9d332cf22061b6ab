/*
 * Builds a select cell whose options are an ordered array of labels. createCell picks the first
 * FormDataDTO entry's code, or generates a findAll loop from its selector and optional frame, and
 * evaluates it in the automaton's web client. The asynchronous onResult trims every label, sets
 * the options, applies the optional default index and then adds the cell at the iterator's
 * position. Unlike the map variants, it reads an array result and wraps nothing in a try block.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.SelectCell;

import java.util.ListIterator;

public class SelectFieldDTO extends FormFieldDTO {

    private String label;
    private FormDataDTO formData;
    /**
     * Parsed with Integer.valueOf only after the labels arrive.
     */
    private String defaultIndex;

    public String getDefaultIndex() {
        return defaultIndex;
    }

    public void setDefaultIndex(String defaultIndex) {
        this.defaultIndex = defaultIndex;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public FormDataDTO getFormData() {
        return formData;
    }

    public void setFormData(FormDataDTO formData) {
        this.formData = formData;
    }

    @Override
    public void createCell(ListIterator<FormFieldDTO> iterator, AutomataFormActivity activity) {
        final SelectCell cell = new SelectCell();
        cell.setCellId(this.getId());
        cell.group = this.getGroup();

        if(this.getLabel() != null) {
            cell.setLabel(this.getLabel());
        }
        String code;
        // Without form data no script runs and the field is skipped.
        if(this.getFormData() != null && this.getFormData().size() > 0) {

            final DataDTO data = this.getFormData().get(0);
            if(data.getCode() != null && data.getCode().length() > 0) {
                code = data.getCode();
            } else if(data.getSelector() != null && data.getSelector().length() > 0) {
                String args;
                if(data.getFrame() != null && data.getFrame().length() > 0) {
                    args = String.format("'%s', '%s'", data.getSelector(), data.getFrame());
                } else {
                    args = String.format("'%s'", data.getSelector());
                }
                // Labels are stored by position, so option order follows the order findAll
                // returns. Only the inner HTML is kept, with every '&nbsp;' made a space, and
                // option values are dropped.
                code = String.format("var labels = new Array(); var options = KhenshinHelper.findAll(%s); for (var i = 0; i < options.length; i++) {labels[i] = options[i].innerHTML.replace(/&nbsp;/g,' ');}; return labels;", args);
            } else {
                LogWrapper.w("SelectFieldDTO", "Select field without selector nor code");
                activity.skipFormField(iterator);
                return;
            }
            activity.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(code, false, new JavaScriptResult(this.getClass().getName()) {
                @Override
                public void onResult() {
                    String[] result = this.getStringArrayResult();
                    // A null array means the cell is not added; the form goes on with the next field.
                    if(result != null) {
                        String[] labels = new String[result.length];
                        for (int i = 0; i < result.length; i++) {
                            // Trimming turns "  Checking " into "Checking".
                            labels[i] = result[i].trim();
                        }
                        cell.setOptionLabels(labels);
                        // "0" selects the first label; a value that is not numeric is caught and
                        // ignored.
                        if(defaultIndex != null) {
                            try {
                                cell.setSelectedIndex(Integer.valueOf(defaultIndex));
                            } catch (NumberFormatException ignore) {
                            }
                        }
                        activity.addFormField(cell, iterator);
                    } else {
                        activity.skipFormField(iterator);
                    }
                }
            });
        } else {
            activity.skipFormField(iterator);
        }
    }
}
