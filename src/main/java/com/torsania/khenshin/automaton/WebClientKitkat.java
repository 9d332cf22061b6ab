/*
 * Runs automation scripts through WebView.evaluateJavascript. Each evaluation first passes the
 * running, hard-timeout and set-up checks, then asks the page whether KhenshinHelper is defined.
 * If it is not, injectKhenshinJavascript posts the helper, the task libraries, the parameters and
 * the bridge functions, and the code runs 50 ms later. The code runs as a function body inside
 * try/catch, and its result string reaches the JavaScriptResult through storeResult and then
 * onResult. All WebView calls are posted on the shared UI handler, and an evaluation that finds
 * the client not set up, or the DOM not ready, reposts itself after 300 ms.
 */
package com.torsania.khenshin.automaton;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;

import java.util.Map;

public class WebClientKitkat extends WebClient {

    private static final String LOG_TAG = WebClientKitkat.class.getSimpleName();
    
    WebClientKitkat(Khenshin khenshin ,Context context, WebView wv) {
        super(khenshin, context, wv);
    }

    public void injectKhenshinJavascript() {
        LogWrapper.i(LOG_TAG, "Trying to inject Khipu Javascript");
        // Cleared so unforced evaluations wait until the new injection's poll reports the DOM
        // ready again.
        domReady = false;
        getUiHandler().post(()->{
            try {
                LogWrapper.i(LOG_TAG, "Injecting Khipu Javascript");
                StringBuilder scriptToInject = new StringBuilder();
                scriptToInject.append("\n");
                // Helper source read from the raw resource and wrapped by
                // WebClientUtil.buildScript together with the bridge name.
                String khenshinHelperScript = Util.convertStreamToString(getResources().openRawResource(R.raw.khenshin_helper));
                    scriptToInject.append(WebClientUtil.buildScript(khenshinHelperScript, javascriptInterfaceName));
                // First inject task specific libraries
                for (JavascriptLibrary library : khenshin.currentTask.automaton.javascriptLibraries) {
                    scriptToInject.append("\n").append(library.code);
                }
                // Inject task parameters into the KhipuAutomaton object.
                StringBuilder params = new StringBuilder("\nvar KhipuAutomaton = {}; KhipuAutomaton.params = {};\n");
                // Task parameters are written first and runtime parameters after, so a runtime key
                // with the same name wins: task amount=10 and runtime amount=[12] leave
                // params['amount'] as '12'.
                for (Map.Entry<String, String> entry : automaton.task.parameters.entrySet()) {
                    LogWrapper.d(LOG_TAG, String.format("Injecting parameter %s = %s", entry.getKey(), entry.getValue()));
                    params.append(String.format("KhipuAutomaton.params['%s'] = '%s';\n", escapeForJsString(entry.getKey()), escapeForJsString(entry.getValue())));
                }
                for (Map.Entry<String, String[]> entry : khenshin.getRuntimeParameters().entrySet()) {
                    // Empty arrays are skipped and only the first element of each array is
                    // injected.
                    if (entry.getValue().length > 0) {
                        LogWrapper.d(LOG_TAG, String.format("Injecting parameter %s = %s", entry.getKey(), entry.getValue()[0]));
                        params.append(String.format("KhipuAutomaton.params['%s'] = '%s';\n", escapeForJsString(entry.getKey()), escapeForJsString(entry.getValue()[0])));
                    }
                }
                // Keys and values were escaped for single-quoted literals, so quotes or newlines
                // in them stay inside the strings.
                scriptToInject.append(params);
                // 'Number.isInteger' function is introduced in JS 6
                scriptToInject.append("Number.isInteger = Number.isInteger || function(value) {\n" +
                        "    return typeof value === \"number\" && \n" +
                        "           isFinite(value) && \n" +
                        "           Math.floor(value) === value;\n" +
                        "};");
                // Set the new 'set parameter' method
                scriptToInject.append("KhipuAutomaton.getParam = function(paramName) { return KhipuAutomaton.params[paramName]; };\n")
                        .append(String.format("KhipuAutomaton.setParam = function(paramName, paramValue) {if(Number.isInteger(paramValue)){paramValue = paramValue.toFixed()}; KhipuAutomaton.params[paramName] = paramValue; %s.setParam(paramName, paramValue);};\n", javascriptInterfaceName))
                        .append(String.format("KhipuAutomaton.storeCookie = function(cookieName, protocol, hostname, value) {%s.storeCookie(cookieName, protocol, hostname, value);};\n", javascriptInterfaceName))
                        .append(String.format("KhipuAutomaton.getResultMessage = function() {return %s.getResultMessage();};\n", javascriptInterfaceName))
                        .append(String.format("KhipuAutomaton.setResultMessage = function(resultMessage) {%s.setResultMessage(resultMessage);};\n", javascriptInterfaceName));
                // Auxiliar
                scriptToInject.append("\n")
                        .append(String.format("(function() {var DOMLoadTimer = setInterval(function () { if (/loaded|complete|interactive/i.test(document.readyState)) {%s.setDomReady(true);clearInterval(DOMLoadTimer);}},50);} )()\n",javascriptInterfaceName));
                // The script also defines setParam, which turns whole numbers into strings with
                // toFixed (5 is sent as '5'), and a 50 ms poll that calls setDomReady(true) once
                // readyState is loaded, complete or interactive; the null callback means readiness
                // is learned only through that bridge call.
                webView.evaluateJavascript(scriptToInject.toString(),null);
                LogWrapper.i(LOG_TAG, "Injected khipu javascript");
            } catch (Throwable e) {
                // On any failure the injection is skipped; the next evaluation finds
                // KhenshinHelper still undefined and tries again.
                LogWrapper.e(LOG_TAG, "Could't inject Khipu Javascript", e);
            }
        });

    }

    /**
     * Gates in order: nothing runs unless the automaton is running or allowStoppedAutomaton is
     * set. After a hard timeout, or with a stopped automaton, only a set-up client with a ready
     * DOM may run; otherwise the callback gets "undefined" at once. A stopped automaton with
     * allowStoppedAutomaton true and no set-up yet gets "undefined" immediately.
     */
    @Override
    public void evaluateKhenshinJavascript(final String code, final boolean force, final JavaScriptResult javaScriptResult, final boolean allowStoppedAutomaton) {
        LogWrapper.i(LOG_TAG, "Evaluating JS " + code);
        if(khenshin.isRunningAutomaton() || allowStoppedAutomaton){
            if(!khenshin.hardTimedout || (isSettedUp() && domReady)) {
                if(khenshin.isRunningAutomaton() || (isSettedUp() && domReady)) {
                    // force skips only the DOM-ready wait, never the set-up wait, so before the
                    // bootstrap page finishes even forced calls repost.
                    if (isSettedUp() && (domReady || force)) {
                        getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The result arrives as JSON text: a missing helper gives true,
                                // while the 'undefined' from a caught error arrives quoted, reads
                                // as false, and the code runs without injection.
                                webView.evaluateJavascript(wrapInTryCatch("return typeof KhenshinHelper === 'undefined';"), new ValueCallback() {
                                    @Override
                                    public void onReceiveValue(Object o) {
                                        onTypeCheckResult((String) o);
                                    }
                                    public void onTypeCheckResult(String typeCheckResult) {
                                        // inject khipu js and wait for them to take effect
                                        if (Boolean.valueOf(typeCheckResult)) {
                                            injectKhenshinJavascript();
                                            LogWrapper.i(LOG_TAG, "Javascript just injected, retrying in 50ms");
                                            // The injection was posted first on the same handler,
                                            // so it runs before this delayed evaluation.
                                            getUiHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LogWrapper.i(LOG_TAG, "Evaluating after break " + code);
                                                    webView.evaluateJavascript(wrapInTryCatch(code), new ValueCallback() {
                                                        @Override
                                                        public void onReceiveValue(Object o) {
                                                            onEvalResult((String) o);
                                                        }
                                                        public void onEvalResult(String value) {
                                                            LogWrapper.i(LOG_TAG, "Returned " + value);
                                                            // Stores the raw JSON-encoded result, e.g. "abc"
                                                            // with its quotes, or true.
                                                            javaScriptResult.storeResult(value);
                                                            javaScriptResult.onResult();
                                                        }
                                                    });
                                                }
                                            }, 50);
                                        } else {
                                            // The helper is already present, so the code runs on
                                            // the next handler turn with no wait.
                                            getUiHandler().post(new Runnable() {
                                                public void run() {
                                                    LogWrapper.i(LOG_TAG, "Evaluating  " + code);
                                                    webView.evaluateJavascript(wrapInTryCatch(code), new ValueCallback() {
                                                        @Override
                                                        public void onReceiveValue(Object o) {
                                                            onEvalResult((String) o);
                                                        }
                                                        public void onEvalResult(String value) {
                                                            LogWrapper.i(LOG_TAG, "Returned " + value);
                                                            javaScriptResult.storeResult(value);
                                                            javaScriptResult.onResult();
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        LogWrapper.i(LOG_TAG, "WebClientKitkat not set yet, retrying in 300ms");
                        getUiHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Retries with the same arguments, so every gate above is checked
                                // again.
                                evaluateKhenshinJavascript(code, force, javaScriptResult, allowStoppedAutomaton);
                            }
                        }, 300);
                    }
                }else{
                    LogWrapper.i(LOG_TAG, "Automaton stopped and webview not setted up, forcing " + code);
                    // The stopped automaton with a page not ready gets "undefined" at once instead
                    // of waiting.
                    javaScriptResult.storeResult("undefined");
                    javaScriptResult.onResult();
                }
            }else{
                LogWrapper.i(LOG_TAG, "Hardtimeout reached, forcing " + code);
                javaScriptResult.storeResult("undefined");
                javaScriptResult.onResult();
            }
        }else{
            LogWrapper.i(LOG_TAG, "Automaton not running");
        }
    }

    /**
     * Runs code as the body of an immediately invoked function, so it must return its value; a
     * thrown error is logged with console.warn and yields the string 'undefined'.
     */
    private String wrapInTryCatch(String code) {
        return String.format("(function() {try {\n%s\n} catch (e) {console.warn(e); return 'undefined';}})()", code);
    }
    
}
