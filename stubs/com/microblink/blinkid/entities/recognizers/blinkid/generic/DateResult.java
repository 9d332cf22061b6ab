/*
 * Stand-in for the recognizer SDK's DateResult (com.microblink.blinkid, not served): a date field
 * as read. Nothing here reads one, so no instance is made.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic;

import com.microblink.blinkid.results.date.SimpleDate;

public interface DateResult {
    SimpleDate getDate();
}
