/*
 * Builds an image-map select cell for the form and fills its options by running JavaScript in the
 * automaton's web client. createCell sets the cell's id, group and label right away. It then picks
 * a script from the first FormDataDTO entry: that entry's own code if present, or else a generated
 * loop over the elements KhenshinHelper.findAll matches. The script's result map arrives later in
 * onResult, where each value becomes a string and the map is given to the cell as option URLs
 * before the cell is added at the iterator's position. A failure while reading the result stops
 * the automaton and reports the script that ran.
 */
package com.torsania.khenshin.automaton.dto;

import android.util.Log;

import com.torsania.khenshin.ExceptionReason;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.ImageMapSelectCell;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public class ImageMapSelectFieldDTO extends FormFieldDTO {

    private String label;
    private FormDataDTO formData;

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
        final ImageMapSelectCell cell = new ImageMapSelectCell();
        cell.setCellId(this.getId());
        cell.group = this.getGroup();

        if(this.getLabel() != null) {
            cell.setLabel(this.getLabel());
        }
        // With no form data, no script runs and the field is skipped.
        if(this.getFormData() != null && this.getFormData().size() > 0) {

            // Only the first entry is read, and its code takes priority over its selector.
            final DataDTO data = this.getFormData().get(0);
            String code = null;
            if(data.getCode() != null && data.getCode().length() > 0) {
                code = data.getCode();
            } else if(data.getSelector() != null && data.getSelector().length() > 0) {
                String args;
                if(data.getFrame() != null && data.getFrame().length() > 0) {
                    // A non-empty frame becomes a second argument to findAll. For example,
                    // selector "#opts" with frame "main" gives "'#opts', 'main'", and without a
                    // frame it gives just "'#opts'".
                    args = String.format("'%s', '%s'", data.getSelector(), data.getFrame());
                } else {
                    args = String.format("'%s'", data.getSelector());
                }
                // The generated script maps each matched element's value to its innerHTML, with
                // the first '&nbsp;' replaced by a space, since JavaScript's replace with a string
                // pattern changes only the first match.
                code = String.format("var values = {}; var options = KhenshinHelper.findAll(%s); for (var i = 0; i < options.length; i++) {values[options[i].value] = options[i].innerHTML.replace('&nbsp;',' ');}; return values;", args);
            } else {
                LogWrapper.w("ImageMapSelectFieldDTO", "Select field without selector nor code");
                activity.skipFormField(iterator);
                // Neither code nor selector is set, so the method returns without a script or a
                // cell.
                return;
            }
            // Copied into a final local so the anonymous callback can attach the script to the
            // error report.
            final String codeText = code;
            activity.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(code, false, new JavaScriptResult(this.getClass().getName()) {
                @Override
                public void onResult() {
                    try {
                        Map<String, Object> result = this.getMapResult();
                        HashMap<String, String> labels = new HashMap<>(result.size());
                        for (Map.Entry<String, Object> entry: result.entrySet()) {
                            // Each value goes through toString, so non-string results are
                            // accepted. A null value throws inside the try and ends in the catch
                            // below.
                            labels.put(entry.getKey(), entry.getValue().toString());
                        }
                        cell.setOptionUrls(labels);
                        // The cell joins the form only after the asynchronous result arrives.
                        activity.addFormField(cell, iterator);
                    } catch(Exception e) {
                        ExceptionReason exception = new ExceptionReason.Builder()
                                .setCode(codeText)
                                .setStacktrace(Log.getStackTraceString(e))
                                .setMessage("Unable to parse ImageMapSelect data")
                                .build();
                        // Stops the whole automaton with reason "exception" instead of showing a
                        // cell without options.
                        activity.khenshin.automatonStopped("exception", exception);
                    }
                }
            });
        } else {
            activity.skipFormField(iterator);
        }
    }
}
