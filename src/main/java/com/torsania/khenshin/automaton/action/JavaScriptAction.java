/*
 * Runs an automaton step that evaluates a stored script in the automaton's web client. doAction
 * records a run-action event. It then either hands the continuation to notifyOperationCancel, when
 * pre-transaction notification is on and a conciliation request was sent, or runs it at once. The
 * continuation adds a last-action checkpoint whose callback calls runAfterCheckpoint. That method
 * stores the parameters and clears the last alternative action id. Through
 * checkAndNotifyPreTransaction it then either evaluates the code and checks its map result, or
 * runs a task execution error action.
 */
package com.torsania.khenshin.automaton.action;

import android.content.Context;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.automaton.Parameters;

import java.util.Map;

public class JavaScriptAction extends Action {

	private static final String logTag = JavaScriptAction.class.getSimpleName();

	/**
	 * Script text handed both to evaluateKhenshinJavascript and to checkActionResult; set through
	 * setCode before the action runs.
	 */
	private String code;

	public JavaScriptAction(Khenshin khenshin, Context context) {
		super(khenshin, context);
	}

	@Override
	public void doAction(Parameters parameters) {
		// A null continuation means no caller is waiting, and runAfterCheckpoint then hides the
		// browser and shows the progress message.
		doAction(parameters, null);
	}

	@Override
	public void doAction(final Parameters parameters, Runnable continueCallback) {
		callback = continueCallback;
		LogWrapper.d(logTag, "CRITICAL doAction " + getName());
		khenshin.getTimelineTracker().addEvent("automaton", "run-action", getName());
		Runnable afterCheckpoint = () -> {
			khenshin.getTimelineTracker().addCheckpoint("last-action", () -> runAfterCheckpoint(parameters));
		};
		if (getNotifyPreTransaction() && khenshin.isRequestForConciliationSent()) {
			khenshin.notifyOperationCancel(afterCheckpoint);
		} else {
            afterCheckpoint.run();
		}
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	private void runAfterCheckpoint(Parameters parameters) {
		LogWrapper.d(logTag, "CRITICAL doActionAfterCheckpoint " + getName());
		setParameters(parameters);
		if (callback == null) {
			khenshin.hideBrowser();
			khenshin.showProgressMessage(getLabel());
		}
		khenshin.removeLastAlternativeActionId();
		checkAndNotifyPreTransaction(new Runnable() {
				@Override
				public void run() {
					getWebClient().evaluateKhenshinJavascript(getCode(), false,
					new JavaScriptResult(getClass().getName()) {
						@Override
						public void onResult() {
							Map<String, Object> resMap = getMapResult();
							checkActionResult(resMap, getCode());
							Automaton currentAutomaton = khenshin.currentTask.automaton;
							currentAutomaton.startTimeoutTimer();
							// Tests are scheduled only while the automaton still runs, this action
							// belongs to the current task's automaton and testImmediatly is true;
							// the null check avoids unboxing a null Boolean.
							if (khenshin.isRunningAutomaton() && getAutomaton().equals(currentAutomaton) && getTestImmediatly() != null && getTestImmediatly()) {
								LogWrapper.d(logTag, "SCHEDULLING TEST BY TEST Immediatly");
								scheduleTests();
							}
						}
					});
					// Recorded right after the evaluation is started, so it does not wait for
					// onResult.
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
