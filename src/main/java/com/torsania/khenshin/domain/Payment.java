/*
 * A payment as the server answers it: what is paid, to whom, from which bank and e-mail, the banks
 * to choose from and the addresses to return to (or to hand the payment to the browser).
 */
package com.torsania.khenshin.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Payment extends ApiReponse implements Serializable {

    private String paymentId;
    private String subject;
    private Double amount;
    private String email;
    private String bankId;
    private String automatonName;
    private Merchant merchant;
    private List<Bank> banks;
    private Urls urls;

    public String getPaymentId() {
        return paymentId;
    }

    public String getSubject() {
        return subject;
    }

    public Double getAmount() {
        return amount;
    }

    public String getEmail() {
        return email;
    }

    public String getBankId() {
        return bankId;
    }

    public String getAutomatonName() {
        return automatonName;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public List<Bank> getBanks() {
        return banks;
    }

    public Urls getUrls() {
        return urls;
    }

    public static class Merchant implements Serializable {
        private String name;
        private Pictures pictures;
        private Currency currency;

        public String getName() {
            return name;
        }

        public Pictures getPictures() {
            return pictures;
        }

        public Currency getCurrency() {
            return currency;
        }
    }

    public static class Pictures implements Serializable {
        private String big;

        public String getBig() {
            return big;
        }
    }

    public static class Urls implements Serializable {
        @SerializedName("return")
        private String returnUrl;
        private String cancel;
        /** When set, the payment is made in the browser at this address. */
        private String browser;

        public String getReturn() {
            return returnUrl;
        }

        public void setReturn(String returnUrl) {
            this.returnUrl = returnUrl;
        }

        public String getCancel() {
            return cancel;
        }

        public void setCancel(String cancel) {
            this.cancel = cancel;
        }

        public String getBrowser() {
            return browser;
        }
    }
}
