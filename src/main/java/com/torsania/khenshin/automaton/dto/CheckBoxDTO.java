/*
 * Describes a checkbox form field and turns it into a CheckBoxCell on the form screen. createCell
 * copies the id, saved value, group, mandatory flag, label and checked state into the cell. It
 * adds the cell at once, or, when labelCode is set, first evaluates that code in the automaton's
 * web client and uses the result as the label.
 */
package com.torsania.khenshin.automaton.dto;

import android.util.Log;

import com.torsania.khenshin.ExceptionReason;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.CheckBoxCell;

import java.util.ListIterator;
import java.util.Map;

public class CheckBoxDTO extends FormFieldDTO {

	private boolean mandatory;
	private String label;
	private String labelCode;
	private boolean checked;

	public CheckBoxDTO() {
	}

	/**
	 * Returns the primitive boxed, so it is never null.
	 */
	public Boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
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

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void createCell(ListIterator<FormFieldDTO> i, AutomataFormActivity automataFormActivity) {
		final CheckBoxCell cell = new CheckBoxCell();
		cell.setCellId(getId());
		cell.setSavedValue(getSavedValue());
		cell.group = getGroup();
		cell.mandatory = isMandatory();
		cell.label = getLabel();
		cell.checked = isChecked();
		if (labelCode == null) {
			automataFormActivity.addFormField(cell, i);
		} else {
			// With labelCode "return 'X';" the script becomes var res = {};res['labelCode'] =
			// (function(){return 'X';})();return res; so the code's return value lands under the
			// labelCode key.
			final StringBuffer script = new StringBuffer();
			script.append("var res = {};");
			if (labelCode != null) {
				script.append("res['labelCode'] = (function(){");
				script.append(labelCode);
				script.append("})();");
			}
			script.append("return res;");
			automataFormActivity.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(script.toString(), false,
					new JavaScriptResult(getClass().getName()) {
						@Override
						public void onResult() {
							try {
								Map<String, Object> res = getMapResult();
								// A null or missing result keeps the static label; any other value
								// is converted with toString.
								if (res.get("labelCode") != null) {
									cell.label = res.get("labelCode").toString();
								}
								// The cell is added only inside the callback, so the iterator i
								// must still be usable when the result arrives.
								automataFormActivity.addFormField(cell, i);
							} catch (Exception ex) {
								// Any failure while reading the result stops the automaton, with
								// the generated script attached to the exception reason.
								ExceptionReason exReason = new ExceptionReason.Builder().setCode(script.toString()).setStacktrace(Log.getStackTraceString(ex)).setMessage("Unable to parse CheckBox data").build();
								automataFormActivity.khenshin.automatonStopped("exception", exReason);
							}
						}
					});
		}
	}
}
