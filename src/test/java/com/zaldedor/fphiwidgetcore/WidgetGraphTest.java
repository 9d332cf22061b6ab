/*
 * Tests WidgetGraph directly: start puts it in a named state without any frames, sendMessage moves
 * it, and the widget's state field follows each move. It covers messages that carry parameters
 * after "//", Timeout and CancelByUser taken from any state until the finishing path has begun,
 * and messages sent from another thread or during a state's entry being queued until the graph is
 * free.
 */
package com.zaldedor.fphiwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetGraphTest {

    @Test
    public void aParameterisedMessageTakesTheTransitionForItsName() throws Exception {
        FaceWidgetHost host = FaceWidgetHost.start();
        WidgetGraph graph = host.widget.graph;
        graph.start("UCLivenessMoveStabilizing");

        // The same parameterised message counts as having a transition only when the second
        // argument is false; sendMessage below acts like that case and moves on its name,
        // FaceStabilized.
        assertFalse(graph.hasMessageTransition("FaceStabilized//EM1,LM2", true));
        assertTrue(graph.hasMessageTransition("FaceStabilized//EM1,LM2", false));
        // Neither a StabilizationError with parameters nor Timer has a transition out of this
        // state, so the state is unchanged.
        graph.sendMessage("StabilizationError//5,1");
        graph.sendMessage("Timer");
        assertEquals("UCLivenessMoveStabilizing", host.widget.state);
        graph.sendMessage("FaceStabilized//EM1,LM2");
        assertEquals("UCLivenessMoveStabilized", host.widget.state);
    }

    @Test
    public void timeoutAndCancelLeadFromAnyStateUntilTheWidgetFinishes() throws Exception {
        FaceWidgetHost host = FaceWidgetHost.start();
        WidgetGraph graph = host.widget.graph;
        graph.start("UCQRCameraChanged");
        graph.sendMessage("CancelByUser");
        // Once on the cancel path, a later Timeout is ignored; on the finish path below, a later
        // CancelByUser is ignored, so whichever arrives first wins.
        assertEquals("UCCancelByUserPrev", host.widget.state);
        graph.sendMessage("Timeout");
        assertEquals("UCCancelByUserPrev", host.widget.state);

        graph.start("UCShowResults");
        graph.sendMessage("Timeout");
        assertEquals("UCFinishPrev", host.widget.state);
        graph.sendMessage("CancelByUser");
        assertEquals("UCFinishPrev", host.widget.state);
    }

    @Test
    public void messagesSentWhileAStateIsEnteredOrFromWorkersWaitTheirTurn() throws Exception {
        FaceWidgetHost host = FaceWidgetHost.start("mode", "Register");
        WidgetGraph graph = host.widget.graph;
        Thread worker;
        // Holding the graph's monitor makes the worker's Tap wait: after a bounded 100 ms join the
        // state is still UCTutorialRegister1, and Tap only lands once the block is left.
        synchronized (graph) {
            // the selector sends TutorialRegister while it is entered, taken once it is in
            graph.start("UCTutorialSelector");
            assertEquals("UCTutorialRegister1", host.widget.state);
            worker = new Thread(() -> graph.sendMessage("Tap"));
            worker.start();
            worker.join(100);
            assertEquals("UCTutorialRegister1", host.widget.state);
        }
        worker.join();
        assertEquals("UCTutorialRegister2", host.widget.state);
    }
}
