/*
 * Holds the params string of one app endpoint.
 */
package com.torsania.khenshin.automaton.dto;

public class AppEndpointDTO {
	private String params;

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}
}
