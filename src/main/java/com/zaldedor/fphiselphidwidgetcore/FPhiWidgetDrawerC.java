package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.HashMap;

/**
 * The drawing contract of the capture widget.
 */
public final class FPhiWidgetDrawerC {

    private FPhiWidgetDrawerC() {
    }

    /**
     * Draws the nodes of the widget's views from its resources and lays them out. view and node
     * name an element of the resource bundle; times are in seconds since the view started; data
     * carries the widget's state ("state", "state_prev", "player", "progress", ...).
     */
    public abstract static class FPhiWidgetDrawerAbstract {

        protected WidgetResourceManager rm;
        protected WidgetSelphIDDocumentType documentType;
        protected WidgetSelphIDDocumentSide documentSide;
        protected WidgetSelphIDScanMode scanMode;

        protected FPhiWidgetDrawerAbstract(WidgetResourceManager rm, WidgetSelphIDDocumentType documentType,
                                           WidgetSelphIDDocumentSide documentSide, WidgetSelphIDScanMode scanMode) {
            this.rm = rm;
            this.documentType = documentType;
            this.documentSide = documentSide;
            this.scanMode = scanMode;
        }

        public abstract void draw(Context ctx, Canvas canvas, RectF rectDst, String view, String node, String type,
                                  float initTime, float currTime, String specialView, HashMap<String, Object> data);

        public abstract String getContentDescriptor(boolean skipTransitions, String view, String node, String viewType,
                                                    float currTime, float viewTime, String specialView, HashMap<String, Object> data);

        /**
         * A message for the widget, handed out once: "Timer" when a timed view has ended.
         */
        public abstract String getDrawerMessage();

        public abstract RectF getLayout(Context ctx, String view, String node, String nodeType, float currTime,
                                        float viewTime, String specialView, HashMap<String, Object> data);

        public abstract String getViewNameFromState(String viewState, WidgetSelphIDDocumentSide documentSide);

        public abstract void setCanvasSize(Context ctx, float width, float height, HashMap<String, Object> data);
    }
}
