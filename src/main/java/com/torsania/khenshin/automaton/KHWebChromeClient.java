/*
 * Connects the app to a WebView's browser-side events. Page console messages are echoed both to
 * the Android log, at a level chosen from the console level, and to the WebClient's console
 * buffer. Alerts are recorded on the WebClient and dismissed at once, while confirms appear as
 * native dialogs on the app's current activity. Page load progress is forwarded to the app. Each
 * boolean handler returns true, which tells the WebView the event was handled so that it shows
 * nothing of its own.
 */
package com.torsania.khenshin.automaton;

import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;

import java.lang.reflect.Method;

public class KHWebChromeClient extends WebChromeClient {
    private static final String logTag = KHWebChromeClient.class.getSimpleName();
    private Khenshin app;
    private WebClient webClient;

    public KHWebChromeClient(Khenshin khenshin, WebClient webclient) {
        this.app = khenshin;
        this.webClient = webclient;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        try {
            Method method;
            // Reflection picks the LogWrapper method by name: ERROR maps to e, WARNING to w, DEBUG
            // to i, and every other level, such as LOG or TIP, to d. The invoke calls pass null as
            // the target because the methods are called statically.
            switch (consoleMessage.messageLevel()) {
                case ERROR:
                    method = LogWrapper.class.getMethod("e", String.class, String.class);
                    break;
                case WARNING:
                    method = LogWrapper.class.getMethod("w", String.class, String.class);
                    break;
                case DEBUG:
                    method = LogWrapper.class.getMethod("i", String.class, String.class);
                    break;
                default:
                    method = LogWrapper.class.getMethod("d", String.class, String.class);
            }
            method.invoke(null, logTag,
                    "********************************************************************************");
            method.invoke(null, logTag,
                    String.format("* WEBPAGE CONSOLE: %s ( line %d ) %s", consoleMessage.sourceId(),
                            consoleMessage.lineNumber(), consoleMessage.messageLevel().toString()));
            method.invoke(null, logTag, "* " + consoleMessage.message());
            method.invoke(null, logTag,
                    "********************************************************************************");
        } catch (Exception e) {
            LogWrapper.w(logTag, "Error invoking Android console");
        }
        webClient.appendConsole(
                "********************************************************************************\n");
        webClient.appendConsole(
                String.format("* WEBPAGE CONSOLE: %s ( line %d ) %s\n", consoleMessage.sourceId(),
                        consoleMessage.lineNumber(), consoleMessage.messageLevel().toString()));
        webClient.appendConsole(String.format("* %s \n", consoleMessage.message()));
        webClient.appendConsole(
                "********************************************************************************\n");
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        webClient.setLastAlert(message);

        // Confirming immediately lets the page's script continue without a visible dialog; the
        // text survives only through setLastAlert.
        result.confirm();

        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        LogWrapper.d(logTag, "PROGRESS " + newProgress);
        // newProgress runs from 0 to 100 as the page loads.
        app.updateProgress(newProgress);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

        new AlertDialog.Builder(app.getCurrentActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create()
                .show();
        return true;
    }
}
