/*
 * Holds a currency code, the symbols printed left and right of an amount, and the number of
 * decimal places.
 */
package com.torsania.khenshin.automaton.dto;

public class CurrencyDTO {
	
	String code;
	/**
	 * Both symbols start as empty strings, so their getters return "" rather than null until a
	 * setter is called.
	 */
	String symbolLeft = "";
	String symbolRight = "";
	int decimalPlaces;

	public String getCode() {
		return this.code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getSymbolLeft() {
		return this.symbolLeft;
	}
	public void setSymbolLeft(String symbolLeft) {
		this.symbolLeft = symbolLeft;
	}
	public String getSymbolRight() {
		return this.symbolRight;
	}
	public void setSymbolRight(String symbolRight) {
		this.symbolRight = symbolRight;
	}
	public int getDecimalPlaces() {
		return this.decimalPlaces;
	}
	public void setDecimalPlaces(int decimalPlaces) {
		this.decimalPlaces = decimalPlaces;
	}	
}
