/*
 * Base type for every form field: it holds the shared id, group, flags and saved value, and
 * declares createCell, which each field kind implements to build its widget.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;

import java.util.ListIterator;

public abstract class FormFieldDTO {
	
	private String id;
	private String group;
	private boolean secure;
	private boolean focused;
	private String savedValue;
	/**
	 * Unlike the other flags, remember starts true, so a field is remembered unless it is turned
	 * off.
	 */
	private boolean remember = true;
	
	
	public String getGroup() {
		return this.group;
	}
	
	public void setGroup(String group) {
		this.group = group;
	}
	
	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public boolean isSecure() {
		return this.secure;
	}
	
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	
	public boolean isFocused() {
		return this.focused;
	}
	
	public void setFocused(boolean focused) {
		this.focused = focused;
	}
	
	public String getSavedValue() {
		return this.savedValue;
	}
	
	public void setSavedValue(String savedValue) {
		this.savedValue = savedValue;
	}
	
	public boolean isRemember() {
		return this.remember;
	}
	
	public void setRemember(boolean remember) {
		this.remember = remember;
	}
	
	/**
	 * In the subclasses shown, this builds the cell and calls context.addFormField with the same
	 * iterator, usually from a script callback and not before returning.
	 */
	public abstract void createCell(final ListIterator<FormFieldDTO> listIterator, final AutomataFormActivity context);	
}
