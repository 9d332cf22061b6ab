/*
 * Terminal state for a normal end of capture, and it also tells timeout and cancel commands apart.
 * On entry it announces the change, stops recording, flags the extraction worker to exit, and
 * restores brightness and screen sleep. It then selects the best result and appends any attempt
 * still open to the statistics before writing the summary string. Last, it stops playback,
 * releases the surface and calls the listener; frames and drawing do nothing.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.WindowManager;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCFinish implements IWidgetState {

    public WidgetStateUCFinish() {}

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String command) {
        // Send a broadcast of the state change
        widget.sendEvent("StateChange", command);

        // Stop recording video (if recording)
        widget.stopRecording();

        // Finish the extraction thread
        widget.threadExtractingMustFinish = true;

        // Restore the brightness and the screen
        widget.setBrightness(-1.0f);
        ((Activity) widget.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Order extraction results by score and get the best for interface
        widget.sortExtractionResultsByFacialScore(widget.results);

        // The diagnostic search only runs if no best result was set earlier, so an earlier choice
        // is never replaced.
        if(widget.bestResult == null) {
            widget.findBestExtractionResultByFacialScoreDiagnostic(widget.results);
        }

        // command must be non-null because equals is called on it; any other command keeps the
        // earlier stat_final_status.
        if (command.equals("UCTimeout")) {
            widget.stat_final_status = "Timeout";
        } else if ("UCCancelByUser".equals(command)) {
            widget.stat_final_status = "Canceled";
        }
        // A stabilizing time of -1 means no attempt is open; otherwise the open attempt is counted
        // as a failure and serialized.
        if(widget.stat_attempt_stabilizing_time != -1)
        {
            widget.stat_fail_attemps++;
            // -1 is kept unless both movement stamps exist; e.g. start 300 and end 1100 give 800.
            long movement_time = -1;
            if(widget.stat_attempt_movement_start != -1 && widget.stat_attempt_movement_end != -1)
                movement_time = widget.stat_attempt_movement_end - widget.stat_attempt_movement_start;

            // This attempt is already counted, so a separator is added only when an earlier entry
            // precedes it, e.g. 1 success plus this failure.
            if((widget.stat_success_attemps + widget.stat_fail_attemps) > 1)
                widget.stat_attempt_string += ", ";

            widget.stat_attempt_string += "{ ";
            widget.stat_attempt_string += "\"Stabilizing time\": \"" + widget.stat_attempt_stabilizing_time + "\", ";
            widget.stat_attempt_string += "\"Stabilized status\": \"" + widget.stat_attempt_stabilizing_result + "\", ";
            widget.stat_attempt_string += "\"Movement time\": \""+ movement_time + "\", ";
            widget.stat_attempt_string += "\"Movement status\": \"" + widget.stat_attempt_movement_result + "\" ";
            widget.stat_attempt_string += "} ";
        }

        // Without any attempt text the final string is not rebuilt and keeps its prior value.
        if(!widget.stat_attempt_string.equals("")) {
            widget.stat_final_string = "{ " +
                    "\"Timestamp\": \"" + widget.stat_date + "\", " +
                    "\"Language\": \"" + widget.stat_language + "\", " +
                    "\"Successful attempts\": \"" + widget.stat_success_attemps + "\", " +
                    "\"Failed attempts\": \"" + widget.stat_fail_attemps + "\", " +
                    "\"Attempts\": [ " + widget.stat_attempt_string + "], " +
                    "\"Final result\": \"" + widget.stat_final_status + "\" " +
                    "}";
        }

        // The player is stopped and the surface released before the listener hears of the finish.
        widget.mediaPlayer.stop();
        widget.fphiSurface.release();

        // No listener means the finish goes unreported.
        if (widget.listener != null) {
            widget.listener.onFinish();
        }
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {

    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }


}
