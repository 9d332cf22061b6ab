/*
 * Describes one test: a UUID, its code, the next state, a label, error, warning and message texts,
 * and a delayed flag. Only accessors here, and nothing in this class runs the test or reads these
 * values.
 */
package com.torsania.khenshin.automaton.dto;

public class TestDTO {
    private String UUID;
    private String code;
    private String nextState;
    private String label;
    private String error;
    private String warning;
    private String message;
    /**
     * A boxed Boolean, so an unset flag is null rather than false, and unboxing null throws
     * NullPointerException.
     */
    private Boolean delayed;

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNextState() {
        return nextState;
    }

    public void setNextState(String nextState) {
        this.nextState = nextState;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getDelayed() {
        return delayed;
    }

    public void setDelayed(Boolean delayed) {
        this.delayed = delayed;
    }
}
