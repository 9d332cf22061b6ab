/*
 * Receives recognition outcomes, keyed by the model id that was requested.
 */
package com.zaldedor.fphiselphidwidgetcore;

interface RecognitionCallback {
    void onResult(final String id, final PageScan result);
    void onException(final String id, final Exception e);
}
