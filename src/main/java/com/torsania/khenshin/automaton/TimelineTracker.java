/*
 * Records a diagnostic timeline of one automaton run and turns it into an XML dump. Checkpoints
 * capture each frame's HTML and any alert text through two chained asynchronous web-client
 * callbacks, and are kept on a stack capped at 20 entries. Visited hosts, witness URLs and
 * timestamped events build up alongside. clear() resets this state and the start time, so it has
 * to run before a task for relative timestamps to mean anything. getTimelineXml reads it all, plus
 * task, automaton and khenshin state; setUiWait and the elapsed methods split wall time since
 * clear() into time spent waiting for user input and the rest.
 */
package com.torsania.khenshin.automaton;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import com.torsania.khenshin.ExceptionReason;
import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.KhenshinContextWrapper;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.Util;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * Per-run timeline state; the inherited khenshin reference supplies the current task, automaton
 * and web client that almost every method reads.
 */
public class TimelineTracker extends KhenshinContextWrapper {

    /**
     * Checkpoint maps use the keys "message", "timestamp", "action", "html" and "alert". push
     * appends at the end, so index 0 is always the oldest entry and the one addCheckpoint drops.
     */
    private Stack<Map<String, Object>> checkpoints;
    /**
     * Wall-clock origin set by clear(); checkpoint timestamps and the total elapsed time are
     * measured from it.
     */
    private long startTimeMillis;
    /**
     * Milliseconds of finished user-input waits. An open wait is only added when setUiWait(false)
     * or elapsedUiTimeMillis runs.
     */
    private long uiTimeMillis;
    /**
     * Start of the current wait interval; it is read only while waitingForInput is true.
     */
    private long uiWaitStartMillis;
    /**
     * True while a UI wait interval is open; setUiWait uses it to ignore repeated calls with the
     * same value.
     */
    private boolean waitingForInput;
    /**
     * Maps a hostname to its resolved addresses; adding a host again replaces its array.
     */
    private Map<String, InetAddress[]> visitedHosts;
    /** urls recorded together with the visited hosts */
    private List<String> witnessUrls;
    /** screenshot of the web client taken at the "last-before-upload" checkpoint */
    private String screenshotBase64;
    /** list of all automaton events (actions and resources) that will be part of the timeline dump. */
    private List<AutomatonEvent> events;

    /**
     * startTimeMillis stays 0 until clear() runs. The events list is copy-on-write, so loops over
     * it never throw ConcurrentModificationException if an event is added during the loop.
     */
    public TimelineTracker(Khenshin khenshin, Context base) {
        super(khenshin, base);
        checkpoints = new Stack<Map<String, Object>>();
        visitedHosts = new HashMap<String, InetAddress[]>();
        witnessUrls = new LinkedList<String>();
        events = new CopyOnWriteArrayList<AutomatonEvent>();
    }

    /**
     * True once addVisitedHost has stored this exact hostname string since construction or the
     * last clear().
     */
    public boolean alreadyVisitedHost(String hostname) {
        return visitedHosts.containsKey(hostname);
    }

    /**
     * The URL is appended even for a host already seen, so witnessUrls can outgrow visitedHosts.
     * Adding "a.com" twice with two URLs gives one host entry and two witness URLs.
     */
    public void addVisitedHost(String hostname, InetAddress[] ips, String url) {
        LogWrapper.d("TimelineTracker", "adding hostname "+hostname);
        // ips must not be null, since both this loop and the later XML dump read its length.
        for(int i=0; i < ips.length; i++) {
            LogWrapper.d("TimelineTracker", "ip "+ips[i].getHostAddress());
        }
        visitedHosts.put(hostname, ips);
        witnessUrls.add(url);
    }

    /**
     * Only after the HTML result and then the alert result arrive is the checkpoint pushed and
     * callback run, so the caller's flow has to continue inside callback, not after this method
     * returns.
     */
    public void addCheckpoint(String name, Runnable callback) {
        /* "last-action" checkpoints are skipped unless the automaton uploads all checkpoints */
        if("last-action".equals(name) &&
                khenshin.currentTask.automaton != null &&
                !khenshin.currentTask.automaton.uploadAllCheckpoints) {
            // A skipped checkpoint still runs the callback right away so the caller goes on, but
            // nothing is recorded.
            if(callback != null) {
                callback.run();
            }
            return;
        }

        final Map<String, Object> checkpoint = new HashMap<String, Object>();
        // Relative to clear(): if clear ran at 1000 ms and this runs at 4500 ms, the timestamp is
        // 3500.
        checkpoint.put("timestamp", System.currentTimeMillis() - this.startTimeMillis);
        // A final copy of the name for use inside the anonymous callback below.
        final String message = name;
        checkpoint.put("message", name);

        // Taken before the HTML request, so the "elapsed" value in the html entry measures how
        // long getHtml took to answer.
        final long htmlStartTime = System.currentTimeMillis();
        LogWrapper.i("TimelineTracker", "htmlStartTime " + htmlStartTime);

        Automaton automaton = khenshin.currentTask.automaton;
        if(automaton != null) {
            // Records the running action's name; currentAction is dereferenced with no null check.
            checkpoint.put("action", automaton.currentAction.getName());
            final WebClient webClient = automaton.webClient;
            if (webClient != null) {
                // The result arrives later through onResult, and the checkpoint map is only
                // completed there.
                webClient.getHtml(new JavaScriptResult(getClass().getName()) {
                    @Override
                    public void onResult() {
                        Map<String, Object> results = getMapResult();
                        if (results != null) {
                            LogWrapper.d("TimelineTracker", "Adding new HTML source");
                            Map<String, Object> html = new HashMap<String, Object>();
                            html.put("source", results);
                            // Milliseconds from the request to the result; a null result leaves
                            // out the whole "html" entry.
                            html.put("elapsed", System.currentTimeMillis() - htmlStartTime);
                            checkpoint.put("html", html);

                            // A screenshot is taken only at this named checkpoint and overwrites
                            // any earlier one; getTimelineXml emits it whenever it is non-null.
                            if (message.equals("last-before-upload")) {
                                screenshotBase64 = webClient.getScreenshotAsBase64();
                            }
                        }else{
                            LogWrapper.w("TimelineTracker", "WebClient returned null HTML!");
                        }
                        // The automaton and web client are read again from the task when the
                        // callback runs, not taken from the outer reference.
                        Automaton automaton = khenshin.currentTask.automaton;
                        if(automaton != null) {
                            final WebClient webClient = automaton.webClient;
                            if(webClient != null) {
                                // The alert request is chained after the HTML result, so the
                                // checkpoint is pushed only once both parts are filled in.
                                webClient.getAlertMessage(new JavaScriptResult(getClass().getName()) {
                                    boolean alertChecked = false;
                                    @Override
                                    public void onResult() {
                                        // The "alert" key is always set here, so every pushed
                                        // checkpoint gets an alert element in the dump.
                                        checkpoint.put("alert", getStringResult());

                                        // Checkpoints are pushed in the order their alert results
                                        // complete.
                                        checkpoints.push(checkpoint);
                                        // With 20 checkpoints already stored, pushing a 21st
                                        // removes index 0, leaving the newest 20.
                                        if(checkpoints.size() > 20) {
                                            checkpoints.remove(0); //drop the oldest checkpoint
                                        }
                                        // A null callback is allowed here; the checkpoint is still
                                        // recorded.
                                        if(callback != null) {
                                            LogWrapper.d("TimelineTracker", "CHECKPOINT END");
                                            callback.run();
                                        }
                                    }
                                });
                            }
                        }

                    }
                });
            }
        }
    }

    /**
     * Resets the tracker for a new run. It dereferences the current automaton and its web client,
     * so both must be set.
     */
    public void clear() {
        checkpoints.clear();
        // New origin for checkpoint timestamps and elapsedTotalTimeMillis.
        startTimeMillis = System.currentTimeMillis();
        this.khenshin.currentTask.automaton.webClient.clearConsoleLog();
        waitingForInput = false;
        // The wait flag and UI total are reset together, so the next setUiWait(true) opens a fresh
        // interval instead of being ignored as redundant.
        uiTimeMillis = 0;
        // The collections are replaced with new instances rather than emptied, and the events list
        // stays copy-on-write.
        visitedHosts = new HashMap<String, InetAddress[]>();
        witnessUrls = new LinkedList<String>();
        events = new CopyOnWriteArrayList<AutomatonEvent>();
    }

    /**
     * Any exception anywhere in the build is logged and null is returned, so callers get either a
     * complete document or null, never partial XML. Task, automaton and web client must all be
     * non-null.
     */
    public String getTimelineXml(String message, ExceptionReason exceptionReason) {
        StringWriter writer = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();

        try {
            xml.setOutput(writer);
            // Declares UTF-8 encoding and standalone="yes".
            xml.startDocument("UTF-8", true);
            xml.startTag("", "automatonDump");

            xml.startTag("", "checkpoints");
            // A Stack iterates from index 0, so checkpoints come out oldest first.
            for(Object entry : checkpoints) {
                Map<String, Object> checkpoint = (Map<String, Object>) entry;

                xml.startTag("", "checkpoint");

                // <message><message></message>[<info></info>]</message>
                if (checkpoint.containsKey("message")) {
                    xml.startTag("", "message");
                        // The inner element reuses the outer element's name, giving nested message
                        // tags.
                        xml.startTag("", "message");
                        xml.text((String) checkpoint.get("message"));
                        xml.endTag("", "message");
                    if(checkpoint.containsKey("info")) {
                        xml.startTag("", "info");
                            xml.text((String) checkpoint.get("info"));
                        xml.endTag("", "info");
                    }
                    xml.endTag("", "message");
                }

                if (checkpoint.containsKey("action")) {
                    xml.startTag("", "action");
                        xml.text((String) checkpoint.get("action"));
                    xml.endTag("", "action");
                }

                if (checkpoint.containsKey("automaton")) {
                    xml.startTag("", "automaton");
                        xml.text((String) checkpoint.get("automaton"));
                    xml.endTag("", "automaton");
                }

                xml.startTag("", "timestamp");
                // Every checkpoint built by addCheckpoint has a timestamp; if one were missing,
                // the exception would make the whole method return null.
                xml.text(checkpoint.get("timestamp").toString());
                xml.endTag("", "timestamp");


                /* alert text captured at the checkpoint, if any

                      <alert>
                          The alert box text
                      </alert>
                 */
                if(checkpoint.containsKey("alert")) {
                    xml.startTag("", "alert");
                    xml.text((String) checkpoint.get("alert"));
                    xml.endTag("", "alert");
                }

                if (checkpoint.containsKey("html")) {
                    Map<String, Object> html = (Map<String, Object>) checkpoint.get("html");

                    xml.startTag("", "html");

                    //extract main frame url, host and scheme
                    String mainFrameUrl = "";
                    // These default to empty, so the source_url, scheme and host elements are
                    // still written when there is no main frame or its URL cannot be parsed.
                    String mainFrameHost = "";
                    String mainFrameScheme = "";
                    if(html.containsKey("source")) {
                        Map<String, Object> results = (Map<String, Object>) html.get("source"); //from getHtml method Map<frame_name, Map<url, source>> eg "main-frame" => {"url" => value, "source" => value}
                        if(results.containsKey("main-frame")) {
                            try {
                                mainFrameUrl = (String)((Map<String, Object>) results.get("main-frame")).get("url");

                                URL urlMainFrame = new URL(mainFrameUrl);
                                mainFrameScheme = urlMainFrame.getProtocol();
                                mainFrameHost = urlMainFrame.getHost();
                            } catch(Exception e) {
                                LogWrapper.e("TimelineTracker", e.toString());
                            }
                        }
                    }
                        xml.startTag("", "source_url");
                            xml.text(mainFrameUrl);
                        xml.endTag("", "source_url");
                        xml.startTag("", "scheme");
                            xml.text(mainFrameScheme);
                        xml.endTag("", "scheme");
                        xml.startTag("", "host");
                            xml.text(mainFrameHost);
                        xml.endTag("", "host");
                        xml.startTag("", "elapsed");
                            xml.text(html.get("elapsed").toString());
                        xml.endTag("", "elapsed");
                        xml.startTag("", "frames");
                            Map<String, Object> sourceByFrame = (Map<String, Object>)html.get("source"); //Map<name, Map<url, source>>
                            // One frame element per entry; the url and source elements are written
                            // empty when a frame's value is null.
                            for(String frameName : sourceByFrame.keySet()) {
                                Map<String, Object> frameData = (Map<String, Object>)sourceByFrame.get(frameName); //Map<url, source>

                                xml.startTag("", "frame");
                                    xml.startTag("", "name");
                                        xml.text(frameName);
                                    xml.endTag("", "name");
                                xml.startTag("", "url");
                                if(frameData.get("url") != null) {
                                    xml.text(frameData.get("url").toString());
                                }
                                xml.endTag("", "url");
                                xml.startTag("", "source");
                                if(frameData.get("source") != null) {
                                    xml.text(frameData.get("source").toString());
                                }
                                xml.endTag("", "source");
                                xml.endTag("", "frame");
                            }
                        xml.endTag("", "frames");
                    xml.endTag("", "html");
                }

                // Writes the "elapsed" value and each variable's key with value.toString(); both
                // "elapsed" and "variables" must be present once this key exists.
                if (checkpoint.containsKey("javascript")) {
                    xml.startTag("", "javascript");
                    Map<String, Object> javascript = (Map<String, Object>) checkpoint.get("javascript");
                    xml.startTag("", "elapsed");
                    xml.text(javascript.get("elapsed").toString());
                    xml.endTag("", "elapsed");

                    Map<String, Object> variables = (Map<String, Object>) javascript.get("variables");
                    xml.startTag("", "variables");
                    for(String key : variables.keySet()) {
                        xml.startTag("", "variable");
                            xml.startTag("", "key");
                                xml.text(key);
                            xml.endTag("", "key");
                            xml.startTag("", "value");
                                xml.text(variables.get(key).toString());
                            xml.endTag("", "value");
                        xml.endTag("", "variable");
                    }
                    xml.endTag("", "variables");
                    xml.endTag("", "javascript");
                }
                xml.endTag("", "checkpoint");
            }
            xml.endTag("", "checkpoints");

            xml.startTag("", "payment");
                xml.startTag("", "id");
                // Payment id of the current task.
                xml.text(khenshin.currentTask.paymentExternalId);
                xml.endTag("", "id");
            xml.endTag("", "payment");

            xml.startTag("", "trace");
            // Trace text produced by the automaton's own formatter.
            xml.text(khenshin.currentTask.automaton.formatTrace(true, null));
            xml.endTag("", "trace");

            xml.startTag("", "console-log");
            // Console log of the web client, which clear() empties at the start of the run.
            xml.text(khenshin.currentTask.automaton.webClient.getConsoleLog());
            xml.endTag("", "console-log");

            xml.startTag("", "pay-automaton");
                xml.startTag("", "id");
                xml.text(khenshin.currentTask.automaton.id.toString());
                xml.endTag("", "id");
            xml.endTag("", "pay-automaton");

            if (screenshotBase64 != null) {
                xml.startTag("", "web-client-as-image");
                xml.text(screenshotBase64);
                xml.endTag("", "web-client-as-image");
            }

            if(message != null) {
                xml.startTag("", "error");
                xml.text(message);
                xml.endTag("", "error");
            }

            if(exceptionReason != null) {
                xml.startTag("", "exception-reason");
                    xml.startTag("", "message");
                    xml.text(exceptionReason.message);
                    xml.endTag("", "message");
                    xml.startTag("", "stacktrace");
                    xml.text(exceptionReason.stacktrace);
                    xml.endTag("", "stacktrace");
                    xml.startTag("", "code");
                    xml.text(exceptionReason.code);
                    xml.endTag("", "code");
                xml.endTag("", "exception-reason");
            }

            // The automaton source is emitted only when khenshin returns a non-null value.
            if(khenshin.getAutomatonsSource() != null) {
                xml.startTag("", "automatons");
                    xml.text(khenshin.getAutomatonsSource());
                xml.endTag("", "automatons");
            }

            // Each debug key becomes an element name, so keys must be valid XML names. The "email"
            // and "identifier" values are replaced by the runtime "useremail" and "username"
            // parameters whenever those are non-null.
            if(khenshin.getDebugParameters() != null) {
                xml.startTag("", "debug-parameters");
                for(String key : khenshin.getDebugParameters().keySet()) {
                    String value = khenshin.getDebugParameters().get(key);
                    if(key.equals("email")) {
                        String override = khenshin.getRuntimeParameterOrParameter("useremail");
                        if(override != null) value = override;
                    }
                    if(key.equals("identifier")) {
                        String override = khenshin.getRuntimeParameterOrParameter("username");
                        if(override != null) value = override;
                    }

                    xml.startTag("", key);
                        xml.text(value);
                    xml.endTag("", key);
                }
                xml.endTag("", "debug-parameters");
            }

            xml.startTag("", "timeline-events");
                // Events are written in the order added. Concatenating with "" turns a null field
                // into the text "null".
                for(AutomatonEvent e : events) {
                    xml.startTag("", "event");
                        xml.startTag("", "type");
                            xml.text(e.type+"");
                        xml.endTag("", "type");

                        xml.startTag("", "action");
                            xml.text(e.action+"");
                        xml.endTag("", "action");

                        xml.startTag("", "resource");
                            xml.text(e.resource+"");
                        xml.endTag("", "resource");

                        xml.startTag("", "start-timestamp");
                            xml.text(Util.formatISO8601DateTime(new Date(e.startTimestamp)));
                        xml.endTag("", "start-timestamp");

                        xml.startTag("", "end-timestamp");
                            // An endTimestamp of 0 marks an event that is still open, and its
                            // end-timestamp element is written empty.
                            xml.text((e.endTimestamp > 0 ? Util.formatISO8601DateTime(new Date(e.endTimestamp)) : ""));
                        xml.endTag("", "end-timestamp");

                    xml.endTag("", "event");
                }
            xml.endTag("", "timeline-events");

            xml.startTag("", "visited-hosts");
                // Addresses are joined with commas in array order, for example "a,b" for two
                // addresses; an empty array gives empty text.
                for(String hostname : visitedHosts.keySet()) {
                    xml.startTag("", "visited-host");
                        xml.startTag("", "hostname");
                        xml.text(hostname);
                        xml.endTag("", "hostname");

                        xml.startTag("", "ips");
                        InetAddress[] ips = visitedHosts.get(hostname);

                        String ipStr = "";
                        for(int i=0; i < ips.length; i++) {
                            ipStr += (i > 0 ? "," : "")+ips[i].getHostAddress();
                        }
                        xml.text(ipStr);
                        xml.endTag("", "ips");
                    xml.endTag("", "visited-host");
                }
            xml.endTag("", "visited-hosts");

            xml.startTag("", "witness-urls");
                // Witness URLs are joined with commas in the order they were added, duplicates
                // included.
                String witnessUrlsStr = "";
                for(int i=0; i < witnessUrls.size(); i++) {
                    witnessUrlsStr += (i > 0 ? "," : "")+witnessUrls.get(i);
                }
                xml.text(witnessUrlsStr);
            xml.endTag("", "witness-urls");

            xml.startTag("", "system-info");
                xml.startTag("", "system");
                    // Android release string of the device running the code.
                    xml.text("Android "+Build.VERSION.RELEASE);
                xml.endTag("", "system");

                xml.startTag("", "api-version");
                    xml.text(KhenshinConstants.AUTOMATON_API_VERSION);
                xml.endTag("", "api-version");

                xml.startTag("", "engine-version");
                xml.text("5.2.9");
                xml.endTag("", "engine-version");

                xml.startTag("", "app-version");
                xml.text("5.2.9");
                xml.endTag("", "app-version");
            xml.endTag("", "system-info");

            xml.endTag("", "automatonDump");
            xml.endDocument();
        } catch(Exception ex) {
            LogWrapper.e("TimelineTracker", "Failed to get timeline XML", ex);
            return null;
        }

        return writer.toString();
    }

    /**
     * Repeated calls with the current value are ignored, so an open interval is neither restarted
     * nor counted twice. setUiWait(true) at 10000 ms and setUiWait(false) at 13000 ms add 3000 to
     * uiTimeMillis.
     */
    public void setUiWait(boolean waiting) {
        if(this.waitingForInput == waiting) {
            LogWrapper.d("TimelineTracker", "REDUNDANT SET WAITING FOR INPUT: "+waiting);
            return;
        }

        this.waitingForInput = waiting;
        if(waiting) {
            this.uiWaitStartMillis = System.currentTimeMillis();
        } else {
            this.uiTimeMillis += (System.currentTimeMillis() - this.uiWaitStartMillis);
        }

        LogWrapper.d("TimelineTracker", "SET WAIT UI: "+waiting);
        // These log calls go through elapsedUiTimeMillis, which also restarts an open interval at
        // the current time.
        LogWrapper.d("TimelineTracker", "totalTime: " + elapsedTotalTime());
        LogWrapper.d("TimelineTracker", "uiTime: "+elapsedUiTime());
        LogWrapper.d("TimelineTracker", "systemTime: "+elapsedSystemTime());
    }

    /**
     * Milliseconds since clear(); before clear() it measures from the epoch.
     */
    public long elapsedTotalTimeMillis() {
        return System.currentTimeMillis() - startTimeMillis;
    }

    /**
     * While waiting, the open interval is added to the total and restarted at now, so repeated
     * calls never count the same time twice. If waiting began at 5000, a call at 8000 adds 3000
     * and moves the start to 8000; a call at 9000 then adds 1000.
     */
    public long elapsedUiTimeMillis() {
        long elapsedUi = this.uiTimeMillis;
        if(waitingForInput) {
            uiTimeMillis += (System.currentTimeMillis() - this.uiWaitStartMillis);
            uiWaitStartMillis = System.currentTimeMillis();
            elapsedUi = uiTimeMillis;
        }

        LogWrapper.i("TimelineTracker", "elapsedUiTime: "+elapsedUi+"ms");
        return elapsedUi;
    }

    public long elapsedSystemTimeMillis() {
        // Non-UI time is total minus UI time, for example 20000 − 6000 = 14000 ms. The two parts
        // read the clock separately, so the result can be a few milliseconds off.
        return elapsedTotalTimeMillis() - elapsedUiTimeMillis();
    }

    public long elapsedUiTime() {
        // Integer division truncates, so 6999 ms reports as 6 seconds.
        long elapsedUi = elapsedUiTimeMillis() / 1000;
        LogWrapper.i("TimelineTracker", "elapsedUiTime: "+elapsedUi+"s");
        return elapsedUi;
    }

    public long elapsedSystemTime() {
        // Seconds, truncated, from the millisecond difference.
        return elapsedSystemTimeMillis() / 1000;
    }

    public long elapsedTotalTime() {
        // Whole seconds since clear(), truncated.
        return elapsedTotalTimeMillis() / 1000;
    }

    /**
     * Only consecutive duplicates are dropped: A, A records one event, while A, B, A records
     * three. All three arguments must be non-null because equals is called on them.
     */
    public void addEvent(String type, String action, String resource) {
        // prevent from consecutive events that are equal
        if(this.events.size() > 0) {
            AutomatonEvent last = this.events.get(this.events.size()-1);
            if(type.equals(last.type) && action.equals(last.action) && resource.equals(last.resource)) return;
        }

        // The event starts at the current time; an endTimestamp of 0 marks it open until
        // setEventEndTimestamp closes it.
        events.add(new AutomatonEvent(type, action, resource, System.currentTimeMillis()));
    }

    public void setEventEndTimestamp(String type, String action, String resource) {
        // set the end timestamp of the first open event matching the given values
        for(AutomatonEvent event : events) {
            // Closes the earliest open event matching all three values; later open duplicates stay
            // open.
            if(type.equals(event.type) && action.equals(event.action) && resource.equals(event.resource) && event.endTimestamp == 0) {
                event.endTimestamp = System.currentTimeMillis();
                return;
            }
        }

        // fallback: close the first open event of the same type and action and record the resource as a new event
        for(AutomatonEvent event : events) {
            // Reached only when no open event matches the resource. If no open event matches type
            // and action either, nothing changes.
            if(type.equals(event.type) && action.equals(event.action) && event.endTimestamp == 0) {
                // The old event is closed at its own start time. If (load, submit, page1) opened
                // at 100 and (load, submit, page2) is closed at 400, page1 spans 100–100 and a new
                // page2 event spans 100–400.
                event.endTimestamp = event.startTimestamp; // do not continue the same event

                AutomatonEvent resumedEvent = new AutomatonEvent(type, action, resource, event.startTimestamp);
                resumedEvent.endTimestamp = System.currentTimeMillis();
                events.add(resumedEvent);
                return;
            }
        }
    }
}
