/*
 * An ordered list of form fields with one typed add method per field kind. Each method appends to
 * the end, so the list keeps insertion order.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class FieldsDTO extends ArrayList<FormFieldDTO> {

	/**
	 * Fixed because ArrayList is Serializable; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public void addText(TextFieldDTO textFieldDto){
		super.add(textFieldDto);
	}
	
	public void addRut(RutFieldDTO rutFieldDTO){
		super.add(rutFieldDTO);
	}
	
	public void addCoordinates(CoordinatesFieldDTO coordinatesFieldDTO){
		super.add(coordinatesFieldDTO);
	}
	
	public void addSelect(SelectFieldDTO selectFieldDTO){
		super.add(selectFieldDTO);
	}
	
	public void addImageChallenge(ImageChallengeDTO imageChallengeDTO){
		super.add(imageChallengeDTO);
	}
	
	public void addImageKeyboard(ImageKeyboardDTO imageKeyboardDTO){
		super.add(imageKeyboardDTO);
	}
	
	public void addMapSelect(MapSelectFieldDTO mapSelectFieldDTO){
		super.add(mapSelectFieldDTO);
	}
	
	public void addImageMapSelect(ImageMapSelectFieldDTO imageMapSelectFieldDTO){
		super.add(imageMapSelectFieldDTO);
	}
	
	public void addCreditCard(CreditCardFieldDTO creditCardFieldDTO){
		super.add(creditCardFieldDTO);
	}
	
	public void addWebpayCreditCard(WebpayCreditCardFieldDTO creditCardFieldDTO){
		super.add(creditCardFieldDTO);
	}
	
	public void addWebpayDebitCard(WebpayDebitCardFieldDTO debitCardFieldDTO){
		super.add(debitCardFieldDTO);
	}
	
	public void addSeparator(SeparatorDTO separatorDTO){
		super.add(separatorDTO);
	}

}
