/*
 * Holds a form reference, a script for reusing form values, and whether values should be
 * remembered.
 */
package com.torsania.khenshin.automaton.dto;

public class FormActionDTO {

	private String form;
	private String useFormValuesCode;
	private Boolean rememberValues;
	
	public String getForm() {
		return form;
	}
	public void setForm(String form) {
		this.form = form;
	}
	public String getUseFormValuesCode() {
		return useFormValuesCode;
	}
	public void setUseFormValuesCode(String useFormValuesCode) {
		this.useFormValuesCode = useFormValuesCode;
	}
	
	public Boolean getRememberValues() {
		// A null rememberValues reads as false, so the getter never returns null even though the
		// field and setter accept it.
		return this.rememberValues != null ? this.rememberValues : false;
	}
	
	public void setRememberValues(Boolean remember) {
		this.rememberValues = remember;
	}
	
}
