/*
 * Stand-in for the recognizer SDK's InvalidLicenceKeyException (com.microblink.blinkid, not
 * served): thrown when a licence key is refused.
 */
package com.microblink.blinkid.licence.exception;

public class InvalidLicenceKeyException extends RuntimeException {

    public InvalidLicenceKeyException(String message) {
        super(message);
    }
}
