/*
 * Forwards each widget event to RNSelphidLogModel.getLogModel(), converting the long event time to
 * a decimal string.
 */
package com.reactlibrary.selphid;

import com.zaldedor.fphiselphidwidgetcore.IFPhiWidgetSelphIDEventListener;

public class RNSelphidEventListener implements IFPhiWidgetSelphIDEventListener {


    @Override
    public void onEvent(long eventTime, String eventType, String parameters) {
        RNSelphidLogModel.getLogModel().setCurrentLogJSON(eventTime + "", eventType, parameters);
    }
}
