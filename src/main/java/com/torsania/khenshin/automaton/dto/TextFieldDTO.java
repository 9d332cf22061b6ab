/*
 * Builds a text or number cell for the form. createCell copies the static settings onto a cell
 * from newCell. If none of the label, hint, min-value, max-value or default-value snippets is set, it adds the
 * cell at once. Otherwise it joins the set snippets into one script whose result object carries
 * each value under the snippet's name, evaluates it in the automaton's web client, and applies the
 * values in onResult before adding the cell. Min and max values apply only when the cell is a
 * NumberCell. A failure while applying them stops the automaton and reports the script and the
 * exception message.
 */
package com.torsania.khenshin.automaton.dto;

import android.util.Log;

import com.torsania.khenshin.ExceptionReason;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.NumberCell;
import com.torsania.khenshin.widgets.TextCell;

import java.util.ListIterator;
import java.util.Map;

public class TextFieldDTO extends FormFieldDTO {

    private String label;
    private String labelCode;

    /**
     * Selects NumberCell in newCell, and decimal then sets that cell's decimal mode.
     */
    private boolean number;
    private boolean decimal;
    private String format;
    private String prefix;

    private boolean email;

    /**
     * Ints that read 0 when unset and are passed to the cell unchanged.
     */
    private int minLength;
    private int maxLength;

    /**
     * Each of these holds a JavaScript body whose return value becomes the named setting.
     */
    private String hintCode;
    private String maxValueCode;
    private String minValueCode;
    private String defaultValueCode;

    public String getLabelCode() {
        return labelCode;
    }

    public void setLabelCode(String labelCode) {
        this.labelCode = labelCode;
    }

    public boolean isDecimal() {
        return decimal;
    }

    public void setDecimal(boolean decimal) {
        this.decimal = decimal;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getPrefix() {
        // Never returns null; a missing prefix reaches the cell as an empty string.
        return prefix == null ? "" : prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isNumber() {
        return number;
    }

    public void setNumber(boolean number) {
        this.number = number;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isEmail() {
        return email;
    }

    public void setEmail(boolean email) {
        this.email = email;
    }

    public String getHintCode() {
        return hintCode;
    }

    public void setHintCode(String hintCode) {
        this.hintCode = hintCode;
    }

    public String getMaxValueCode() {
        return maxValueCode;
    }

    public void setMaxValueCode(String maxValueCode) {
        this.maxValueCode = maxValueCode;
    }

    public String getMinValueCode() {
        return minValueCode;
    }

    public void setMinValueCode(String minValueCode) {
        this.minValueCode = minValueCode;
    }

    public String getDefaultValueCode() {
        return defaultValueCode;
    }

    public void setDefaultValueCode(String defaultValueCode) {
        this.defaultValueCode = defaultValueCode;
    }

    @Override
    public void createCell(ListIterator<FormFieldDTO> iterator, final AutomataFormActivity activity) {
        // The cell's type is chosen before any setting is copied, so number-only settings have a
        // NumberCell to land on.
        final TextCell cell = newCell();
        cell.setCellId(this.getId());
        cell.group = this.getGroup();
        if(this.getLabel() != null) {
            cell.setLabel(this.getLabel());
        }
        cell.setSecure(this.isSecure());
        cell.setFocused(this.isFocused());
        // Marks the cell as last when the iterator has no further field after this one.
        cell.setLast(!iterator.hasNext());
        cell.setSavedValue(this.getSavedValue());
        cell.setMinLength(this.getMinLength());
        cell.setMaxLength(this.getMaxLength());
        cell.setEmail(this.isEmail());
        cell.setPrefix(this.getPrefix());
        cell.setFormat(this.getFormat());

        // Adds the cell at once when the label, hint, min, max and default snippets are all absent.
        if(hintCode == null && labelCode == null && minValueCode == null && maxValueCode == null && defaultValueCode == null) {
            activity.addFormField(cell, iterator);
        } else {
            StringBuffer js = new StringBuffer();
            js.append("var res = {};");
            // The snippets are added in a fixed order: label, hint, min, max, default. Each is
            // wrapped in its own function, so its return statement fills one key of res.
            if(labelCode != null) {
                js.append("res['labelCode'] = (function(){");
                js.append(labelCode);
                js.append("})();");
            }
            if(hintCode != null) {
                js.append("res['hintCode'] = (function(){");
                js.append(hintCode);
                js.append("})();");
            }
            if(minValueCode != null) {
                js.append("res['minValueCode'] = (function(){");
                js.append(minValueCode);
                js.append("})();");
            }
            if(maxValueCode != null) {
                js.append("res['maxValueCode'] = (function(){");
                js.append(maxValueCode);
                js.append("})();");
            }
            if(defaultValueCode != null) {
                js.append("res['defaultValueCode'] = (function(){");
                js.append(defaultValueCode);
                js.append("})();");
            }

            js.append("return res;");

            // For example, hintCode "return 'DD/MM';" alone produces "var res = {};res['hintCode']
            // = (function(){return 'DD/MM';})();return res;".
            final String script = js.toString();
            activity.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(script, false, new JavaScriptResult(this.getClass().getName()) {
                @Override
                public void onResult() {
                    Map<String, Object> result = this.getMapResult();
                    try {
                        // A null key leaves that setting as it was before the script ran.
                        if(result.get("labelCode") != null) {
                            cell.setLabel(result.get("labelCode").toString());
                        }
                        if(result.get("hintCode") != null) {
                            cell.setHint(result.get("hintCode").toString());
                        }
                        // Min and max are passed to NumberCell as strings, and a plain TextCell
                        // ignores them.
                        if(cell instanceof NumberCell) {
                            if (result.get("minValueCode") != null) {
                                ((NumberCell)cell).setMinValue(result.get("minValueCode").toString());
                            }
                            if (result.get("maxValueCode") != null) {
                                ((NumberCell)cell).setMaxValue(result.get("maxValueCode").toString());
                            }
                        }
                        if(result.get("defaultValueCode") != null) {
                            cell.setDefaultValue(result.get("defaultValueCode").toString());
                        }
                    } catch(Exception e) {
                        ExceptionReason exception = new ExceptionReason.Builder()
                                .setCode(script)
                                .setStacktrace(Log.getStackTraceString(e))
                                .setMessage(e.getMessage())
                                .build();
                        activity.khenshin.automatonStopped("exception", exception);
                    }
                    // Runs after the try block, so adding the cell does not depend on which keys
                    // the script returned.
                    activity.addFormField(cell, iterator);
                }
            });
        }
    }

    /**
     * Protected, so a subclass can supply its own cell type. When number is true it returns a
     * NumberCell configured with the decimal flag, and otherwise a plain TextCell.
     */
    protected TextCell newCell() {
        if (isNumber()) {
            NumberCell numberCell = new NumberCell();
            numberCell.setDecimal(decimal);
            return numberCell;
        } else {
            return new TextCell();
        }
    }
}
