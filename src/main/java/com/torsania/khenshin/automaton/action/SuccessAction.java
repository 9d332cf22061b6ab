/*
 * Ends a successful run: it hides the progress dialog and replaces the current activity with
 * ExitActivity, passing a message, the task's return URL and the payment id as extras.
 */
package com.torsania.khenshin.automaton.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.ExitActivity;
import com.torsania.khenshin.automaton.Parameters;

public class SuccessAction extends Action {

	private final String tag = SuccessAction.class.getSimpleName();

	public SuccessAction(Khenshin khenshin, Context context) {
		super(khenshin, context);
	}

	@Override
	public void doAction(Parameters parameters) {
		doAction(parameters, null);
	}

	@Override
	public void doAction(Parameters parameters, Runnable continueCallback) {
		callback = continueCallback;
		LogWrapper.d(tag, "CRITICAL doAction " + getName());
		khenshin.getTimelineTracker().addEvent("automaton", "run-action", getName());
		setParameters(parameters);
		khenshin.hideProgressDialog();
		Activity activity = khenshin.getCurrentActivity();
		Intent intent = new Intent(activity, ExitActivity.class);

		String customMessage = khenshin.getRuntimeParameterOrParameter("SUCCESS_MESSAGE");
		// A SUCCESS_MESSAGE runtime parameter or parameter takes precedence over the bundled
		// success text.
		String message = (customMessage == null) ? getString(R.string.paymentSuccessMessage) : customMessage;
		intent.putExtra("EXTRA_MESSAGE", message);
		// "true".equals also covers a missing delayed value; a delayed result overwrites the
		// message set above with the parameters' message or the delayed resource text, and adds a
		// warning title and layout.
		if ("true".equals(parameters.get("delayed"))) {
			intent.putExtra("EXTRA_TITLE", getString(R.string.paymentSucessDelayedTitle));
			if (parameters.hasMessage()) {
				intent.putExtra("EXTRA_MESSAGE", parameters.getMessage());
			} else {
				intent.putExtra("EXTRA_MESSAGE", getString(R.string.paymentSuccessDelayedMessage));
			}
			intent.putExtra("EXTRA_LAYOUT_RESOURCE", R.layout.khenshin_process_warning);
		}
		intent.putExtra("EXTRA_INTENT_URL", getAutomaton().task.returnUrl);
		intent.putExtra("EXTRA_PAYMENT_ID", getAutomaton().task.paymentExternalId);
		// FORWARD_RESULT moves this activity's result target to ExitActivity, and the current
		// activity is finished right after starting it.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		activity.startActivity(intent);
		activity.finish();
	}
}
