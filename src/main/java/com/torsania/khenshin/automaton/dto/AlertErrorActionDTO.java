/*
 * An AlertErrorAction element: the failure page's title and message, whether the task may be run
 * once more, and page code to run before leaving.
 */
package com.torsania.khenshin.automaton.dto;

public class AlertErrorActionDTO {

    private String title;
    private String message;
    private boolean retry;
    private String code;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
