/*
 * Describes a choice-selector form field and turns it into a ChoiceSelectorCell by running its
 * script snippets in the automaton's web client. createCell copies id, group and the default label
 * onto the cell, then wraps each non-null snippet (code, labelCode, hintCode) in an immediately
 * invoked function whose value is stored under the same key of one result object. The callback
 * overrides label and hint from that object and builds one option per element of the returned code
 * array. Only then is the cell added at the iterator's position; any parse failure stops the
 * automaton and reports the generated script.
 */
package com.torsania.khenshin.automaton.dto;

import android.util.Log;

import com.torsania.JSONUtils;
import com.torsania.khenshin.ExceptionReason;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.ChoiceSelectorCell;
import com.torsania.khenshin.widgets.DataTable;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Map;

public class ChoiceSelectorFieldDTO extends FormFieldDTO {
	
	private String label;
	private String labelCode;
	private String code;
	private String hintCode;
	/**
	 * Passed to ChoiceSelectorCell.getInstance to choose which cell variant is built.
	 */
	private String type; 
	
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getCode(){
		return this.code;
	}
	public void setCode(String code){
		this.code = code;
	}
	public String getHintCode() {
		return hintCode;
	}
	public void setHintCode(String hintCode) {
		this.hintCode = hintCode;
	}

	public String getLabelCode() {
		return this.labelCode;
	}
	
	public void setLabelCode(String labelCode) {
		this.labelCode = labelCode;
	}
	
	@Override
	public void createCell(final ListIterator<FormFieldDTO> listIterator, final AutomataFormActivity context) {
		final ChoiceSelectorCell cell = ChoiceSelectorCell.getInstance(type);
		cell.setCellId(this.getId());
		cell.group = this.getGroup();
		
		// set a default label, but it can be overriden by javascript value
		if(this.getLabel() != null) {
			cell.label = this.getLabel();
		}
		
		// Each snippet becomes a function body, so it needs its own return statement; a snippet
		// without one leaves undefined under its key.
		StringBuffer js = new StringBuffer("");

		js.append("var res = {};");
		
		if(code != null){
			js.append("res['code'] = (function(){");
			js.append(code);
			js.append("})();");
		}
		
		if(labelCode != null){
			js.append("res['labelCode'] = (function(){");
			js.append(labelCode);
			js.append("})();");
		}
		
		if(hintCode != null) {
			js.append("res['hintCode'] = (function(){");
			js.append(hintCode);
			js.append("})();");
		}
		
		// Returning res hands back the object whose keys onResult reads through getMapResult.
		js.append("return res;");
		
		JavaScriptResult r = new JavaScriptResult(this.getClass().getName()) {
			@Override
			public void onResult() {
				try {
					Map<?, ?> resultMap = this.getMapResult();
					
					// override default label
					if(resultMap.get("labelCode") != null) {
						cell.label = resultMap.get("labelCode").toString();
					}
					
					// set hint from the javascript value
					if(resultMap.get("hintCode") != null) {
						cell.hint = resultMap.get("hintCode").toString();
					}
					
					// If code was null, the script never sets this key, so the size check below
					// throws and the catch stops the automaton; a value that is not a list fails
					// the cast the same way.
					ArrayList<?> mapCodeResult = (ArrayList<?>) resultMap.get("code");
					
					// fail if no option is returned
					if(mapCodeResult.size() == 0){
						throw new Exception("Empty options array");
					}
					
					for(int i = 0; i<mapCodeResult.size(); i++){
						Map<?,?> mapOptionResult = (Map<?,?>) mapCodeResult.get(i);
						
						// get object values
						String optionValue = JSONUtils.getJSONStringValue(mapOptionResult, "value", "");
						String optionLabel = JSONUtils.getJSONStringValue(mapOptionResult, "label", "");
						boolean optionSelected = JSONUtils.getJSONBooleanValue(mapOptionResult, "selected", false);
						
						// getting the data table object
						DataTable optionData = new DataTable();
						if(mapOptionResult.get("dataTable") != null) {
							Map<?,?> mapData = (Map<?,?>) mapOptionResult.get("dataTable");
							optionData = JSONUtils.getDataTable(mapData);
						}
						
						// add item with all values
						cell.options.add(new ChoiceSelectorCell.ChoiceOption(optionLabel, optionValue, optionSelected, optionData));
					}
					
					// The cell joins the form only after every option is built, so one bad option
					// leaves the form without this field.
					context.addFormField(cell, listIterator);
					
				} catch (Exception e) {
					// The generated script goes into the exception report so the failing snippet
					// can be identified.
					String stackTrace = Log.getStackTraceString(e);
					ExceptionReason exception = new ExceptionReason.Builder()
						.setCode(js.toString())
						.setStacktrace(stackTrace)
						.setMessage("Unable to parse ChoiceSelector data")
						.build();
					context.khenshin.automatonStopped("exception", exception);
				}
			}
        };

		context.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(js.toString(), false, r);
	
	}
	
}
