/*
 * Describes where one value comes from: a script (code) or an element selector with an optional
 * frame. In CoordinatesFieldDTO a non-empty selector takes precedence over code.
 */
package com.torsania.khenshin.automaton.dto;

public class DataDTO {

    private String code;
	private String selector;
	private String frame;
	
	public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSelector() {
		return selector;
	}
	public void setSelector(String selector) {
		this.selector = selector;
	}
	public String getFrame() {
		return frame;
	}
	public void setFrame(String frame) {
		this.frame = frame;
	}
	
}
