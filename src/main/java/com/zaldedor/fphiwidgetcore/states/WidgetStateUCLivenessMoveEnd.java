/*
 * Closes one liveness movement attempt by recording its statistics and appending them as a
 * JSON-like object to stat_attempt_string. It then resets the per-attempt statistics to -1,
 * reports the result as an event, and tells the graph whether to finish or retry. It reads
 * resultLivenessDiagnostic and the attempt counters as earlier states left them, and does no frame
 * work.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;

public class WidgetStateUCLivenessMoveEnd implements IWidgetState {
    @Override
    public void onEnterState(final FPhiWidgetPreview widget, String nextState) {

        // After finished the liveness movement, end time is saved.
        widget.stat_attempt_movement_end = System.currentTimeMillis();
        // Save result, successful attempts and failed attempts.
        widget.stat_attempt_movement_result = widget.resultLivenessDiagnostic.ordinal();
        widget.stat_success_attemps = widget.livenessMoveActualSuccessfulAttempts;
        widget.stat_fail_attemps = widget.livenessMoveActualFailedAttempts;

        // Set default movement time.
        long movement_time = -1;
        // If both start and end time have been initialized,
        if (widget.stat_attempt_movement_start != -1 && widget.stat_attempt_movement_end != -1) {
            // Calculate movement time.
            movement_time = widget.stat_attempt_movement_end - widget.stat_attempt_movement_start;
        }

        // Insert comma before next attempt (only from non-initial attempts).
        if (widget.stat_success_attemps + widget.stat_fail_attemps > 1) {
            // When only one attempt has been counted, the sum is 1 and no separator is written;
            // from the second attempt on, each object is prefixed by ", ".
            widget.stat_attempt_string += ", ";
        }

        // Insert the statistics for the current attempt.
        widget.stat_attempt_string += "{ ";
        widget.stat_attempt_string += ("\"Stabilizing time\": \"" + widget.stat_attempt_stabilizing_time + "\", ");
        widget.stat_attempt_string += ("\"Stabilized status\": \"" + widget.stat_attempt_stabilizing_result + "\", ");
        // movement_time stays -1 while either timestamp is still -1; for example, a start of 1000
        // and an end of 3500 give 2500.
        widget.stat_attempt_string += ("\"Movement time\": \"" + movement_time + "\", ");
        // The movement status is the diagnostic's enum ordinal, not its name.
        widget.stat_attempt_string += ("\"Movement status\": \"" + widget.stat_attempt_movement_result+ "\" ");
        widget.stat_attempt_string += "} ";

        // Set statistics to their default value.
        widget.stat_attempt_stabilizing_time = -1;
        // Resetting to -1 makes the next attempt report -1 for any value that no earlier state
        // sets again.
        widget.stat_attempt_stabilizing_result = -1;
        widget.stat_attempt_movement_start = -1;
        widget.stat_attempt_movement_end = -1;
        widget.stat_attempt_movement_result = -1;

        if (widget.resultLivenessDiagnostic == LivenessDiagnostic.LivenessDetected ){

            widget.stat_final_status = "Successful";
            widget.sendEvent("LivenessMoveSuccess", widget.resultLivenessDiagnostic.toString());

            // This is exact equality: with livenessMoveSuccessfulAttempts at 2, the first success
            // sends LivenessMoveRetry//1,0 and the second sends LivenessMoveFinished//Success.
            if (widget.livenessMoveActualSuccessfulAttempts == widget.livenessMoveSuccessfulAttempts){
                widget.graph.sendMessage("LivenessMoveFinished//Success");
            }else{
                widget.graph.sendMessage("LivenessMoveRetry//" + widget.livenessMoveActualSuccessfulAttempts + "," + widget.livenessMoveActualFailedAttempts);
            }

        } else {

            widget.stat_final_status = "Unsuccessful";
            widget.sendEvent("LivenessMoveFail", widget.resultLivenessDiagnostic.toString());

            // Failures follow the same rule; the retry message carries both counters, successes
            // first.
            if (widget.livenessMoveActualFailedAttempts == widget.livenessMoveFailedAttempts){
                widget.graph.sendMessage("LivenessMoveFinished//Failed");
            }else{
                widget.graph.sendMessage("LivenessMoveRetry//" + widget.livenessMoveActualSuccessfulAttempts + "," + widget.livenessMoveActualFailedAttempts);
            }
        }
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }
}
