/*
 * Builds a map select cell whose options are label texts keyed by option value, read from the page
 * by JavaScript. createCell sets id, group and label at once, then chooses the first FormDataDTO
 * entry's code or generates a findAll loop from its selector and optional frame. The asynchronous
 * onResult trims every key and value, gives the map to the cell, applies the optional default
 * index, and only then adds the cell at the iterator's position. Any failure while reading the
 * result stops the automaton and reports the script.
 */
package com.torsania.khenshin.automaton.dto;

import android.util.Log;

import com.torsania.khenshin.ExceptionReason;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.MapSelectCell;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public class MapSelectFieldDTO extends FormFieldDTO {

    private String label;
    private FormDataDTO formData;
    /**
     * Kept as a string and parsed only when the result arrives; a value that is not numeric is
     * ignored.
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
        final MapSelectCell cell = new MapSelectCell();
        cell.setCellId(this.getId());
        cell.group = this.getGroup();

        if(this.getLabel() != null) {
            cell.setLabel(this.getLabel());
        }
        // Without form data nothing is evaluated and the field is skipped.
        if(this.getFormData() != null && this.getFormData().size() > 0) {

            // Only the first entry counts, and its code wins over its selector.
            final DataDTO data = this.getFormData().get(0);
            String code = null;
            if(data.getCode() != null && data.getCode().length() > 0) {
                code = data.getCode();
            } else if(data.getSelector() != null && data.getSelector().length() > 0) {
                String args;
                if(data.getFrame() != null && data.getFrame().length() > 0) {
                    // For example, selector "select#bank option" with frame "f1" yields
                    // "'select#bank option', 'f1'".
                    args = String.format("'%s', '%s'", data.getSelector(), data.getFrame());
                } else {
                    args = String.format("'%s'", data.getSelector());
                }
                // Keys are option values and values are their inner HTML with every '&nbsp;'
                // turned into a space, so duplicate option values keep only the last label.
                code = String.format("var labels = {}; var options = KhenshinHelper.findAll(%s); for (var i = 0; i < options.length; i++) {labels[options[i].value] = options[i].innerHTML.replace(/&nbsp;/g,' ');}; return labels;", args);
            } else {
                LogWrapper.w("MapSelectFieldDTO", "Select field without selector nor code");
                activity.skipFormField(iterator);
                return;
            }
            final String codeText = code;
            activity.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(code, false, new JavaScriptResult(this.getClass().getName()) {
                @Override
                public void onResult() {
                    try {
                        Map<String, Object> result = this.getMapResult();
                        HashMap<String, String> labels = new HashMap<>(result.size());
                        for (Map.Entry<String, Object> entry: result.entrySet()) {
                            // Both sides are trimmed, so a key " 01 " with label " Savings "
                            // becomes "01" mapped to "Savings".
                            labels.put(entry.getKey().trim(), entry.getValue().toString().trim());
                        }
                        cell.setOptionLabels(labels);
                        // A defaultIndex of "2" selects index 2, while "two" throws
                        // NumberFormatException, which is swallowed so the cell keeps its own
                        // default selection.
                        if(defaultIndex != null) {
                            try {
                                cell.setSelectedIndex(Integer.valueOf(defaultIndex));
                            } catch (NumberFormatException ignore) {
                            }
                        }
                        // The cell is added only after the labels are set, so it never appears
                        // empty.
                        activity.addFormField(cell, iterator);
                    } catch(Exception e) {
                        ExceptionReason exception = new ExceptionReason.Builder()
                                .setCode(codeText)
                                .setStacktrace(Log.getStackTraceString(e))
                                .setMessage("Unable to parse MapSelect data")
                                .build();
                        // Ends the automaton run with reason "exception" and the failing script
                        // attached.
                        activity.khenshin.automatonStopped("exception", exception);
                    }
                }
            });
        } else {
            activity.skipFormField(iterator);
        }
    }
}
