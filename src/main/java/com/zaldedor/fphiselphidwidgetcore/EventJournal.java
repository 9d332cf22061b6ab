package com.zaldedor.fphiselphidwidgetcore;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one JSON document: a root "executionCompleted" event whose data node holds the journal
 * config and the ordered list of recorded events. toString serializes the whole tree.
 */
public class EventJournal {

    //-----------------------------------------------------------------------
    // Instance variables and constants
    //-----------------------------------------------------------------------

    private final Object lock = new Object();

    /**
     * config and events are the same objects placed inside rootEvent, so later puts into them show
     * up in the output. Changes to both, and serialization, go through lock.
     */
    private JSONObject rootEvent;
    private JSONObject config;
    private JSONArray events;

    /**
     * Null means no phase is active, and clicks are dropped while it is null.
     */
    private String currentPhase;

    /**
     * Holds fields gathered by putPending or storeExtractionResult until the next frame event,
     * which replaces it with a fresh map.
     */
    private HashMap<String, Object> pendingValues;


    //-----------------------------------------------------------------------
    // Construction and initialization
    //-----------------------------------------------------------------------

    public EventJournal() {
        rootEvent = new JSONObject();

        try {
            // The type becomes "selphid.executionCompleted.v1". The id is random per journal and
            // the time is wall-clock milliseconds.
            rootEvent.put("type", eventTypeName("executionCompleted", 1));
            rootEvent.put("id", UUID.randomUUID().toString());
            rootEvent.put("time", timestamp(System.currentTimeMillis()));

            JSONObject dataNode = new JSONObject();
            rootEvent.put("data", dataNode);

            dataNode.put("version", "0.1.0");

            config = new JSONObject();
            dataNode.put("config", config);

            events = new JSONArray();
            dataNode.put("events", events);

        } catch (JSONException ex) {
            // JSON errors become unchecked exceptions, here and in every recorder below.
            throw new RuntimeException(ex);
        }

        pendingValues = new HashMap<String, Object>();
    }


    //-----------------------------------------------------------------------
    // Event types
    //-----------------------------------------------------------------------

    public void startPhase(String phaseName, long timestamp) {
        // Restarting the current phase is a no-op, so no duplicate beginPhase is written.
        // phaseName must be non-null.
        if (phaseName.equals(currentPhase)) return;

        // The previous phase is closed at the same timestamp before the new one begins, so its
        // endPhase always precedes the next beginPhase.
        if (currentPhase != null) endCurrentPhase(timestamp);
        currentPhase = phaseName;

        recordBeginPhase(timestamp, phaseName);
    }

    public void endCurrentPhase(long timestamp) {
        // Does nothing when no phase is active.
        if (currentPhase == null) return;

        recordEndPhase(timestamp, currentPhase);
        currentPhase = null;
    }


    public void recordClick(long timestamp, String elementName) {
        // Clicks are only recorded while a phase is active
        if (currentPhase == null) return;

        JSONObject event = new JSONObject();
        JSONObject eventData = newEventData("click", timestamp, event);

        try {
            eventData.put("element", elementName);
            synchronized (lock) {
                events.put(event);
            }

        }
        catch (JSONException jex) {
            throw new RuntimeException(jex);
        }
    }

    /**
     * Swipes and timeouts are recorded whether or not a phase is active.
     */
    public void recordSwipe(long timestamp, String direction) {
        JSONObject event = new JSONObject();
        JSONObject eventData = newEventData("swipe", timestamp, event);

        try {
            eventData.put("direction", direction);
            synchronized (lock) {
                events.put(event);
            }

        } catch (JSONException jex) {
            throw new RuntimeException(jex);
        }
    }

    public void recordTimeout(long timestamp, String message) {
        JSONObject event = new JSONObject();
        JSONObject eventData = newEventData("timeout", timestamp, event);

        try {
            eventData.put("message", message);
            synchronized (lock) {
                events.put(event);
            }

        } catch (JSONException jex) {
            throw new RuntimeException(jex);
        }
    }


    /**
     * Stores one piece of data that will be used by a version 1 documentFrameCaptured event.
     *
     * @param name  The name of the field to store.
     * @param value The value to store.
     */
    public void putPending(String name, Object value) {
        assert pendingValues != null;
        // A repeated name overwrites the earlier value.
        pendingValues.put(name, value);
    }

    /**
     * Config values appear under data.config and also feed isInRange through keys such as
     * "iqaSharpnessThLow". Only frames recorded after the put use them.
     */
    public void putConfig(String name, Object value) {
        assert config != null;

        try {
            synchronized (lock) {
                config.put(name, value);
            }

        } catch (JSONException jex) {
            throw new RuntimeException(jex);
        }
    }

    /**
     * Outputs the collected data in a JSONObject as a documentFrameCaptured event and clears the
     * pending data.
     *
     * @param timestamp The time at which the frame was captured, in milliseconds
     *                  since the epoch.
     * @param duration  The duration of the event, in milliseconds.
     */
    public void flushFrameCapture(long timestamp, long duration) {
        assert pendingValues != null;
        // Asserts run only with assertions enabled. Otherwise a missing diagnostic is simply
        // written as null.
        assert pendingValues.get("diagnostic") != null;
        // We require diagnostic in this API

        // Start formatting the output
        JSONObject event = new JSONObject();
        JSONObject eventData = addEventData("documentFrameCaptured", timestamp, duration, event);
        // Get the data from the pending values HashMap
        IFPhiDocumentExtractor.DocumentDiagnostic diagnostic = (IFPhiDocumentExtractor.DocumentDiagnostic) pendingValues.get("diagnostic");
        // Each cast throws ClassCastException if a value of another type was stored under that
        // key.
        IFPhiDocumentExtractor.ImageQuality iqa = (IFPhiDocumentExtractor.ImageQuality) pendingValues.get("iqa");
        String docClass = (String) pendingValues.get("documentClass");
        Integer ocrFields = (Integer) pendingValues.get("ocrFields");
        Integer imgFields = (Integer) pendingValues.get("imgFields");
        String documentCaptured = (String) pendingValues.get("documentCaptured");
        Boolean morePagesAvailable = (Boolean) pendingValues.get("morePagesAvailable");
        // Add them to the JSON structure
        try {
            // org.json removes a key that is put with null, so pending fields that were never set
            // are absent from the event.
            eventData.put("diagnostic", diagnostic);
            if (iqa != null) {
                eventData.put("iqaOverExposure", iqa.overExposure);
                eventData.put("iqaOverExposureInRange", isInRange("iqaOverExposure", iqa.overExposure));
                eventData.put("iqaUnderExposure", iqa.underExposure);
                eventData.put("iqaUnderExposureInRange", isInRange("iqaUnderExposure", iqa.underExposure));
                eventData.put("iqaSharpness", iqa.sharpness);
                eventData.put("iqaSharpnessInRange", isInRange("iqaSharpness", iqa.sharpness));
                eventData.put("iqaReadability", iqa.readability);
                eventData.put("iqaReadabilityInRange", isInRange("iqaReadability", iqa.readability));
            }
            eventData.put("documentClass", docClass);
            eventData.put("ocrFields", ocrFields);
            eventData.put("imgFields", imgFields);
            // Capture outcome fields are written only for an OK diagnostic, even if they were
            // stored.
            if (diagnostic == IFPhiDocumentExtractor.DocumentDiagnostic.OK) {
                eventData.put("documentCaptured", documentCaptured);
                eventData.put("morePagesAvailable", morePagesAvailable);
            }
            synchronized (lock) {
                events.put(event);
            }

        } catch (JSONException jex) {
            // A JSON failure throws before the reset below, so the pending values stay in place.
            throw new RuntimeException(jex);
        }

        // Reset the pending values HashMap
        pendingValues = new HashMap<String, Object>();
    }

    /**
     * Writes the same documentFrameCaptured event straight from result, without the pending map.
     * result.ocrFields and result.imgFields must be non-null.
     */
    public void recordFrameCaptured(long timestamp, IFPhiDocumentExtractor.ExtractionResult result, long duration) {
        JSONObject event = new JSONObject();

        JSONObject eventData = addEventData("documentFrameCaptured", timestamp, duration, event);

        try {
            eventData.put("diagnostic", result.diagnostic);
            if (result.iqa != null) {
                eventData.put("iqaOverExposure", result.iqa.overExposure);
                eventData.put("iqaOverExposureInRange", isInRange("iqaOverExposure", result.iqa.overExposure));
                eventData.put("iqaUnderExposure", result.iqa.underExposure);
                eventData.put("iqaUnderExposureInRange", isInRange("iqaUnderExposure", result.iqa.underExposure));
                eventData.put("iqaSharpness", result.iqa.sharpness);
                eventData.put("iqaSharpnessInRange", isInRange("iqaSharpness", result.iqa.sharpness));
                eventData.put("iqaReadability", result.iqa.readability);
                eventData.put("iqaReadabilityInRange", isInRange("iqaReadability", result.iqa.readability));
            }
            eventData.put("documentClass", result.documentClass);
            eventData.put("ocrFields", result.ocrFields.size());
            eventData.put("imgFields", result.imgFields.size());
            if (result.diagnostic == IFPhiDocumentExtractor.DocumentDiagnostic.OK) {
                eventData.put("documentCaptured", result.documentCaptured);
                eventData.put("morePagesAvailable", result.morePagesAvailable);
            }
            synchronized (lock) {
                events.put(event);
            }

        } catch (JSONException jex) {
            throw new RuntimeException(jex);
        }

        // Pending values are discarded here too, so a result staged earlier is not written a
        // second time by a later flush.
        pendingValues = new HashMap<String, Object>();
    }

    /**
     * Stages a result for flushFrameCapture. Only the sizes of the field lists are kept, not the
     * lists.
     */
    public void storeExtractionResult(IFPhiDocumentExtractor.ExtractionResult result) {
        assert pendingValues != null;
        pendingValues.put("diagnostic", result.diagnostic);
        if (result.iqa != null) {
            pendingValues.put("iqa", result.iqa);
        }
        pendingValues.put("documentClass", result.documentClass);
        pendingValues.put("ocrFields", result.ocrFields.size());
        pendingValues.put("imgFields", result.imgFields.size());
        if (result.diagnostic == IFPhiDocumentExtractor.DocumentDiagnostic.OK) {
            pendingValues.put("documentCaptured", result.documentCaptured);
            pendingValues.put("morePagesAvailable", result.morePagesAvailable);
        }
    }


    //-----------------------------------------------------------------------
    // Output
    //-----------------------------------------------------------------------

    /**
     * Returns the contents of this journal as a JSON document.
     *
     * @return The journal serialized as a JSON string.
     */
    @Override
    public String toString() {
        // Holding the lock keeps events and config from changing during serialization.
        synchronized (lock) {
            return rootEvent.toString();
        }
    }


    //-----------------------------------------------------------------------
    // Helper methods
    //-----------------------------------------------------------------------

    private void recordBeginPhase(long timestamp, String phaseName) {
        JSONObject event = new JSONObject();
        JSONObject eventData = newEventData("beginPhase", timestamp, event);

        try {
            eventData.put("name", phaseName);
            synchronized (lock) {
                events.put(event);
            }

        } catch (JSONException jex) {
            throw new RuntimeException(jex);
        }
    }

    private void recordEndPhase(long timestamp, String phaseName) {
        JSONObject event = new JSONObject();
        JSONObject eventData = newEventData("endPhase", timestamp, event);

        try {
            eventData.put("name", phaseName);
            synchronized (lock) {
                events.put(event);
            }

        } catch (JSONException jex) {
            throw new RuntimeException(jex);
        }
    }


    /**
     * Fills in an event with no duration.
     *
     * @param eventName The name of the event. The type field will be
     *                  computed from this, and a data node with the name of the
     *                  event plus 'Data' will be added to contain the event's actual
     *                  data.
     * @param timestamp The time at which the event occurred, in milliseconds
     *                  since the epoch.
     * @param jsonEvent The JSONObject that is being worked on.
     * @return A JSONObject to contain the event's data.
     */
    private JSONObject newEventData(String eventName, long timestamp, JSONObject jsonEvent) {
        // A duration of 0 means no "duration" field is written.
        return addEventData(eventName, timestamp, 0L, jsonEvent);
    }

    /**
     * Adds a subtree to an event. Can add a duration field if the supplied duration is
     * greater than zero.
     *
     * @param eventName  The name of the event.
     * @param timestamp  The time at which the event occurred, in milliseconds
     *                   since the epoch.
     * @param duration   The duration of the event in milliseconds.
     * @param jsonEvent  The JSONObject that is being worked on.
     * @return The JSONObject to receive data for the event.
     */
    private JSONObject addEventData(String eventName, long timestamp, long duration,
                                    JSONObject jsonEvent) {
        assert events != null;

        try {
            // For example, "click" gives type "selphid.click.v1" and a "clickData" node.
            jsonEvent.put("type", eventTypeName(eventName, 1));
            jsonEvent.put("time", timestamp(timestamp));
            // Zero and negative durations are both omitted.
            if (duration > 0L) jsonEvent.put("duration", duration);

            JSONObject eventData = new JSONObject();
            jsonEvent.put(eventName + "Data", eventData);

            return eventData;

        } catch (JSONException jex) {
            throw new RuntimeException(jex);
        }
    }

    /**
     * Builds the event type string for an event.
     * i.e., "selphid.eventName.vVersion"
     *
     * @param eventName The name of the event.
     * @param version   The event schema version.
     */
    private String eventTypeName(String eventName, int version) {
        return "selphid." + eventName + ".v" + version;
    }

    /**
     * Is this value in range according to the configuration parameters?
     *
     * @param valueName The name of the value, to look up in config with the
     *                  "ThLow" and "ThHigh" suffixes.
     * @param value     The value to check
     * @return True if the value lies between the two thresholds (inclusive)
     */
    private boolean isInRange(String valueName, float value) {
        // A missing threshold defaults to the extreme double, so that side never fails. Both
        // bounds are inclusive. For example, with ThLow 0.2 and ThHigh 0.9, a value of 0.9 passes.
        double thLow = config.optDouble(valueName + "ThLow", -Double.MAX_VALUE);
        double thHigh = config.optDouble(valueName + "ThHigh", Double.MAX_VALUE);
        // The comparison is done in double. So 0.8f compares as 0.800000011920929, which lies
        // above a ThHigh of 0.8. A NaN value is never in range.
        double valueAsDouble = value;

        return thLow <= valueAsDouble && valueAsDouble <= thHigh;
    }

    /**
     * Returns the timestamp unchanged.
     *
     * @param timestamp The milliseconds that have passed between the Unix Epoch and the
     *                  timestamp of the event.
     * @return The same milliseconds value.
     */
    private long timestamp(long timestamp) {
        // Identity. Every event time passes through here, so changing the time format only touches
        // this method.
        return timestamp;
    }

}
