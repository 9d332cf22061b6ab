/*
 * Data holder for one automaton test step, carrying its label, code, next action and outcome
 * texts. It can also turn that outcome into a Parameters map.
 */
package com.torsania.khenshin.automaton;

public class Test {

    private String uuid;
    private String label;
    private String code;
    private String nextAction;
    private String error;
    private String warning;
    private String message;

    /**
     * Defaults to false, so getParams reports delayed as false unless setDelayed(true) was called.
     */
    private boolean delayed;

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uUID) {
        this.uuid = uUID;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNextAction() {
        return nextAction;
    }

    public void setNextAction(String nextAction) {
        this.nextAction = nextAction;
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

    public boolean getDelayed() {
        return delayed;
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    /**
     * Adds error, warning and message only when they are non-null and non-empty, but always adds
     * delayed as "true" or "false". For example, error "x" with the other texts unset and delayed
     * false gives error=x and delayed=false.
     */
    public Parameters getParams() {
        Parameters params = new Parameters();
        if (error != null && error.length() > 0) {
            params.put("error", error);
        }
        if (warning != null && warning.length() > 0) {
            params.put("warning", warning);
        }
        if (message != null && message.length() > 0) {
            params.put("message", message);
        }
        params.put("delayed", String.valueOf(getDelayed()));
        return params;
    }
}
