/*
 * Tests the SelphID Drawer on the resource bundle loaded by WidgetResourceManager in English. It
 * checks which view each state shows for each document side, that a timed view hands the widget a
 * Timer message once after its time has passed, and which way a button's gradient runs. The
 * Gradients shadow replaces LinearGradient's constructor, so the ends of the last gradient made
 * can be read.
 */
package com.zaldedor.selphid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import com.zaldedor.fphiselphidwidgetcore.FPhiSurface;
import com.zaldedor.fphiselphidwidgetcore.WidgetResourceManager;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentSide;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentType;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDScanMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Each row is a state, then the view expected on the front side and on the back side. Only
     * UCNothing and UCWaitingCapture differ by side; an empty name means the state shows no view.
     */
    private static final String[][] VIEWS = {
            {"UCTutorial1", "Tutorial1", "Tutorial1"}, {"UCTutorial3_PP", "Tutorial3_PP", "Tutorial3_PP"},
            {"UCShow", "ShowID", "ShowID"}, {"UCRetryCapture", "ShowID", "ShowID"},
            {"UCNothing", "CaptureIDFront", "CaptureIDBack"}, {"UCWaitingCapture", "CaptureIDFront", "CaptureIDBack"},
            {"UCCaptureFront", "CaptureIDFront", "CaptureIDFront"}, {"UCCaptureMaskBack", "CaptureIDBack", "CaptureIDBack"},
            {"UCCaptureSuccessFront", "CaptureIDFrontSuccess", "CaptureIDFrontSuccess"},
            {"UCCaptureErrorBack", "CaptureIDBackError", "CaptureIDBackError"},
            {"UCCaptureOtherSideTransition", "CaptureOtherSideTransition", "CaptureOtherSideTransition"},
            {"UCTimeout", "", ""}, {"UCCancelByUser", "", ""}, {"UCFinish", "", ""}};

    @Test
    public void eachStateAndSideShowsAViewOfTheBundle() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WidgetResourceManager resources = new WidgetResourceManager(activity, "selphid-widget-resources.zip", "en");
        Drawer drawer = new Drawer(resources, WidgetSelphIDDocumentType.DTIDCard, WidgetSelphIDDocumentSide.DSFront, WidgetSelphIDScanMode.SMGeneric);
        for (String[] view : VIEWS) {
            assertEquals(view[0], view[1], drawer.getViewNameFromState(view[0], WidgetSelphIDDocumentSide.DSFront));
            assertEquals(view[0], view[2], drawer.getViewNameFromState(view[0], WidgetSelphIDDocumentSide.DSBack));
            // Every named view must exist in the bundle with at least one node; the state serves
            // as the assertion message.
            if (!view[1].isEmpty()) {
                assertFalse(view[1], resources.getNodes(view[1]).isEmpty());
            }
        }
        // A state not in the table maps to no view at all.
        assertNull(drawer.getViewNameFromState("UCUnknown", WidgetSelphIDDocumentSide.DSFront));
    }

    @Test
    public void timedViewsTellTheWidgetWhenTheyEnd() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WidgetResourceManager resources = new WidgetResourceManager(activity, "selphid-widget-resources.zip", "en");
        Drawer drawer = new Drawer(resources, WidgetSelphIDDocumentType.DTIDCard, WidgetSelphIDDocumentSide.DSFront, WidgetSelphIDScanMode.SMGeneric);
        // The data map gives the drawer the current and previous state and a player surface;
        // setCanvasSize gets it before any layout or draw.
        HashMap<String, Object> data = new HashMap<>();
        data.put("state", "UCCaptureSuccessFront");
        data.put("state_prev", "UCWaitingCapture");
        data.put("player", new FPhiSurface());
        drawer.setCanvasSize(activity, 320, 470, data);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Every node of the success view is laid out and drawn at 0.5 and at 1.6. Only after the
        // 1.6 pass does the drawer hold a Timer message; at 0.5 it has none.
        for (float time : new float[]{0.5f, 1.6f}) {
            for (String node : resources.getNodes("CaptureIDFrontSuccess")) {
                String type = resources.getElementType("CaptureIDFrontSuccess", node);
                RectF rect = drawer.getLayout(activity, "CaptureIDFrontSuccess", node, type, time, time, null, data);
                // Nodes whose layout is null are not drawn at that time.
                if (rect != null) {
                    drawer.draw(activity, canvas, rect, "CaptureIDFrontSuccess", node, type, 0f, time, null, data);
                }
            }
            assertEquals(time > 1.5f ? "Timer" : null, drawer.getDrawerMessage());
        }
        // handed out once
        assertNull(drawer.getDrawerMessage());
    }

    @Test
    @Config(shadows = DrawerTest.Gradients.class)
    public void aButtonsGradientRunsTheWayItsTypeSays() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // The button rectangle runs from (10, 400) to (310, 450). A vertical gradient is expected
        // from (10, 400) to (10, 450), and a horizontal one from (10, 400) to (310, 400).
        RectF rect = new RectF(10, 400, 310, 450);
        for (String type : new String[]{"VERTICAL_GRADIENT", "HORIZONTAL_GRADIENT"}) {
            // The overridden manager answers the "type" attribute of any node with the gradient
            // type under test, and passes every other lookup to the bundle.
            WidgetResourceManager resources = new WidgetResourceManager(activity, "selphid-widget-resources.zip", "en") {
                @Override
                public String getString(String view, String node, String attr) {
                    return attr.equals("type") ? type : super.getString(view, node, attr);
                }
            };
            Drawer drawer = new Drawer(resources, WidgetSelphIDDocumentType.DTIDCard, WidgetSelphIDDocumentSide.DSFront, WidgetSelphIDScanMode.SMGeneric);
            HashMap<String, Object> data = new HashMap<>();
            data.put("player", new FPhiSurface());
            drawer.setCanvasSize(activity, 320, 470, data);
            drawer.draw(activity, canvas, rect, "Tutorial1", "buttonNext", "button", 0f, 1f, null, data);
            // from one end of the button to the other: top to bottom, or left to right
            assertArrayEquals(type, type.startsWith("V") ? new float[]{10, 400, 10, 450} : new float[]{10, 400, 310, 400}, Gradients.last, 0f);
        }
    }

    /** Keeps the ends of the last linear gradient made. */
    @Implements(LinearGradient.class)
    public static class Gradients {
        /**
         * Overwritten on every LinearGradient made with this constructor, so after a draw it holds
         * the ends of the last one.
         */
        static float[] last;

        @Implementation
        protected void __constructor__(float x0, float y0, float x1, float y1, int color0, int color1, Shader.TileMode tile) {
            last = new float[]{x0, y0, x1, y1};
        }
    }
}
