/*
 * Describes a payment: external id, subject, amount and a CurrencyDTO, plus flags for developer
 * mode and for whether a retry is allowed. Every member is a plain accessor with no validation.
 */
package com.torsania.khenshin.automaton.dto;

public class PaymentDataDTO {

    private String externalId;

    /**
     * Primitive boolean, so it reads false until set, and the same holds for retryEnabled.
     */
    private boolean developer;

    private boolean retryEnabled;

    private String subject;

    /**
     * The amount stays a string exactly as received; nothing here parses it into a number.
     */
    private String amount;

    private CurrencyDTO currency;

    public boolean isDeveloper() {
        return developer;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setDeveloper(boolean developer) {
        this.developer = developer;
    }

    public CurrencyDTO getCurrency() {
        return currency;
    }

    public void setCurrency(CurrencyDTO currency) {
        this.currency = currency;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
