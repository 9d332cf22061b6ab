/*
 * Holds a primary and a secondary colour value as plain strings, with no checks on their format.
 */
package com.torsania.khenshin.automaton.dto;

public class ColorsDTO {
	
	String primary;
	String secondary;
	
	public String getPrimary() {
		return this.primary;
	}
	public void setPrimary(String primary) {
		this.primary = primary;
	}
	public String getSecondary() {
		return this.secondary;
	}
	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}

}
