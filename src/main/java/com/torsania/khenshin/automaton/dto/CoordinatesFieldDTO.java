/*
 * Builds a CoordinatesCell whose labels are read from the current page. createCell copies length
 * limits and flags onto the cell and generates one labelled function per DataDTO in formData. Each
 * function takes its label either from the elements matched by a selector or from a code snippet.
 * An optional hint snippet follows. The callback copies the returned labels and hint onto the
 * cell, then adds it to the form; a failure stops the automaton with the generated script
 * attached.
 */
package com.torsania.khenshin.automaton.dto;

import android.util.Log;

import com.torsania.khenshin.ExceptionReason;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.CoordinatesCell;

import java.util.ListIterator;
import java.util.Map;

public class CoordinatesFieldDTO extends FormFieldDTO {

	private int minLength;
	private int maxLength;
	private FormDataDTO formData;
	private String hintCode;

	public String getHintCode() {
		return hintCode;
	}

	public void setHintCode(String hintCode) {
		this.hintCode = hintCode;
	}

	public FormDataDTO getFormData() {
		return formData;
	}

	public void setFormData(FormDataDTO formData) {
		this.formData = formData;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}
	
	public CoordinatesFieldDTO(){}
	
	@Override
	public void createCell(final ListIterator<FormFieldDTO> listIterator, final AutomataFormActivity context) {
		
		// With null or empty form data no cell is created and the field is skipped.
		if(getFormData() == null || getFormData().size() <= 0){
			context.skipFormField(listIterator);
			return;
		}
		
		final CoordinatesCell cell = new CoordinatesCell();
		cell.group = this.getGroup();
		cell.setCellId(this.getId());
		cell.setSecure(this.isSecure());
		cell.setFocused(this.isFocused());
		// The cell is marked last when the iterator has no further fields.
		cell.setLast(!listIterator.hasNext());
		cell.setMaxLength(this.getMaxLength());
		cell.setMinLength(this.getMinLength());
		
		// One slot per DataDTO, filled in by the callback.
		final String[] labels = new String[getFormData().size()];
		
		StringBuffer js = new StringBuffer("");

		js.append("var res = {};");
		js.append("res['labels'] = {};");
		
		for(int i=0; i<this.getFormData().size(); i++){
			DataDTO data = this.getFormData().get(i);
			
			String jsLabel = "";
			
			// A non-empty selector takes precedence over code: the label is the joined innerHTML
			// of every element KhenshinHelper.findAll returns, after replacing every '&nbsp;' by a
			// space. The frame is passed as a second argument only when non-empty; for selector
			// ".x" and frame "f" the call becomes findAll('.x', 'f').
			if(data.getSelector() != null && data.getSelector().length() > 0){
				jsLabel = "var label = ''; var items = KhenshinHelper.findAll(%s); for (var i = 0; i < items.length; i++) {label += items[i].innerHTML.replace(/&nbsp;/g,' ');}; return label;";
				if(data.getFrame() != null && data.getFrame().length() > 0){
					jsLabel = String.format(jsLabel, String.format("'%s', '%s'",  data.getSelector(), data.getFrame()));
				}
				else{
					jsLabel = String.format(jsLabel, String.format("'%s'",  data.getSelector()));
				}
			}
			else{
				if(data.getCode() != null && data.getCode().length() > 0){
					jsLabel = data.getCode();
				}
				else{
					// With neither a selector nor code, the label is an empty string.
					jsLabel = "return ''";
				}
			}
			
			// Labels are keyed by their index as a string ('0', '1', ...), which is how onResult
			// looks them up.
			js.append("res['labels']['"+i+"'] = (function(){");
			js.append(jsLabel);
			js.append("})();");
		}
		
		
		if(hintCode != null) {
			js.append("res['hintCode'] = (function(){");
			js.append(hintCode);
			js.append("})();");
		}
		js.append("return res;");
		
		JavaScriptResult r = new JavaScriptResult(this.getClass().getName()) {
			@Override
			public void onResult() {
				try {
					Map<?, ?> resultMap = this.getMapResult();
					
					if(resultMap.get("hintCode") != null) {
						cell.setHint(resultMap.get("hintCode").toString());
					}
					
					// Each slot is filled from the label keyed by its index.
					if(resultMap.get("labels") != null) {
						for(int i=0; i<labels.length; i++){
							labels[i] = (String) ((Map<?,?>)resultMap.get("labels")).get(String.valueOf(i));
						}
					}
					
					cell.setLabels(labels);
					context.addFormField(cell, listIterator);
					
				} catch (Exception e) {
					String stackTrace = Log.getStackTraceString(e);
					ExceptionReason exception = new ExceptionReason.Builder()
						.setCode(js.toString())
						.setStacktrace(stackTrace)
						.setMessage("Unable to parse CoordinatesField data")
						.build();
					context.khenshin.automatonStopped("exception", exception);
				}
			}
        };

		context.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(js.toString(), false, r);
	}
}
