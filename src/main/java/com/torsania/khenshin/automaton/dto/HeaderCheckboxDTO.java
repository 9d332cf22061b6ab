/*
 * Builds a HeaderCheckboxCell: a checkbox with a title, an expandable list of items and an
 * optional bottom text. createCell copies the inherited checkbox state onto the cell. It then
 * generates one script that runs the labelCode, itemsCode and bottomTextCode snippets, each inside
 * an immediately invoked function keyed by name. The callback overrides the label and bottom text
 * and appends every returned item. Only then does it add the cell to the form; any failure stops
 * the automaton with the script attached.
 */
package com.torsania.khenshin.automaton.dto;

import android.util.Log;

import com.torsania.khenshin.ExceptionReason;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.HeaderCheckboxCell;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Map;

public class HeaderCheckboxDTO extends CheckBoxDTO {

	private String title;
	private String itemsCode;
	private String bottomTextCode;
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getItemsCode() {
		return itemsCode;
	}

	public void setItemsCode(String itemsCode) {
		this.itemsCode = itemsCode;
	}

	public String getBottomTextCode() {
		return bottomTextCode;
	}

	public void setBottomTextCode(String bottomCode) {
		this.bottomTextCode = bottomCode;
	}
	public HeaderCheckboxDTO(){}

	@Override
	public void createCell(final ListIterator<FormFieldDTO> listIterator, final AutomataFormActivity context) {
	
		final HeaderCheckboxCell cell = new HeaderCheckboxCell();
		cell.setCellId(this.getId());
		cell.setSavedValue(this.getSavedValue());
		cell.label = this.getLabel();
		cell.group = this.getGroup();
		cell.mandatory = this.isMandatory();
		cell.label = this.getLabel();
		cell.checked = this.isChecked();
		cell.title = this.getTitle();
		cell.itemsCode = this.getItemsCode();
		cell.bottomTextCode = this.getBottomTextCode();
		// The cell always starts collapsed.
		cell.opened = false;
		
		StringBuffer js = new StringBuffer("");

		js.append("var res = {};");
		
		// labelCode comes from the parent class; its result, when non-null, replaces the static
		// label in the callback.
		if(this.getLabelCode() != null){
			js.append("res['labelCode'] = (function(){");
			js.append(this.getLabelCode());
			js.append("})();");
		}
		
		if(itemsCode != null){
			js.append("res['itemsCode'] = (function(){");
			js.append(itemsCode);
			js.append("})();");
		}
		
		if(bottomTextCode != null) {
			js.append("res['bottomTextCode'] = (function(){");
			js.append(bottomTextCode);
			js.append("})();");
		}
		js.append("return res;");
		
		JavaScriptResult r = new JavaScriptResult(this.getClass().getName()) {
			@Override
			public void onResult() {
				try {
					Map<?, ?> resultMap = this.getMapResult();
					
					if(resultMap.get("labelCode") != null){
						cell.label = resultMap.get("labelCode").toString();
					}
					
					if(resultMap.get("bottomTextCode") != null) {
						cell.bottomText = resultMap.get("bottomTextCode").toString();
					}
					
					// itemsCode must return a non-empty array of strings: if itemsCode is null the
					// list is null, and a null or empty list throws here and the catch stops the
					// automaton.
					@SuppressWarnings("unchecked")
					ArrayList<String> items = (ArrayList<String>) resultMap.get("itemsCode");
					if(items.size() == 0){
						throw new Exception("Empty items array");
					}
					
					
					// Items are appended in the order the script returned them; an element that is
					// not a string fails its cast and ends in the catch.
					for(int i = 0; i<items.size(); i++){
						String code = items.get(i);
						cell.items.add(code);
					}
					
					Log.d("HeaderCheckboxDTO", "agregados todos los items");

					Log.d("HeaderCheckboxDTO", "Agregando celda");
					context.addFormField(cell, listIterator);
					Log.d("HeaderCheckboxDTO", "Agregando celda... listo");
					
				} catch (Exception e) {
					String stackTrace = Log.getStackTraceString(e);
					ExceptionReason exception = new ExceptionReason.Builder()
						.setCode(js.toString())
						.setStacktrace(stackTrace)
						.setMessage("Unable to parse HeaderCheckBox data")
						.build();
					context.khenshin.automatonStopped("exception", exception);
				}
			}
        };

		context.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(js.toString(), false, r);
	}
}
