/*
 * Groups a form's messages, its ordered field list and its alternative actions; all three stay
 * null until set.
 */
package com.torsania.khenshin.automaton.dto;

public class FormDTO {
	
	private MessagesDTO messages;

	private FieldsDTO fields;
	
	private AlternativeActionsDTO alternativeActions;

	public AlternativeActionsDTO getAlternativeActions() {
		return alternativeActions;
	}
	public void setAlternativeActions(AlternativeActionsDTO alternativeActions) {
		this.alternativeActions = alternativeActions;
	}
	public MessagesDTO getMessages() {
		return messages;
	}
	public void setMessages(MessagesDTO messages) {
		this.messages = messages;
	}
	public FieldsDTO getFields() {
		return fields;
	}
	public void setFields(FieldsDTO fields) {
		this.fields = fields;
	}

}
