/*
 * Ends the session after a timeout or a user cancel. It stops recording, the media player and the
 * surface, and restores brightness and screen-off behaviour. It then picks the best extraction
 * result and builds the final statistics string. onFinish is called last, when a listener is set.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTimeout implements IWidgetState {

	@Override
	public void onEnterState(FPhiWidgetPreview widget, String param) {
		widget.sendEvent("StateChange", param);
		widget.stopRecording();

		widget.threadExtractingMustFinish = true;
		widget.setBrightness(android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
		
		((Activity) widget.getContext()).getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		widget.sortExtractionResultsByFacialScore(widget.results);
		// When no best result was set earlier, a diagnostic search over the sorted results picks
		// one.
		if (widget.bestResult == null)
		{
			widget.findBestExtractionResultByFacialScoreDiagnostic(widget.results);
		}

		if (param.equals("UCTimeout")) {
			widget.stat_final_status = "Timeout";
		}
		else if ("UCCancelByUser".equals(param))
		{
			widget.stat_final_status = "Canceled";
		}

		// An attempt that reached stabilizing, shown by a time other than -1, counts as failed
		// here and is appended as one JSON-like object.
		if (widget.stat_attempt_stabilizing_time != -1)
		{
			widget.stat_fail_attemps++;

			long movement_time = -1;
			// Movement time stays -1 unless both start and end were recorded; for example, start
			// 1200 and end 3400 give 2200.
			if ((widget.stat_attempt_movement_start != -1) && (widget.stat_attempt_movement_end != -1))
				movement_time = widget.stat_attempt_movement_end - widget.stat_attempt_movement_start;

			// Separator before every object but the first: with one earlier success and this
			// failure the total is 2, so ", " is added.
			if ((widget.stat_success_attemps + widget.stat_fail_attemps) > 1)
				widget.stat_attempt_string += ", ";

			widget.stat_attempt_string += "{ ";
			widget.stat_attempt_string += "\"Stabilizing time\": \"" + widget.stat_attempt_stabilizing_time + "\", ";
			widget.stat_attempt_string += "\"Stabilized status\": \"" + widget.stat_attempt_stabilizing_result + "\", ";
			widget.stat_attempt_string += "\"Movement time\": \"" + movement_time + "\", ";
			widget.stat_attempt_string += "\"Movement status\": \"" + widget.stat_attempt_movement_result + "\" ";
			widget.stat_attempt_string += "} ";
		}

		// With no attempts recorded, stat_final_string keeps its earlier value, which the session
		// start sets to empty.
		if (!widget.stat_attempt_string.equals(""))
		{
			widget.stat_final_string =
				"{ " +
					"\"Timestamp\": \"" + widget.stat_date + "\", " +
					"\"Language\": \"" + widget.stat_language + "\", " +
					"\"Successful attempts\": \"" + widget.stat_success_attemps + "\", " +
					"\"Failed attempts\": \"" + widget.stat_fail_attemps + "\", " +
					"\"Attempts\": [ " + widget.stat_attempt_string + "], " +
					"\"Final result\": \"" + widget.stat_final_status + "\" " +
				"}";
		}

		widget.mediaPlayer.stop();

		widget.fphiSurface.release();

		if (widget.listener != null)
			widget.listener.onFinish();
	}

	@Override
	public void onNewFrame(FPhiWidgetPreview widget, byte[] rawData, Camera camera) {
	}

	@Override
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
	}
}
