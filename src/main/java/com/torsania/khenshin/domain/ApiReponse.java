/*
 * What every answer of the payment server carries: whether the call succeeded and, when not, the
 * error to show.
 */
package com.torsania.khenshin.domain;

import java.io.Serializable;

public class ApiReponse implements Serializable {

    private boolean success;
    private String error;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
