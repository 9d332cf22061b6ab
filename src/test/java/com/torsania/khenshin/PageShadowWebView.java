/*
 * Test side only: Robolectric's WebView neither loads pages nor runs scripts, so this shadow keeps
 * every script the app evaluates, with its callback, for PagePlayer to answer as a page would, and
 * counts the pages the app loads.
 */
package com.torsania.khenshin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayDeque;
import java.util.Deque;

@Implements(WebView.class)
public class PageShadowWebView extends ShadowWebView {

    final Deque<Object[]> scripts = new ArrayDeque<>();
    /** Pages the app loaded, a page loaded again included. */
    int loads;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loads++;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(new Object[]{script, callback});
    }
}
