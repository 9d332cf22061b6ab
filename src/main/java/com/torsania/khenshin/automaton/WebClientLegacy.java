/*
 * The web client WebClientFactory picks before KitKat, whose WebView cannot evaluate a script and
 * hand back its value: each script is loaded as a javascript: URL that first injects the helper,
 * the automaton's libraries and parameters when the page lacks them, and then passes the script's
 * value, as JSON, back through this client's bridge (setResult).
 */
package com.torsania.khenshin.automaton;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WebClientLegacy extends WebClient {

    private static final String LOG_TAG = WebClientLegacy.class.getSimpleName();
    private static final String PARAMETERS_SCRIPT = "var KhipuAutomaton = {}; KhipuAutomaton.params = __params__;\n"
            + "KhipuAutomaton.getParam = function(name) { return KhipuAutomaton.params[name]; };\n"
            + "KhipuAutomaton.setParam = function(name, value) { KhipuAutomaton.params[name] = value; __objectName__.setParam(name, '' + value); };\n"
            + "KhipuAutomaton.storeCookie = function(name, protocol, host, value) { __objectName__.storeCookie(name, protocol, host, value); };\n"
            + "KhipuAutomaton.getResultMessage = function() { return __objectName__.getResultMessage(); };\n"
            + "KhipuAutomaton.setResultMessage = function(message) { __objectName__.setResultMessage(message); };\n";

    private final Map<String, JavaScriptResult> pendingResults = new ConcurrentHashMap<>();

    WebClientLegacy(Khenshin khenshin, Context context, WebView wv) {
        super(khenshin, context, wv);
    }

    private String injectionScript() throws IOException {
        Map<String, String> params = WebClientUtil.parametersToMap(automaton.task.parameters);
        params.putAll(WebClientUtil.parametersToMap(khenshin.getRuntimeParameters()));
        StringBuilder script = new StringBuilder(WebClientUtil.buildScript(
                Util.convertStreamToString(getResources().openRawResource(R.raw.khenshin_helper)), javascriptInterfaceName));
        for (JavascriptLibrary library : automaton.javascriptLibraries) {
            script.append('\n').append(library.code);
        }
        script.append('\n').append(WebClientUtil.buildScript(PARAMETERS_SCRIPT, javascriptInterfaceName, params));
        script.append(String.format("%s.setDomReady(true);", javascriptInterfaceName));
        return script.toString();
    }

    @Override
    public void evaluateKhenshinJavascript(final String code, final boolean force, final JavaScriptResult javaScriptResult, final boolean allowStoppedAutomaton) {
        if (!khenshin.isRunningAutomaton() && !allowStoppedAutomaton) {
            LogWrapper.i(LOG_TAG, "Automaton not running");
            return;
        }
        if (khenshin.hardTimedout && !(isSettedUp() && domReady)) {
            javaScriptResult.storeResult("undefined");
            javaScriptResult.onResult();
            return;
        }
        if (!isSettedUp()) {
            getUiHandler().postDelayed(() -> evaluateKhenshinJavascript(code, force, javaScriptResult, allowStoppedAutomaton), 300);
            return;
        }
        try {
            String id = UUID.randomUUID().toString();
            pendingResults.put(id, javaScriptResult);
            String script = "if (typeof KhenshinHelper === 'undefined') {" + injectionScript() + "}\n"
                    + String.format("%s.setResult('%s', JSON.stringify((function() {try {\n%s\n} catch (e) {return 'undefined';}})()));",
                    javascriptInterfaceName, id, code);
            getUiHandler().post(() -> webView.loadUrl(WebClientUtil.jsTag(script)));
        } catch (IOException e) {
            LogWrapper.e(LOG_TAG, "Could not read the helper script", e);
        }
    }

    /** The value of a script evaluated by evaluateKhenshinJavascript, as JSON. */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setResult(String id, String value) {
        final JavaScriptResult result = pendingResults.remove(id);
        if (result != null) {
            getUiHandler().post(() -> {
                result.storeResult(value == null ? "undefined" : value);
                result.onResult();
            });
        }
    }
}
