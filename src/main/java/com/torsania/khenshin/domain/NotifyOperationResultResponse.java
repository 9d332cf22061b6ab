/*
 * Adds an operation result and a result message to the ApiReponse fields; SUCCESS, FAILURE and
 * UNKNOWN name three string values for the result.
 */
package com.torsania.khenshin.domain;

public class NotifyOperationResultResponse extends ApiReponse {

    public static String SUCCESS = "success";
    public static String FAILURE = "failure";
    public static String UNKNOWN = "unknown";

    private String operationResult;
    private String resultMessage;

    public String getOperation_result() {
        return operationResult;
    }

    public void setOperation_result(String operation_result) {
        this.operationResult = operation_result;
    }

    public String getResult_message() {
        return resultMessage;
    }

    public void setResult_message(String result_message) {
        this.resultMessage = result_message;
    }
}
