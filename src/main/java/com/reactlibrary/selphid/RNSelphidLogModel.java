/*
 * Keeps the widget's most recent event as one JSON string in a process-wide instance that is
 * created lazily. Each set replaces the previous event, and get returns null until the first set.
 */
package com.reactlibrary.selphid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the widget's latest event as JSON for the JavaScript side: {"time", "type", "parameters"}.
 */
public class RNSelphidLogModel {

    private static RNSelphidLogModel logModel;

    private String currentLogJSON;

    private RNSelphidLogModel() {
    }

    /**
     * Synchronized so that two threads making the first call concurrently still share one
     * instance.
     */
    public static synchronized RNSelphidLogModel getLogModel() {
        if (logModel == null) {
            logModel = new RNSelphidLogModel();
        }
        return logModel;
    }

    public synchronized void setCurrentLogJSON(String eventTime, String eventType, String parameters) {
        try {
            JSONObject event = new JSONObject();
            event.put("time", eventTime);
            event.put("type", eventType);
            event.put("parameters", parameters);
            // Overwrites the previous event; only the latest event is kept.
            currentLogJSON = event.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String getCurrentLogJSON() {
        return currentLogJSON;
    }
}
