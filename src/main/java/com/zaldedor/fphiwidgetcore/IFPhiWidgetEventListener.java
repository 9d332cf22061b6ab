package com.zaldedor.fphiwidgetcore;

/**
 * Receives the widget's events: when each happened, its type and its parameters.
 */
public interface IFPhiWidgetEventListener {
    void onEvent(long eventTime, String eventType, String parameters);
}
