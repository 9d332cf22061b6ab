/*
 * Runs an automaton step that hands control to the user through the native form screen. Unless
 * doAction diverts the continuation to notifyOperationCancel, it records a run-action event and
 * registers a last-action checkpoint whose callback calls runAfterCheckpoint. That method shows a
 * progress message and clears the last alternative action id. Through checkAndNotifyPreTransaction
 * it then either hides the progress dialog and opens AutomataFormActivity for this action's name,
 * or runs a task execution error action.
 */
package com.torsania.khenshin.automaton.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.Parameters;

public class UserAction extends Action {

	private static final String logTag = UserAction.class.getSimpleName();

	public UserAction(Khenshin khenshin, Context context) {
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

	void runAfterCheckpoint(Parameters parameters) {
		LogWrapper.d(logTag, "CRITICAL doActionAfterCheckpoint");
		setParameters(parameters);
		khenshin.showProgressMessage(getLabel());
		khenshin.removeLastAlternativeActionId();
		checkAndNotifyPreTransaction(() -> {
            khenshin.hideProgressDialog();
            Activity activity = khenshin.getCurrentActivity();
            // A form screen that is already open drops its web view before the form activity is
            // started again with CLEAR_TOP.
            if(activity instanceof AutomataFormActivity) {
                ((AutomataFormActivity)activity).removeWebView();
            }
			Intent intent = new Intent(activity, AutomataFormActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The action name is the only extra; FORWARD_RESULT passes the current activity's
			// result target on to the form, and the current activity is finished right after.
			intent.putExtra("EXTRA_ACTION_NAME", getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			activity.startActivity(intent);
			activity.finish();
			// The timeout timer is started once the form is launched, not when the user submits
			// it.
			Automaton currentAutomaton = khenshin.currentTask.automaton;
			currentAutomaton.startTimeoutTimer();
			if (currentAutomaton != null && khenshin.isRunningAutomaton() && getAutomaton().equals(currentAutomaton) && getTestImmediatly() != null && getTestImmediatly()) {
				LogWrapper.d(logTag, "SCHEDULLING TEST BY TEST Immediatly");
				scheduleTests();
			}
			// The run-action event ends when the form opens, while the user may still be filling
			// it in.
			khenshin.getTimelineTracker().setEventEndTimestamp("automaton", "run-action", getName());
		}, () -> khenshin.createErrorAction(
                getString(R.string.errorTitle),
                getString(R.string.dataError),
                R.layout.khenshin_process_failure,
                0,
                getAutomaton().task.cancelUrl,
                getAutomaton(),
                getParameters(),
                false,
                "TASK_EXECUTION_ERROR",
                "exception",
                null).run());
	}
}
