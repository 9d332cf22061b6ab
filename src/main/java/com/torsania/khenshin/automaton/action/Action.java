/*
 * Base class for one automaton step: a subclass performs the step in doAction, and the base then
 * picks the next step by running its Tests as JavaScript in the web client. scheduleTests posts
 * testRunner on khenshin after 300 ms, and testRunner calls runTests, which sets an iterator and
 * calls executeTests. The script result then leads to polling again when no test is true, to
 * automaton.changeAction when exactly one is true, or to an error dump when several are true.
 * Every stage re-checks that the automaton still runs and that this action is still current.
 */
package com.torsania.khenshin.automaton.action;

import android.content.Context;
import android.util.Log;

import com.torsania.khenshin.ExceptionReason;
import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinContextWrapper;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.automaton.Parameters;
import com.torsania.khenshin.automaton.Test;
import com.torsania.khenshin.automaton.WebClient;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class Action extends KhenshinContextWrapper
{
    private Automaton automaton;
    private String name;
    private String label;
    private Boolean testImmediatly;
    private Boolean notifyPreTransaction;
    private List<Test> tests;
    private WebClient webClient;
    private Parameters parameters;
    /**
     * Read and written only under lock. A null iterator tells executeTests and its result handler
     * that the current round was dropped by a newer scheduleTests.
     */
    private ListIterator<Test> testIterator;
    /**
     * Set by runTests and cleared by clearTests or an ambiguous result; scheduleTests reads it to
     * detect a round already in flight.
     */
    private boolean testsRunning = false;
    /**
     * Set by subclasses in doAction, then captured by executeTests and handed to changeAction when
     * a test succeeds.
     */
    protected Runnable callback = null;
    /**
     * Static, so one monitor is shared by every Action instance rather than one per action.
     */
    private static final Object lock = new Object();

    public Action(Khenshin khenshin, Context base) {
        super(khenshin, base);
    }
    
    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getLabel()
    {
        return this.label;
    }
    
    public void setLabel(String label)
    {
        this.label = label;
    }

    public List<Test> getTests()
    {
        return this.tests;
    }

    public void setTests(List<Test> tests)
    {
        this.tests = tests;
    }

    public Boolean getTestImmediatly()
    {
        return testImmediatly;
    }

    public void setTestImmediatly(Boolean testImmediatly)
    {
        this.testImmediatly = testImmediatly;
    }

    public Boolean getNotifyPreTransaction()
    {
        return notifyPreTransaction;
    }

    public void setNotifyPreTransaction(Boolean notifyPreTransaction)
    {
        this.notifyPreTransaction = notifyPreTransaction;
    }

    public WebClient getWebClient()
    {
        return this.webClient;
    }

    public void setWebClient(WebClient webClient)
    {
        this.webClient = webClient;
    }

    public Parameters getParameters()
    {
        return parameters;
    }

    public void setParameters(Parameters parameters)
    {
        this.parameters = parameters;
    }

    public abstract void doAction(Parameters parameters);

    public abstract void doAction(Parameters parameters, Runnable callback);

    private void setTestIterator(ListIterator<Test> testIterator) {
        synchronized (lock) {
            this.testIterator = testIterator;
        }
    }

    private ListIterator<Test> getTestIterator() {
        synchronized (lock) {
            return this.testIterator;
        }
    }

    /**
     * Returns null only when no iterator is set; otherwise it advances the shared iterator, and
     * the Test it returns is not used further.
     */
    private Test nextTest() {
        synchronized (lock) {
            if(this.testIterator != null) {
                return this.testIterator.next();
            }
            return null;
        }
    }

    /**
     * Wraps one test in a function whose thrown error counts as false and whose truthy return
     * counts as true, stored under the UUID. For example, uuid "t1" with code "return
     * !!document.forms[0]" sets res['t1'] = true when the page has a form.
     */
    private String buildTestScript(String uuid, String code) {
        return String.format(
                "res['%s'] = (function(){ try {\n%s\n} catch (err) { return false; } })()?true:false;\n",
                uuid, code);
    }

    /**
     * Marks the round as running before checking the list; with no tests nothing is evaluated and
     * the flag stays up until clearTests.
     */
    private void runTests() {
        this.testsRunning = true;
        if(this.getTests().size() > 0) {
            this.setTestIterator(this.getTests().listIterator());
            this.executeTests();
        }
    }

    private void executeTests() {
        LogWrapper.d("Action", "CRITICAL DO TEST action = "+this.getName());
        this.automaton.logTimeoutTimerTime();
        Action action = this;
        // The guards stop the round if the automaton stopped or another action became current. A
        // null iterator means a newer scheduleTests already reset the round, so this call just
        // returns.
        if(!action.khenshin.isRunningAutomaton()) {
            action.clearTests("no running automaton");
            return;
        }
        if(!this.equals(action.automaton.currentAction)) {
            action.clearTests("different action");
            return;
        }
        if(action.getTestIterator() == null) {
            return;
        }
        if(action.nextTest() == null) {
            action.clearTests("no next text");
            return;
        }
        // All tests that have a UUID are evaluated together in one script, each writing its own
        // res entry, so one round yields a boolean per test; tests without a UUID are left out.
        final StringBuilder code = new StringBuilder();
        final StringBuilder dump = new StringBuilder();
        code.append("var res = {};\n");
        dump.append("\n");

        for (int i = 0; i < action.getTests().size(); i++) {
            Test test = action.getTests().get(i);
            if(test.getUUID() != null) {
                code.append(buildTestScript(test.getUUID(), test.getCode()));
            }
        }
        code.append("return res;\n");

        // Captured now, so the handler passes on the callback that was current when the script was
        // sent.
        final Runnable okCallback = action.callback;
        action.getWebClient().evaluateKhenshinJavascript(code.toString(), false,
                new JavaScriptResult(this.getName()) {
                    @Override
                    public void onResult() {
                        Map map = this.getMapResult();
                        try {
                            // Counts the entries equal to Boolean true, that is, how many tests
                            // matched the page.
                            int total = Collections.frequency(map.values(), true);
                            if(!khenshin.isRunningAutomaton()) {
                                clearTests("no running automaton after result");
                                return;
                            }
                            if(getTestIterator() == null) {
                                return;
                            }
                            // The handler runs later, so the automaton may have moved on; the
                            // current action's name is compared with the owner name passed to
                            // JavaScriptResult.
                            Action action = khenshin.currentTask.automaton.currentAction;
                            if(!action.getName().equals(getOwnerName())) {
                                clearTests("diferent action after result");
                                return;
                            }
                            switch (total) {
                                // No test matched: scheduleTests posts another round 300 ms later,
                                // which makes this a polling loop.
                                case 0:
                                    scheduleTests();
                                    break;
                                // Exactly one match: the loop finds it, stops the round, closes
                                // the run-tests timeline event, and saves a trace suffixed
                                // "-delayed" for a delayed test. It then switches the automaton to
                                // that test's next action with its params.
                                case 1:
                                    for(Test test : getTests()) {
                                        if(test.getUUID() == null || !map.containsKey(test.getUUID())) {
                                            continue;
                                        }
                                        Boolean result = (Boolean) map.get(test.getUUID());
                                        LogWrapper.i("Action", "Test " + test.getUUID() + (result ? " succeeded" : " failed") + " for: " + Action.this.toString());
                                        if(result) {
                                            clearTests("test succeded");
                                            khenshin.getTimelineTracker().setEventEndTimestamp("automaton", "run-tests", Action.this.getName());
                                            automaton.saveTrace(test.getNextAction() + (test.getDelayed() ? "-delayed" : ""), test.getUUID());
                                            automaton.changeAction(test.getNextAction(), test.getParams(), okCallback);
                                            break;
                                        }
                                    }
                                    break;
                                // Two or more matches are ambiguous. The handler lists the true
                                // tests, dumps code (line breaks stripped), label and result of
                                // every evaluated test, and stops the automaton.
                                default:
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("\n");
                                    for(Test test : getTests()) {
                                        if(test.getUUID() != null && map.containsKey(test.getUUID())) {
                                            Boolean result = (Boolean) map.get(test.getUUID());
                                            if(result) {
                                                builder.append(" Test: " + test.getLabel() + " - UUID: " + test.getUUID() + "\n");
                                            }
                                            dump.append(String.format("'%s' = {\n code=%s; \n label=%s; \n result= %s; \n };\n ",
                                                    test.getUUID(),
                                                    test.getCode().replaceAll("\r*\n*", ""),
                                                    test.getLabel(),
                                                    result));
                                        }
                                    }
                                    createDumpAfterError("more than one positive result in tests of action: " + Action.this.getName() + "\n" + builder, dump.toString());
                                    testsRunning = false;
                                    break;
                            }
                        } catch (Exception exc) {
                            ExceptionReason reason = new ExceptionReason.Builder()
                                    .setCode(code.toString())
                                    .setStacktrace(Log.getStackTraceString(exc))
                                    .setMessage(exc.getMessage()).build();
                            khenshin.automatonStopped("exception", reason);
                        }
                    }
                }
        );
    }

    /**
     * Cancels both pending posts on khenshin and lowers testsRunning; the reason is only logged
     * and the iterator is left as it is.
     */
    public void clearTests(String reason) {
        LogWrapper.d("Action", "Clearing tests reason: " + reason);
        this.testsRunning = false;
        this.khenshin.removeCallbacks(this.testRunner);
        this.khenshin.removeCallbacks(this.scheduleTestsTask);
    }

    /**
     * Starts a round only if the automaton is running and this action is still its current action;
     * otherwise the post is a no-op.
     */
    private Runnable testRunner = new Runnable() {
        @Override
        public void run() {
            Action action = Action.this;
            if(!action.khenshin.isRunningAutomaton()) {
                return;
            } else {
                Automaton automaton = action.automaton;
                if(automaton.currentAction == null) {
                    return;
                } else {
                    if(!automaton.currentAction.equals(action)) {
                        return;
                    } else {
                        action.runTests();
                    }
                }
            }
        }
    };

    /**
     * If khenshin's timer has not started yet, this re-posts itself every 50 ms until it has.
     * Otherwise it cancels pending posts and posts testRunner for 300 ms.
     */
    public void scheduleTests() {
        if(!this.khenshin.isRunningAutomaton()) {
            return;
        } else if(!this.khenshin.timerRunning) {
            this.khenshin.postDelayed(this.scheduleTestsTask, 50L);
            LogWrapper.d("Action", "timer not running yet, delaying test schedulling");
        } else {
            this.khenshin.getTimelineTracker().addEvent("automaton", "run-tests", this.getName());
            this.khenshin.removeCallbacks(this.testRunner);
            this.khenshin.removeCallbacks(this.scheduleTestsTask);
            // An in-flight round is abandoned by nulling its iterator, and this method is
            // re-posted for 50 ms. Example: a call at t=0 during a round runs again at 50 ms with
            // a null iterator, cancels the runner posted at t=0, and posts a new one for 350 ms.
            if (testsRunning && this.getTestIterator() != null) {
                this.setTestIterator(null);
                this.khenshin.postDelayed(this.scheduleTestsTask, 50L);
            }
            LogWrapper.d("Action", "Schedulling tests for action: " + this.getName());
            this.khenshin.postDelayed(this.testRunner, 300L);
        }
    }

    /**
     * Held in a field so the same Runnable instance can later be passed to removeCallbacks.
     */
    private Runnable scheduleTestsTask = Action.this::scheduleTests;

    /**
     * notifyPreTransaction is unboxed, so it must be set. When true, khenshin shows a wait state
     * and decides which callback to call; otherwise okCallBack runs on the current activity's UI
     * thread.
     */
    public void checkAndNotifyPreTransaction(Runnable okCallBack, Runnable errorCallBack) {
        if(this.notifyPreTransaction) {
            this.khenshin.pleaseWait();
            LogWrapper.d("Action", "notify pre init");
            this.khenshin.notifyPreTransaction(okCallBack, errorCallBack);
            LogWrapper.d("Action", "notify pre end");
        } else {
            this.khenshin.getCurrentActivity().runOnUiThread(okCallBack);
        }
    }

    /**
     * The stack trace comes from a fresh Exception, so it records the call path into this method.
     */
    public void createDumpAfterError(String message, String code) {
        ExceptionReason reason = new ExceptionReason.Builder()
                .setCode(code)
                .setMessage(message)
                .setStacktrace(Log.getStackTraceString(new Exception()))
                .build();
        this.khenshin.automatonStopped("exception", reason);
    }

    /**
     * Stops the automaton only when the script result holds a _rejectionHandler0 entry, putting
     * its value in the message and the script in the code; a null map is ignored.
     */
    public void checkActionResult(Map map, String code) {
        if(map != null && map.get("_rejectionHandler0") != null) {
            ExceptionReason reason = new ExceptionReason.Builder()
                    .setCode(code)
                    .setMessage("Action carried out contains errors. Detail : " + map.get("_rejectionHandler0").toString())
                    .setStacktrace(Log.getStackTraceString(new Exception()))
                    .build();
            this.khenshin.automatonStopped("exception", reason);
        }
    }

    @Override
    public String toString() {
        String str = this.getClass().getSimpleName();
        return str + "@" + Integer.toHexString(this.hashCode()) + "#" + this.getName();
    }

    public void setAutomaton(Automaton automaton) {
        this.automaton = automaton;
    }

    public Automaton getAutomaton() {
        return this.automaton;
    }
}
