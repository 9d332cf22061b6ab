package com.zaldedor.fphiwidgetcore;

import com.zaldedor.fphiwidgetcore.states.*;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * The graph of the widget's states. A state sends a message, plain ("Timer") or with parameters
 * after "//" ("FaceStabilized//EM1,LM2"); the graph moves the widget to the state the current
 * one's transition for that message names: one for the exact message first, then one for its
 * name. Timeout and CancelByUser lead from any state that has not begun to finish, and Error
 * ends the widget with an error of type Unknown.
 * Messages may come from any thread. One sent while a state is being entered waits until that
 * ends, and a message is dropped when the state it was sent in has been left by then.
 */
public class WidgetGraph {

    /** Transitions: from, message, to. */
    private static final String[] TRANSITIONS = {
            "UCNothing", "Start", "UCTutorialSelector",
            "UCNothing", "StartQR", "UCQR",
            "UCQR", "QRDetectedTransitionFinished", "UCQRChangeCamera",
            "UCQRChangeCamera", "QRCameraChanged", "UCQRCameraChanged",
            "UCQRCameraChanged", "QRAdquisitionFinished", "UCTutorialSelector",
            "UCTutorialSelector", "TutorialRegister", "UCTutorialRegister1",
            "UCTutorialSelector", "TutorialNone", "UCWaitingFaceStart",
            "UCTutorialSelector", "TutorialBlink", "UCTutorialBlink1",
            "UCTutorialSelector", "TutorialMove", "UCTutorialMove1",
            "UCTutorialRegister1", "Tap", "UCTutorialRegister2",
            "UCTutorialRegister2", "Tap", "UCWaitingFaceStart",
            "UCTutorialRegister2", "Timer", "UCWaitingFaceStart",
            "UCTutorialBlink1", "Tap", "UCTutorialBlink2",
            "UCTutorialBlink2", "Tap", "UCTutorialBlink3",
            "UCTutorialBlink3", "Tap", "UCWaitingFaceStart",
            "UCTutorialMove1", "Tap", "UCTutorialMove2",
            "UCTutorialMove2", "Tap", "UCTutorialMove3",
            "UCTutorialMove3", "Tap", "UCWaitingFaceStart",
            "UCWaitingFaceStart", "Tap", "UCWaitingFacePrev",
            "UCWaitingFacePrev", "Timer", "UCExtracting",
            "UCExtracting", "RegistrationFinished", "UCWizardCompleted",
            "UCExtracting", "AuthenticationFinished", "UCShowResults",
            "UCExtracting", "SetLivenessBlink", "UCLivenessDetectionStep1",
            "UCExtracting", "SetLivenessMove", "UCLivenessMoveStabilizing",
            "UCExtracting", "SetStabilizationMode", "UCLivenessMoveStabilizing",
            "UCLivenessDetectionStep1", "Timer", "UCWaitingEyeDetection",
            "UCWaitingEyeDetection", "Timer", "UCLivenessDetectionStep2",
            "UCWaitingEyeDetection", "ResetLivenessBlink", "UCLivenessDetectionStep1",
            "UCLivenessDetectionStep2", "LivenessTimerFull", "UCLivenessDetectionStep3",
            "UCLivenessDetectionStep3", "EyeDetectionNeeded", "UCWaitingEyeDetection",
            "UCLivenessDetectionStep3", "AuthenticationFinished", "UCShowResults",
            "UCLivenessMoveStabilizing", "FaceStabilized", "UCLivenessMoveStabilized",
            "UCLivenessMoveStabilized", "AnimationFinished", "UCLivenessMoveDetecting",
            "UCLivenessMoveDetecting", "LivenessTimerFull", "UCLivenessMoveProcessing",
            "UCLivenessMoveProcessing", "LivenessMoveSuccessfulAttempt", "UCLivenessMoveEnd",
            "UCLivenessMoveProcessing", "LivenessMoveUnhandledError", "UCLivenessMoveEnd",
            "UCLivenessMoveProcessing", "LivenessMoveFinished", "UCShowResults",
            "UCLivenessMoveEnd", "LivenessMoveRetry", "UCLivenessMoveStabilizing",
            "UCLivenessMoveEnd", "LivenessMoveFinished", "UCShowResults",
            "UCWizardCompleted", "VideoFinished", "UCFinishPrev",
            "UCShowResults", "Tap", "UCFinishPrev",
            "UCShowResults", "Timeout", "UCFinishPrev",
            "UCFinishPrev", "Timer", "UCFinish",
            "UCCancelByUserPrev", "Timer", "UCCancelByUser",
            "*", "Timeout", "UCTimeout",
            "*", "CancelByUser", "UCCancelByUserPrev",
    };

    /** States that no longer take Timeout or CancelByUser. */
    private static final String FINISHING = " UCFinishPrev UCFinish UCCancelByUserPrev UCCancelByUser UCTimeout ";

    private final FPhiWidgetPreview widget;
    private final Map<String, IWidgetState> states = new HashMap<>();
    private final Map<String, String> transitions = new HashMap<>();
    private final ArrayDeque<String[]> queue = new ArrayDeque<>();
    private boolean dispatching;
    private IWidgetState current;

    public WidgetGraph(FPhiWidgetPreview widget) {
        this.widget = widget;
        IWidgetState[] all = {new WidgetStateUCNothing(), new WidgetStateUCQR(), new WidgetStateUCQRChangeCamera(),
                new WidgetStateUCQRCameraChanged(), new WidgetStateUCTutorialSelector(),
                new WidgetStateUCTutorialRegister1(), new WidgetStateUCTutorialRegister2(),
                new WidgetStateUCTutorialBlink1(), new WidgetStateUCTutorialBlink2(), new WidgetStateUCTutorialBlink3(),
                new WidgetStateUCTutorialMove1(), new WidgetStateUCTutorialMove2(), new WidgetStateUCTutorialMove3(),
                new WidgetStateUCWaitingFaceStart(), new WidgetStateUCWaitingFacePrev(), new WidgetStateUCExtracting(),
                new WidgetStateUCLivenessDetectionStep1(), new WidgetStateUCWaitingEyeDetection(),
                new WidgetStateUCLivenessDetectionStep2(), new WidgetStateUCLivenessDetectionStep3(),
                new WidgetStateUCLivenessMoveStabilizing(), new WidgetStateUCLivenessMoveStabilized(),
                new WidgetStateUCLivenessMoveDetecting(), new WidgetStateUCLivenessMoveProcessing(),
                new WidgetStateUCLivenessMoveEnd(), new WidgetStateUCWizardCompleted(), new WidgetStateUCShowResults(),
                new WidgetStateUCFinishPrev(), new WidgetStateUCFinish(), new WidgetStateUCCancelByUserPrev(),
                new WidgetStateUCCancelByUser(), new WidgetStateUCTimeout()};
        for (IWidgetState state : all) {
            // A state's name is its class's name without the prefix, as the states compare it.
            states.put(state.getClass().getSimpleName().substring("WidgetState".length()), state);
        }
        for (int i = 0; i < TRANSITIONS.length; i += 3) {
            transitions.put(TRANSITIONS[i] + " " + TRANSITIONS[i + 1], TRANSITIONS[i + 2]);
        }
    }

    /**
     * Enter the first state.
     * @param state The state's name.
     */
    public synchronized void start(String state) {
        dispatch(state);
    }

    /**
     * Get the current state.
     * @return The state the widget is in.
     */
    public synchronized IWidgetState getCurrentState() {
        return current;
    }

    /**
     * Send a message to the current state's transitions.
     * @param message The message, with its parameters after "//" if it has any.
     */
    public synchronized void sendMessage(String message) {
        queue.add(new String[]{widget.state, message});
        if (!dispatching)
            dispatch(null);
    }

    /** Enters a state if one is given, then takes the queued messages in turn. */
    private void dispatch(String state) {
        dispatching = true;
        try {
            if (state != null)
                enter(state);
            while (!queue.isEmpty()) {
                String[] sent = queue.poll();
                String next = sent[0].equals(widget.state) ? find(sent[0], sent[1], false) : null;
                if (next != null)
                    enter(next);
                else if (sent[1].equals("Error") && sent[0].equals(widget.state))
                    widget.throwError(WidgetExceptionType.Unknown, "Error in " + sent[0]);
            }
        } finally {
            dispatching = false;
        }
    }

    /**
     * Tell whether the current state has a transition for a message.
     * @param message The message, with its parameters after "//" if it has any.
     * @param exact true to look only for the message with these parameters, false to take one for
     *              its name as well.
     * @return true when the message would move the widget.
     */
    public synchronized boolean hasMessageTransition(String message, boolean exact) {
        return find(widget.state, message, exact) != null;
    }

    private String find(String from, String message, boolean exact) {
        String next = transitions.get(from + " " + message);
        if (next != null || exact)
            return next;
        int params = message.indexOf("//");
        String name = params < 0 ? message : message.substring(0, params);
        next = transitions.get(from + " " + name);
        if (next == null && !FINISHING.contains(" " + from + " "))
            next = transitions.get("* " + name);
        return next;
    }

    private void enter(String state) {
        widget.state = state;
        widget.stateTime = System.currentTimeMillis();
        widget.stateFrameCounter = 0;
        current = states.get(state);
        current.onEnterState(widget, state);
    }
}
