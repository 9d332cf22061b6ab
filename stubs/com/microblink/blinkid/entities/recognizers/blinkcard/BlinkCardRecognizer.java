/*
 * Stand-in for the recognizer SDK's BlinkCardRecognizer (com.microblink.blinkid, not served):
 * reads both sides of a payment card. This stand-in reads none from a frame: its result stays
 * Empty, and its settings are accepted and have no effect.
 */
package com.microblink.blinkid.entities.recognizers.blinkcard;

import com.microblink.blinkid.entities.recognizers.Recognizer;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.DateResult;
import com.microblink.blinkid.image.Image;

public class BlinkCardRecognizer extends Recognizer<BlinkCardRecognizer.Result> {

    public enum Issuer {
        /**
         * This stub defines only Other; the SDK's Issuer also names the card networks it tells
         * apart.
         */
        Other
    }

    public BlinkCardRecognizer() {
        super(new Result());
    }

    public void setReturnFullDocumentImage(boolean value) {
    }

    public void setFullDocumentImageDpi(int dpi) {
    }

    public void setAllowBlurFilter(boolean value) {
    }

    public void setExtractIban(boolean value) {
    }

    public void setExtractExpiryDate(boolean value) {
    }

    public void setExtractCvv(boolean value) {
    }

    public void setExtractOwner(boolean value) {
    }

    public static class Result extends Recognizer.Result {

        /**
         * Fixed false here, so code waiting for the front never sees it done, unlike the SDK.
         */
        public boolean isScanningFirstSideDone() {
            return false;
        }

        public Image getFirstSideFullDocumentImage() {
            return null;
        }

        public Image getSecondSideFullDocumentImage() {
            return null;
        }

        public String getCardNumber() {
            return null;
        }

        public String getCardNumberPrefix() {
            return null;
        }

        public DateResult getExpiryDate() {
            return null;
        }

        public String getCvv() {
            return null;
        }

        public String getIban() {
            return null;
        }

        public String getOwner() {
            return null;
        }

        public Issuer getIssuer() {
            return null;
        }

        public boolean isCardNumberValid() {
            return false;
        }
    }
}
