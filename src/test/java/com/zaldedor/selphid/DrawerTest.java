package com.zaldedor.selphid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.zaldedor.fphiselphidwidgetcore.FPhiSurface;
import com.zaldedor.fphiselphidwidgetcore.WidgetResourceManager;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentSide;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentType;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDScanMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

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
            if (!view[1].isEmpty()) {
                assertFalse(view[1], resources.getNodes(view[1]).isEmpty());
            }
        }
        assertNull(drawer.getViewNameFromState("UCUnknown", WidgetSelphIDDocumentSide.DSFront));
    }

    @Test
    public void timedViewsTellTheWidgetWhenTheyEnd() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WidgetResourceManager resources = new WidgetResourceManager(activity, "selphid-widget-resources.zip", "en");
        Drawer drawer = new Drawer(resources, WidgetSelphIDDocumentType.DTIDCard, WidgetSelphIDDocumentSide.DSFront, WidgetSelphIDScanMode.SMGeneric);
        HashMap<String, Object> data = new HashMap<>();
        data.put("state", "UCCaptureSuccessFront");
        data.put("state_prev", "UCWaitingCapture");
        data.put("player", new FPhiSurface());
        drawer.setCanvasSize(activity, 320, 470, data);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (float time : new float[]{0.5f, 1.6f}) {
            for (String node : resources.getNodes("CaptureIDFrontSuccess")) {
                String type = resources.getElementType("CaptureIDFrontSuccess", node);
                RectF rect = drawer.getLayout(activity, "CaptureIDFrontSuccess", node, type, time, time, null, data);
                if (rect != null) {
                    drawer.draw(activity, canvas, rect, "CaptureIDFrontSuccess", node, type, 0f, time, null, data);
                }
            }
            assertEquals(time > 1.5f ? "Timer" : null, drawer.getDrawerMessage());
        }
        // handed out once
        assertNull(drawer.getDrawerMessage());
    }
}
