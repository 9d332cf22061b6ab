/*
 * Starts a capture session: entering keeps the screen on, turns passive mode on only when the
 * "isPassive" parameter equals "y", and clears the per-session histories and statistics that later
 * states fill in; frames and drawing are ignored.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCNothing implements IWidgetState {

	@Override
	public void onEnterState(FPhiWidgetPreview widget, String param) {

		widget.sendEvent("StateChange", param);

		((Activity) widget.getContext()).getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// configure the state machine
		if (widget.getConfiguration().getParam("isPassive") != null)
			widget.isPassiveMode = widget.getConfiguration().getParam("isPassive").equals("y");
		else
			widget.isPassiveMode = false;

		// reset the history
		for (int i = 0; i < 50; i++)
			widget.faceStabilizedStatusHistory[i] = 0;

		// Cleared like the stabilization history; both arrays have 50 counters, the same bound the
		// stabilizing state checks before counting.
		for (int i = 0; i < 50; i++)
			widget.livenessMoveStatusHistory[i] = 0;
	

		// Session timestamp in whole seconds, written as "Timestamp" in the final statistics
		// string.
		widget.stat_date = System.currentTimeMillis() / 1000;
		widget.stat_language = widget.RM.getLanguage();
		widget.stat_success_attemps = 0;
		widget.stat_fail_attemps = 0;
		widget.stat_final_status = "";
		widget.stat_attempt_string = "";
		widget.stat_final_string = "";
	}

	@Override
	public void onNewFrame(FPhiWidgetPreview widget, byte[] rawData, Camera camera) {
	}

	@Override
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
	}
}
