package com.zaldedor.fphiselphidwidgetcore;

/**
 * Receives the widget's events: when, what, and its parameters as text.
 */
public interface IFPhiWidgetSelphIDEventListener {
    void onEvent(long eventTime, String eventType, String parameters);
}
