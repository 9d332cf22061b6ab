/*
 * The part of the engine that callbacks, cells and the keyboard use without knowing Khenshin.
 */
package com.torsania.khenshin;

public interface KhenshinInterface {

    void hideProgressDialog();

    void toast(String message);

    void postDelayed(Runnable runnable, long delayMillis);

    void postDelayedUIThread(Runnable runnable, long delayMillis);

    int getFontResourceId();

    void openModalDocumentViewer(String url);

    Task getCurrentTask();
}
