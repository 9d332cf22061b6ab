/*
 * Terminal state for a user cancel or timeout; all of its work happens on entry, and frames and
 * drawing are ignored afterwards. It announces the state change and stops recording. It flags the
 * extraction worker to exit and restores brightness and screen sleep. It picks the best extraction
 * result and closes the attempt statistics into a JSON-like summary. Last, it stops media
 * playback, releases the surface and calls the listener.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.WindowManager;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCCancelByUser implements IWidgetState {

    public WidgetStateUCCancelByUser() {}

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String command) {
        // Send a broadcast of the state change
        widget.sendEvent("StateChange", command);

        // Recording stops before the worker is flagged; the flag below is only read by the
        // worker's loop, so entry does not wait for that thread to exit.
        widget.stopRecording();

        // Finish the extraction thread
        widget.threadExtractingMustFinish = true;

        // Restore the brightness and the screen
        widget.setBrightness(-1.0f);
        ((Activity) widget.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Order extraction results by score and get the best for interface
        widget.sortExtractionResultsByFacialScore(widget.results);

        // A best result chosen earlier is kept; the diagnostic search only runs when none exists
        // yet.
        if(widget.bestResult == null) {
            widget.findBestExtractionResultByFacialScoreDiagnostic(widget.results);
        }

        // equals is called on command, so it must be non-null here; any command other than these
        // two leaves stat_final_status unchanged.
        if (command.equals("UCTimeout")) {
            widget.stat_final_status = "Timeout";
        } else if ("UCCancelByUser".equals(command)) {
            widget.stat_final_status = "Canceled";
        }

        // A stabilizing time other than -1 means an attempt was under way, so it is counted as
        // failed and appended; -1 adds nothing.
        if(widget.stat_attempt_stabilizing_time != -1)
        {
            widget.stat_fail_attemps++;
            // Movement time stays -1 unless both stamps were recorded; e.g. start 1000 and end
            // 2500 give 1500.
            long movement_time = -1;
            if(widget.stat_attempt_movement_start != -1 && widget.stat_attempt_movement_end != -1)
                movement_time = widget.stat_attempt_movement_end - widget.stat_attempt_movement_start;

            // The count already includes this attempt, so a total above 1 means an earlier entry
            // exists: 0 successes and 1 failure add no comma, 1 and 1 add one.
            if((widget.stat_success_attemps + widget.stat_fail_attemps) > 1)
                widget.stat_attempt_string += ", ";

            widget.stat_attempt_string += "{ ";
            widget.stat_attempt_string += "\"Stabilizing time\": \"" + widget.stat_attempt_stabilizing_time + "\", ";
            widget.stat_attempt_string += "\"Stabilized status\": \"" + widget.stat_attempt_stabilizing_result + "\", ";
            widget.stat_attempt_string += "\"Movement time\": \""+ movement_time + "\", ";
            widget.stat_attempt_string += "\"Movement status\": \"" + widget.stat_attempt_movement_result + "\" ";
            widget.stat_attempt_string += "} ";
        }

        // The summary is built only when some attempt was recorded; otherwise stat_final_string
        // keeps its previous value.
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

        // Stop media player
        widget.mediaPlayer.stop();

        widget.fphiSurface.release();

        // The listener is optional and is called last, after playback and the surface are
        // released.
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
