/*
 * Holds one action definition of an automaton: its name, label, two flags and its tests. It also
 * holds sub-definitions for the script, URL, form, alert-error and user kinds. Plain getters and
 * setters carry the data, except that the two flag getters turn an unset value into false.
 */
package com.torsania.khenshin.automaton.dto;

public class ActionDTO {
    private String name;
    private String label;
    /**
     * Left null when absent; getTestImmediatly returns false in that case, so callers never
     * receive null.
     */
    private Boolean testImmediatly;
    /**
     * Same null-to-false rule as testImmediatly; when true, the actions route their continuation
     * through notifyOperationCancel if a conciliation request was sent.
     */
    private Boolean notifyPreTransaction;
    private JsActionDTO jsAction;
    private URLActionDTO urlAction;
    private FormActionDTO formAction;
    private AlertErrorActionDTO alertErrorAction;
    private UserActionDTO userAction;
    private TestsDTO tests;


    public ActionDTO() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean getTestImmediatly() {
        if (testImmediatly != null) {
            return this.testImmediatly;
        } else {
            return false;
        }
    }

    public void setTestImmediatly(Boolean testImmediatly) {
        this.testImmediatly = testImmediatly;
    }

    public Boolean getNotifyPreTransaction() {
        if (notifyPreTransaction != null) {
            return this.notifyPreTransaction;
        } else {
            return false;
        }
    }

    public void setNotifyPreTransaction(Boolean notifyPreTransaction) {
        this.notifyPreTransaction = notifyPreTransaction;
    }

    public JsActionDTO getJsAction() {
        return jsAction;
    }

    public void setJsAction(JsActionDTO jsAction) {
        this.jsAction = jsAction;
    }

    public URLActionDTO getURLAction() {
        return urlAction;
    }

    public void setURLAction(URLActionDTO urlAction) {
        this.urlAction = urlAction;
    }

    public FormActionDTO getFormAction() {
        return formAction;
    }

    public void setFormAction(FormActionDTO formAction) {
        this.formAction = formAction;
    }

    public AlertErrorActionDTO getAlertErrorAction() {
        return alertErrorAction;
    }

    public void setAlertErrorAction(AlertErrorActionDTO alertErrorAction) {
        this.alertErrorAction = alertErrorAction;
    }

    /**
     * Tests attached to this single action, kept apart from an automaton's globalTests.
     */
    public TestsDTO getTests() {
        return tests;
    }

    public void setTests(TestsDTO tests) {
        this.tests = tests;
    }

    public UserActionDTO getUserAction() {
        return userAction;
    }

    public void setUserAction(UserActionDTO userAction) {
        this.userAction = userAction;
    }

}
