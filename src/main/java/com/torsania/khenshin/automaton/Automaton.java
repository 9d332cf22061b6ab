/*
 * Runs a named set of actions through a web client for one task, tells the server about each
 * action start, and keeps timeouts and a trace of visited states. start looks up an action by
 * name, sends a fire-and-forget notification, and then runs the action on the current activity's
 * UI thread. changeAction stops both timers and then either finishes on "succeeded", storing the
 * page certificate's SHA-1 and reporting to khenshin.automatonStopped, or starts the named action.
 * Two runnables posted on khenshin carry the general timeout and the form timeout, and khenshin's
 * timerRunning, formTimerRunning and formTimestampStart fields mirror them. saveTrace appends
 * entries whose elapsed time leaves out UI time, and lastAction and formatTrace read those entries
 * back.
 */
package com.torsania.khenshin.automaton;

import android.content.Context;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.text.TextUtils;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinContextWrapper;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.Task;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.activities.KhenshinActivity;
import com.torsania.khenshin.automaton.action.Action;
import com.torsania.khenshin.domain.ApiReponse;
import com.torsania.khenshin.domain.SilentFailureApiCallBack;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class Automaton extends KhenshinContextWrapper {
    /**
     * Current task
     **/
    public Task task;
    public Long id;
    public String type;
    // All available actions in this automaton. Index is name, value is instance
    public Map<String, Action> actions;
    /**
     * Set by start; the timeout handlers read its parameters when they report.
     */
    public Action currentAction;
    public WebClient webClient;
    public boolean retryEnabled;
    public boolean followPopups;
    public boolean uploadAllCheckpoints;
    public boolean syncNotifyOperationComplete;
    public String userAgent;
    /**
     * Kept in insertion order; getJavascriptLibraryNamesAndVersion joins them in that order.
     */
    List<JavascriptLibrary> javascriptLibraries = new LinkedList<>();
    public boolean retried;
    /**
     * Each method reference is created once and stored, so removeCallbacks can match the exact
     * instance that postDelayed posted.
     */
    private Runnable timeoutRunnable = this::onTimeout;
    public Runnable formActionTimeoutRunnable = this::doFormTimeout;
    /**
     * One map per saveTrace call, with the keys automaton, state, uuid and elapsedTime.
     */
    private List<Map<String, String>> traceEntries = new ArrayList<>();
    // Timeline totals recorded at the previous trace entry
    private long lastTotalTimeMillis = 0;
    private long lastUiTimeMillis = 0;

    public Automaton(Khenshin khenshin, Context base) {
        super(khenshin, base);
    }

    /**
     * Get the action for the given name
     *
     * @param ruleName action name to get
     * @return Action instance
     */
    public Action getAction(String ruleName) {
        return actions.get(ruleName);
    }

    /**
     * Checks if the given action exists in this automaton and starts its execution
     *
     * @param ruleName   Action to start
     * @param parameters Parameters which should be used for this action
     */
    public void start(String ruleName, Parameters parameters) {
        start(ruleName, parameters, null);
    }

    /**
     * removeHardTimeout runs first, even for an unknown name. An unknown name then returns with
     * nothing started. The server notification is not awaited, so the action starts whatever the
     * reply.
     */
    public void start(String ruleName, Parameters parameters, Runnable callback) {
        khenshin.removeHardTimeout();

        // Make sure given action is in actions
        if (!actions.containsKey(ruleName)) {
            return;
        }

        currentAction = actions.get(ruleName);

        // Notify server about operation event
        khenshin.automataApi.notifyOperationEvent(this.task.paymentExternalId, this.type, ruleName).enqueue(new SilentFailureApiCallBack<ApiReponse>(khenshin) {
            @Override
            public void onSuccessReponse(Call<ApiReponse> call, Response<ApiReponse> response) {
            }
        });

        // Start the actual action execution
        khenshin.getCurrentActivity().runOnUiThread(() -> {
            // Rebinds the web client to this automaton on every start, before the action runs.
            webClient.setAutomaton(this);

            LogWrapper.i("Automaton", "Starting " + currentAction.toString());
            webClient.clearLastAlert();
            currentAction.doAction(parameters, callback);
        });
    }

    // Terminate execution of this automaton and reset webview
    public void stop() {
        stopTimeoutTimer();
        stopFormTimeoutTimer();

        LogWrapper.i("Automaton", "Automaton execution stopped!");

        khenshin.getCurrentActivity().runOnUiThread(() -> {
            webClient.reset();
        });
    }

    // Stop this action and start new one
    public void changeAction(String ruleName, Parameters parameters) {
        changeAction(ruleName, parameters, null);
    }

    /**
     * Both timers are stopped first so that no pending timeout fires during the switch.
     * "succeeded" ends the run; "abort" and every other name go through start, which ignores names
     * it doesn't know.
     */
    public void changeAction(String ruleName, Parameters parameters, Runnable callback) {
        stopTimeoutTimer();
        stopFormTimeoutTimer();

        switch (ruleName) {
            case "succeeded":
                khenshin.getCurrentActivity().runOnUiThread(() -> {
                    // A callback replaces the whole finish path, so there is no fingerprint, no
                    // reset and no automatonStopped call.
                    if (callback != null) {
                        callback.run();
                        return;
                    }

                    // Concatenating with "" turns a null URL into the text "null" instead of
                    // failing.
                    final String url = "" + webClient.getUrl();
                    LogWrapper.d("Automaton", "FINGERPRINT FOR URL: " + url);
                    SslCertificate cer = webClient.getCertificate();
                    if (cer != null) {
                        LogWrapper.d("Automaton", "CERTIFICATE: " + cer);

                        // SslCertificate.saveState stores the certificate in a Bundle. The bytes
                        // under "x509-certificate" are hashed with Util.sha1 into
                        // task.certificateFingerprint; when that key is absent, the keys that are
                        // present are logged instead.
                        Bundle bundle = SslCertificate.saveState(cer);
                        byte[] bytes = bundle.getByteArray("x509-certificate");
                        if (bytes == null) {
                            LogWrapper.d("Automaton", "NO x506-certificate");
                            for (String key : bundle.keySet()) {
                                LogWrapper.d("Automaton", "KEY: " + key);
                            }
                        } else {
                            task.certificateFingerprint = Util.sha1(bytes);
                            LogWrapper.d("Automaton", "FINGERPRINT: " + task.certificateFingerprint);
                        }
                    } else {
                        LogWrapper.d("Automaton", "NO CERTIFICATE");
                    }

                    webClient.reset();
                    LogWrapper.i("Automaton", "Automaton execution stopped!");
                    LogWrapper.i("Automaton", "Automaton execution finished");

                    khenshin.automatonStopped(ruleName, parameters);
                });

                break;

            case "abort":
            default:
                start(ruleName, parameters, callback);
                break;
        }
    }

    /**
     * The timeout setting is in seconds and is multiplied by 1000, so 60 posts a 60000 ms delay.
     * Removing the runnable first keeps a single timeout pending.
     */
    public void startTimeoutTimer() {
        LogWrapper.d("Automaton", "TIMER STARTED");
        khenshin.removeCallbacks(timeoutRunnable);
        khenshin.postDelayed(timeoutRunnable, khenshin.getAutomatonTimeout() * 1000);
        khenshin.timerRunning = true;
    }

    /**
     * A form timeout setting of -1 disables this timer. The millis argument is multiplied by 1000,
     * so 30 posts a 30000 ms delay. With reset false, formTimestampStart is kept, so the elapsed
     * time reported later spans earlier restarts.
     */
    public void startFormTimeoutTimer(long millis, boolean reset) {
        if (khenshin.getAutomatonFormTimeout() == -1) {
            return;
        }
        LogWrapper.d("Automaton", "FORM TIMER STARTED");

        if (reset) {
            khenshin.formTimestampStart = System.currentTimeMillis();
        }

        khenshin.formTimerRunning = true;
        khenshin.removeCallbacks(formActionTimeoutRunnable);
        khenshin.postDelayed(formActionTimeoutRunnable, 1000 * millis);
    }

    public void logTimeoutTimerTime() {
        LogWrapper.d("Automaton", "TIMER RUNING FOR: " + khenshin.elapsedTime(timeoutRunnable));
    }

    // Stop timer and remove running timeout runnable
    public void stopTimeoutTimer() {
        LogWrapper.d("Automaton", "TIMER STOPPED");

        khenshin.removeCallbacks(timeoutRunnable);
        khenshin.timerRunning = false;
    }

    public void stopFormTimeoutTimer() {
        LogWrapper.d("Automaton", "FORM TIMER STOPPED");

        khenshin.removeCallbacks(formActionTimeoutRunnable);
        khenshin.formTimerRunning = false;
    }

    // Runnable which will be executed on timeout
    private void onTimeout() {
        LogWrapper.i("Automaton", "Timeout reached!");

        if (currentAction != null && currentAction.getParameters() != null) {
            khenshin.automatonStopped("timeout", currentAction.getParameters());
        } else {
            khenshin.automatonStopped("timeout", new Parameters());
        }
    }

    /**
     * Steps run in order: stop the timer, measure seconds since formTimestampStart, report
     * "formtimeout", build the result message, then return to the host app with FORM_TIMEOUT.
     */
    public void doFormTimeout() {
        LogWrapper.i("Automaton", "Timeout reached!");

        stopFormTimeoutTimer();
        // Seconds since the form timer was last reset
        long secondsElapsed = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - khenshin.formTimestampStart);

        if (currentAction != null && currentAction.getParameters() != null) {
            khenshin.automatonStopped("formtimeout", currentAction.getParameters());
        } else {
            khenshin.automatonStopped("formtimeout", new Parameters());
        }

        LogWrapper.i("Automaton", "Time elapsed before close: " + secondsElapsed);

        // toSeconds truncates, so 95999 ms gives 95. An action named login would produce
        // lastActivity "login" and lastFormTime 95.
        khenshin.setResultMessage("{\"payload\":{\"success\":false, \"reason\":\"formTimeout\", \"lastActivity\":\"" + (currentAction != null ? currentAction.getName() : "") + "\", \"lastFormTime\":" + secondsElapsed + "}}");
        ((KhenshinActivity) khenshin.getCurrentActivity()).goToHostApp(null, 0, "FORM_TIMEOUT");
    }

    /**
     * The url is stored under the "uuid" key. Every state except "abort" also becomes the task's
     * lastMeaninfulAction.
     */
    public void saveTrace(String action, String url) {
        Map<String, String> entry = new HashMap<>();
        entry.put("automaton", type);
        entry.put("state", action);
        entry.put("uuid", url);
        entry.put("elapsedTime", Long.toString(computeActionElapsedTime()));

        traceEntries.add(entry);

        if (!"abort".equals(action)) {
            task.lastMeaninfulAction = action;
        }
    }

    /**
     * Returns "" when there are no entries. A trailing abort is skipped in favour of the entry
     * before it, so (login, submit) followed by (login, abort) gives LOGIN_SUBMIT, and hyphens
     * become underscores, as in bank-x with step-1 giving BANK_X_STEP_1.
     */
    public String lastAction() {
        String lastAction = "";

        if (traceEntries == null || traceEntries.size() == 0) {
            return lastAction;
        }

        Map<String, String> entry = traceEntries.get(traceEntries.size() - 1);

        if ("ABORT".equals(entry.get("state").toUpperCase()) && traceEntries.size() > 1) {
            entry = traceEntries.get(traceEntries.size() - 2);
        }

        return (entry.get("automaton").toUpperCase() + "_" + entry.get("state").toUpperCase()).replace('-', '_');
    }

    /**
     * With length true, entries are joined by one separator and their four fields by another, and
     * errormess is ignored. Otherwise each entry becomes an "automaton:state" line, followed by
     * "error:" and the message when that message is non-empty.
     */
    String formatTrace(boolean length, String errormess) {
        StringBuilder trace = new StringBuilder();

        if (length) {
            ListIterator litr = traceEntries.listIterator();

            while (litr.hasNext()) {
                // hasPrevious is false only before the first next call, so separators appear
                // between entries and never in front of the first.
                if (litr.hasPrevious()) {
                    trace.append("*----*----*----*----*");
                }

                Map<String, String> m = (Map<String, String>) litr.next();
                trace.append(m.get("automaton")).append("*====*====*====*====*").append(m.get("state")).append("*====*====*====*====*").append(m.get("uuid")).append("*====*====*====*====*").append(m.get("elapsedTime"));
            }
        } else {
            for (Map<String, String> m : traceEntries) {
                trace.append(m.get("automaton")).append(":").append(m.get("state")).append("\n");
            }

            if (errormess != null && errormess.length() >= 1) {
                trace.append("error:").append(errormess);
            }
        }

        return trace.toString();
    }

    /**
     * Builds an automaton that has only its task set. It blanks receiverName, amount and
     * certificateFingerprint on the passed task object itself, so the caller's task is changed
     * too.
     */
    public static Automaton getEmpty(Khenshin khenshin, Context context, Task task) {
        Automaton t = new Automaton(khenshin, context);
        t.task = task;
        t.task.receiverName = "";
        t.task.amount = BigDecimal.ZERO;
        t.task.certificateFingerprint = "";

        return t;
    }

    public void addJavascriptLibrary(JavascriptLibrary library) {
        this.javascriptLibraries.add(library);
    }

    /**
     * Libraries a 1.0 and b 2 give "a:1.0,b:2"; with no libraries the result is "".
     */
    public String getJavascriptLibraryNamesAndVersion() {
        List<String> joinedJavascriptLibraries = new LinkedList<>();
        for (JavascriptLibrary library : this.javascriptLibraries) {
            joinedJavascriptLibraries.add(library.name + ":" + library.versionNumber);
        }
        return TextUtils.join(",", joinedJavascriptLibraries);
    }

    // Returns the non-UI time elapsed since the previous call and records the current totals
    private long computeActionElapsedTime() {
        // The first call, while lastTotalTimeMillis is 0, only records a baseline and returns 0.
        if (lastTotalTimeMillis == 0) {
            lastTotalTimeMillis = khenshin.getTimelineTracker().elapsedTotalTimeMillis();
            lastUiTimeMillis = khenshin.getTimelineTracker().elapsedUiTimeMillis();

            return 0;
        }

        long uiTimeMillis = khenshin.getTimelineTracker().elapsedUiTimeMillis();
        long elapsedUiTime = uiTimeMillis - lastUiTimeMillis;
        long totalTimeMillis = khenshin.getTimelineTracker().elapsedTotalTimeMillis();
        long elapsedTotalTime = totalTimeMillis - lastTotalTimeMillis;
        // Total time minus UI time since the last call: if the total moved from 1000 to 5000 and
        // the UI time from 200 to 1200, the result is 4000 - 1000 = 3000.
        long elapsedTime = elapsedTotalTime - elapsedUiTime;

        lastTotalTimeMillis = totalTimeMillis;
        lastUiTimeMillis = uiTimeMillis;

        LogWrapper.d("Automaton", "getActionElapsedTime - elapsedTotalTime: " + elapsedTotalTime);
        LogWrapper.d("Automaton", "getActionElapsedTime - elapsedUiTime   : " + elapsedUiTime);
        LogWrapper.d("Automaton", "getActionElapsedTime - elapsedTime     : " + elapsedTime);

        return elapsedTime;
    }

    // The setters TaskParser fills a new automaton with.
    public void setTask(Task task) {
        this.task = task;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setWebClient(WebClient webClient) {
        this.webClient = webClient;
    }

    public void setFollowPopups(boolean followPopups) {
        this.followPopups = followPopups;
    }

    public void setUploadAllCheckpoints(boolean uploadAllCheckpoints) {
        this.uploadAllCheckpoints = uploadAllCheckpoints;
    }

    public void setSyncNotifyOperationComplete(boolean syncNotifyOperationComplete) {
        this.syncNotifyOperationComplete = syncNotifyOperationComplete;
    }

    public void setActions(Map<String, Action> actions) {
        this.actions = actions;
    }

    public boolean isFollowPopups() {
        return followPopups;
    }
}
