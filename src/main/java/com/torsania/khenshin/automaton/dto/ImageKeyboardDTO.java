/*
 * Builds an ImageKeyboardCell from an image shown on the page. createCell copies flags, label and
 * saved value onto the cell and hands over the click and feedback snippets unevaluated. It then
 * evaluates imageCode to get the image URL and, if refererCode is set, evaluates that next for the
 * referer URL. The cell is added to the form only after the last needed script returns.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.ImageKeyboardCell;

import java.util.ListIterator;

public class ImageKeyboardDTO extends FormFieldDTO {
	
	private String imageCode;
	private String refererCode;
	private String feedbackCode;
	private String clickCode;
	private String label;

	public String getImageCode() {
		return this.imageCode;
	}
	public void setImageCode(String imageCode) {
		this.imageCode = imageCode;
	}
	public String getRefererCode() {
		return this.refererCode;
	}
	public void setRefererCode(String refererCode) {
		this.refererCode = refererCode;
	}
	public String getFeedbackCode(){
		return this.feedbackCode;
	}
	public void setFeedbackCode(String feedbackCode) {
		this.feedbackCode = feedbackCode;
	}
	public String getClickCode() {
		return this.clickCode;
	}
	public void setClickCode(String clickCode) {
		this.clickCode = clickCode;
	}
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	public ImageKeyboardDTO(){}
	
	@Override
	public void createCell(final ListIterator<FormFieldDTO> listIterator, final AutomataFormActivity context) {
		final ImageKeyboardCell cell = new ImageKeyboardCell();
		cell.group = this.getGroup();
		cell.setCellId(this.getId());
        cell.setSecure(this.isSecure());
        cell.setFocused(this.isFocused());
		cell.setLast(!listIterator.hasNext());
		cell.setLabel(label);
		cell.setSavedValue(this.getSavedValue());
		// The click and feedback snippets are stored on the cell as given; they are not evaluated
		// here.
		cell.setClickCode(this.getClickCode());
		cell.setFeedbackCode(this.getFeedbackCode());
		
		JavaScriptResult r = new JavaScriptResult(this.getClass().getName()) {
			@Override
			public void onResult() {
				// The string result of imageCode becomes the image URL before any referer lookup
				// starts.
				cell.setImageUrl(this.getStringResult());
				
				// Without refererCode the cell is added at once; otherwise it is added from the
				// second callback, so addFormField runs exactly once.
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

		context.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(imageCode, false, r);

	}
}
