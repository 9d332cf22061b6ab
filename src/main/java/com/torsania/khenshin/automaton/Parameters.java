/*
 * Named string values handed from one action to the next (a test's error, warning, message and
 * delayed flag, or an automaton's own parameters).
 */
package com.torsania.khenshin.automaton;

import java.util.HashMap;

public class Parameters extends HashMap<String, String> {

    public boolean hasError() {
        return has("error");
    }

    public boolean hasWarning() {
        return has("warning");
    }

    public String getWarning() {
        return get("warning");
    }

    public boolean hasMessage() {
        return has("message");
    }

    public String getMessage() {
        return get("message");
    }

    private boolean has(String key) {
        String value = get(key);
        return value != null && !value.isEmpty();
    }
}
