/*
 * Builds a switch cell from id, saved value, group, label, required state and checked colour. When
 * labelCode is set, the label is instead computed by JavaScript in the web client and applied in
 * onResult before the cell is added. Otherwise the cell is added at once. A failure while reading
 * the result stops the automaton with the script attached.
 */
package com.torsania.khenshin.automaton.dto;

import android.util.Log;

import com.torsania.khenshin.ExceptionReason;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.SwitchCell;

import java.util.ListIterator;
import java.util.Map;

public class SwitchDTO extends FormFieldDTO {

    /**
     * Copied to the cell as-is; this class does not read the string.
     */
    private String requiredState;
    private String label;
    private String labelCode;
    private String checkedColor;

    public String getRequiredState() {
        return requiredState;
    }

    public void setRequiredState(String requiredState) {
        this.requiredState = requiredState;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabelCode() {
        return labelCode;
    }

    public void setLabelCode(String labelCode) {
        this.labelCode = labelCode;
    }

    public String getCheckedColor() {
        return checkedColor;
    }

    public void setCheckedColor(String checkedColor) {
        this.checkedColor = checkedColor;
    }

    @Override
    public void createCell(ListIterator<FormFieldDTO> iterator, final AutomataFormActivity activity) {
        final SwitchCell cell = new SwitchCell();
        cell.setCellId(this.getId());
        cell.setSavedValue(this.getSavedValue());
        cell.group = this.getGroup();
        cell.label = this.getLabel();
        cell.requiredState = this.getRequiredState();
        cell.checkedColor = this.getCheckedColor();

        // Without labelCode the cell is added at once, keeping the static label.
        if(labelCode == null) {
            activity.addFormField(cell, iterator);
        } else {
            // Each snippet runs inside an immediately invoked function, so its own return
            // statement supplies the value. For example, labelCode "return 'Accept';" gives "var
            // res = {};res['labelCode'] = (function(){return 'Accept';})();return res;".
            StringBuffer js = new StringBuffer();
            js.append("var res = {};");
            if(labelCode != null) {
                js.append("res['labelCode'] = (function(){");
                js.append(labelCode);
                js.append("})();");
            }

            js.append("return res;");

            final String script = js.toString();
            activity.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(script, false, new JavaScriptResult(this.getClass().getName()) {
                @Override
                public void onResult() {
                    try {
                        Map<String, Object> result = this.getMapResult();
                        // A null computed label leaves the static label in place.
                        if(result.get("labelCode") != null) {
                            cell.label = result.get("labelCode").toString();
                        }

                        activity.addFormField(cell, iterator);
                    } catch(Exception e) {
                        ExceptionReason exception = new ExceptionReason.Builder()
                                .setCode(script)
                                .setStacktrace(Log.getStackTraceString(e))
                                .setMessage("Unable to parse Switch data")
                                .build();
                        // Stops the automaton with reason "exception" and the script that failed.
                        activity.khenshin.automatonStopped("exception", exception);
                    }
                }
            });
        }
    }
}
