/*
 * Builds an ImageChallengeCell whose image URL, and optionally its referer URL, come from scripts
 * run in the automaton's web client. createCell copies layout, length limits, flags and the saved
 * value onto the cell, then evaluates imageCode. Its callback sets the image URL and either adds
 * the cell at once or first evaluates refererCode and adds it from that second callback. Either
 * way the cell is added to the form exactly once, after all URLs are set.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.ImageChallengeCell;

import java.util.ListIterator;

public class ImageChallengeDTO extends FormFieldDTO {

	private String label;
	private int minLength;
	private int maxLength;
	private String imageCode;
	private boolean number;
	private int fieldCount;
	private int fieldLength;
	private String refererCode;
	
	public String getRefererCode() {
		return refererCode;
	}
	public void setRefererCode(String refererCode) {
		this.refererCode = refererCode;
	}
	public boolean isNumber() {
		return number;
	}
	public void setNumber(boolean number) {
		this.number = number;
	}
	public String getImageCode() {
		return imageCode;
	}
	public void setImageCode(String imageCode) {
		this.imageCode = imageCode;
	}
	
	public int getFieldCount() {
		return fieldCount;
	}
	public void setFieldCount(int fieldCount) {
		this.fieldCount = fieldCount;
	}
	public int getFieldLength() {
		return fieldLength;
	}
	public void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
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
	
	public ImageChallengeDTO(){}
	
	@Override
	public void createCell(final ListIterator<FormFieldDTO> listIterator, final AutomataFormActivity context) {
	
		final ImageChallengeCell cell = new ImageChallengeCell();
		cell.group = this.getGroup();
		// fieldCount and fieldLength are passed straight to the cell without checks; minLength and
		// maxLength are copied separately below.
		cell.setFieldCount(fieldCount);
		cell.setFieldLength(fieldLength);
		cell.setNumber(number);
		cell.setCellId(this.getId());
        cell.setSecure(this.isSecure());
        cell.setFocused(this.isFocused());
		cell.setLast(!listIterator.hasNext());
		cell.setLabel(label);
		cell.setMaxLength(this.getMaxLength());
		cell.setMinLength(this.getMinLength());
		cell.setSavedValue(this.getSavedValue());		
		
		// The result of imageCode is read as a string and used directly as the image URL.
		JavaScriptResult r = new JavaScriptResult(this.getClass().getName()) {
			@Override
			public void onResult() {
				cell.setImageUrl(this.getStringResult());
				
				// When refererCode is set, adding the cell waits for the second script, so the
				// referer URL is in place before the form sees the cell.
				if(refererCode != null){
					JavaScriptResult r1 = new JavaScriptResult(this.getClass().getName()) {
						@Override
						public void onResult() {
							cell.setRefererUrl(this.getStringResult());
							context.addFormField(cell, listIterator);
						}
			        };
			        context.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(refererCode, false, r1);
				}
				else{
					context.addFormField(cell, listIterator);
				}
			}
        };

		// imageCode is sent as-is, not wrapped in a result object, so its own value is what
		// getStringResult returns.
		context.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(imageCode, false, r);
	}
}
