/*
 * Runs an automaton step that loads a stored address in the automaton's web client. doAction
 * records a run-action event. It routes the continuation through notifyOperationCancel when
 * pre-transaction notification is on and a conciliation request was sent, and otherwise runs it
 * immediately. The continuation registers a last-action checkpoint whose callback calls
 * runAfterCheckpoint. Unlike the script step, this step always hides the browser and shows
 * progress, whether or not a caller callback exists.
 */
package com.torsania.khenshin.automaton.action;

import android.content.Context;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.Parameters;

public class URLAction extends Action {

	private static final String logTag = URLAction.class.getSimpleName();

	/**
	 * Target URL, set with setAddress before the action runs; with no getter, only
	 * runAfterCheckpoint reads it.
	 */
	private String address;

	public URLAction(Khenshin khenshin, Context context) {
		super(khenshin, context);
	}

	@Override
	public void doAction(Parameters parameters) {
		doAction(parameters, null);
	}

	@Override
	public void doAction(final Parameters parameters, final Runnable continueCallback) {
		callback = continueCallback;
		LogWrapper.d(logTag, "CRITICAL doAction");
		khenshin.getTimelineTracker().addEvent("automaton", "run-action", getName());
		Runnable afterCheckpoint = () -> {
			khenshin.getTimelineTracker().addCheckpoint("last-action", () -> {
				LogWrapper.d(logTag, "PRE doActionAfterCheckpoint CALLBACK");
				runAfterCheckpoint(parameters);
				LogWrapper.d(logTag, "POST doActionAfterCheckpoint CALLBACK");
			});
		};
		if (getNotifyPreTransaction() && khenshin.isRequestForConciliationSent()) {
			khenshin.notifyOperationCancel(afterCheckpoint);
		} else {
			LogWrapper.d(logTag, "PRE CONTINUE CALLBACK");
            afterCheckpoint.run();
			LogWrapper.d(logTag, "POST CONTINUE CALLBACK");
		}
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Stores the parameters first because the error runnable reads them back through
	 * getParameters.
	 */
	void runAfterCheckpoint(Parameters parameters) {
		LogWrapper.d(logTag, "CRITICAL doActionAfterCheckpoint");
		setParameters(parameters);
		khenshin.hideBrowser();
		khenshin.showProgressMessage(getLabel());
		khenshin.removeLastAlternativeActionId();
		checkAndNotifyPreTransaction(new Runnable() {
                @Override
                public void run() {
                    LogWrapper.d(logTag, "loading " + address);
                    // The timeout timer starts right after loadUrl is issued, not when the page
                    // finishes loading; tests run at once only for testImmediatly actions of the
                    // automaton that is still current.
                    getWebClient().loadUrl(address);
                    Automaton currentAutomaton = khenshin.currentTask.automaton;
                    currentAutomaton.startTimeoutTimer();
                    if (currentAutomaton != null && khenshin.isRunningAutomaton() && getAutomaton().equals(currentAutomaton) && getTestImmediatly() != null && getTestImmediatly()) {
                        LogWrapper.d(logTag, "SCHEDULLING TEST BY TEST Immediatly");
                        scheduleTests();
                    }
                    khenshin.getTimelineTracker().setEventEndTimestamp("automaton", "run-action", getName());
                }
            },
            () -> khenshin.createErrorAction(
                getString(R.string.errorTitle),
                getString(R.string.dataError),
                R.layout.khenshin_process_failure,
                0,
                getAutomaton().task.cancelUrl,
                getAutomaton(),
                getParameters(),
                false, "TASK_EXECUTION_ERROR",
                "exception",
                null).run());
	}
}
