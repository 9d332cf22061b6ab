/*
 * Wraps a single string of JavaScript code behind a getter and setter.
 */
package com.torsania.khenshin.automaton.dto;

public class JsActionDTO {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
