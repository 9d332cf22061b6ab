/*
 * Test side only: plays the bank page of the app's WebView. It finishes each page the app loads
 * (through the WebView's client), answers the scripts the app evaluates - the helper check, the
 * frame check, the page's HTML and alert, and the test rounds, where the tests named next in
 * the given order pass - and, after an action's script, finishes the page it led to.
 */
package com.torsania.khenshin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.torsania.khenshin.automaton.WebClient;

import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PagePlayer {

    private static final Pattern BRIDGE = Pattern.compile("(web_client_\\w+)\\.setDomReady\\(true\\)");
    private static final Pattern VALUE = Pattern.compile("res\\['([^']+)'\\] = \\(function\\(\\)\\{\\s*return ([^;]*);\\s*\\}\\)\\(\\);");
    private static final Pattern WHOLE = Pattern.compile("^\\(function\\(\\) \\{try \\{\\s*return ([\\[{'\"0-9][^;]*);\\s*\\} catch");
    private static final Pattern TEST = Pattern.compile("res\\['([^']+)'\\] = \\(function\\(\\)\\{ try \\{");

    /** Each entry: the test UUIDs that pass in one round ("a+b" for two at once). */
    private final LinkedList<String> passing;
    private final List<String> log = new ArrayList<>();
    private String finishedUrl;
    private boolean helperInjected;
    private int navigation;
    private String lastLine;

    public PagePlayer(String passingTests) {
        passing = new LinkedList<>();
        if (passingTests != null && !passingTests.isEmpty()) {
            passing.addAll(Arrays.asList(passingTests.split(",")));
        }
    }

    /** What the page saw since the last call: loads and scripts with their answers. */
    public List<String> drainLog() {
        List<String> out = new ArrayList<>(log);
        log.clear();
        return out;
    }

    /** Plays one step; true when it did something. */
    @SuppressWarnings("unchecked")
    public boolean play(Khenshin khenshin) {
        WebView webView = khenshin.currentWebview;
        if (webView == null) {
            return false;
        }
        PageShadowWebView page = Shadow.extract(webView);
        WebClient client = khenshin.currentTask.automaton.webClient;
        String url = page.getLastLoadedUrl();
        if (url != null && !url.equals(finishedUrl) && page.getWebViewClient() != null) {
            finishPage(webView, page, client, url);
            return true;
        }
        Object[] next = page.scripts.poll();
        if (next == null) {
            return false;
        }
        String script = (String) next[0];
        ValueCallback<String> callback = (ValueCallback<String>) next[1];
        String answer = answer(script);
        if (script.contains("var KhenshinHelper")) {
            helperInjected = true;
            log.add("page: helper and libraries injected");
            // the injected script tells the app through its bridge that the page's DOM is ready
            Matcher bridge = BRIDGE.matcher(script);
            if (bridge.find()) {
                ((WebClient) page.getJavascriptInterface(bridge.group(1))).setDomReady(true);
            }
        } else if (!script.contains("typeof KhenshinHelper")) {
            String line = "page: ran " + oneLine(script) + " -> " + answer;
            if (!line.equals(lastLine)) {
                log.add(line);
            }
            lastLine = line;
        }
        if (callback != null) {
            callback.onReceiveValue(answer);
        }
        if (answer.equals("{}") && isAction(script) && !script.contains("var KhenshinHelper")) {
            // the script changed the page: a new page finishes loading
            finishedUrl = null;
            webView.loadUrl(url.replaceAll("#.*", "") + "#" + (++navigation));
        }
        return true;
    }

    private void finishPage(WebView webView, PageShadowWebView page, WebClient client, String url) {
        if (client != null && !client.isSettedUp()) {
            page.getWebViewClient().onPageFinished(webView, WebClient.ABOUT_BLANK);
        }
        finishedUrl = url;
        helperInjected = false;
        log.add("page: loaded " + url);
        page.getWebViewClient().onPageFinished(webView, url);
    }

    private String answer(String script) {
        if (script.contains("typeof KhenshinHelper === 'undefined'")) {
            return helperInjected ? "false" : "true";
        }
        if (script.contains("return top === self;")) {
            return "true";
        }
        if (script.contains("KhenshinHelper.getHtml()")) {
            return "{\"main-frame\":{\"url\":\"" + finishedUrl + "\",\"source\":\"<html></html>\"}}";
        }
        if (script.contains("KhenshinHelper.getAlertMessage()")) {
            return "\"\"";
        }
        Matcher tests = TEST.matcher(script);
        List<String> uuids = new ArrayList<>();
        while (tests.find()) {
            uuids.add(tests.group(1));
        }
        if (!uuids.isEmpty()) {
            List<String> pass = new ArrayList<>();
            if (!passing.isEmpty() && uuids.containsAll(Arrays.asList(passing.peek().split("\\+")))) {
                pass.addAll(Arrays.asList(passing.poll().split("\\+")));
            }
            StringBuilder json = new StringBuilder("{");
            for (String uuid : uuids) {
                json.append(json.length() > 1 ? "," : "").append('"').append(uuid).append("\":").append(pass.contains(uuid));
            }
            return json.append('}').toString();
        }
        Matcher values = VALUE.matcher(script);
        StringBuilder json = new StringBuilder();
        while (values.find()) {
            json.append(json.length() > 0 ? "," : "").append('"').append(values.group(1)).append("\":").append(literal(values.group(2)));
        }
        if (json.length() > 0) {
            return "{" + json + "}";
        }
        Matcher whole = WHOLE.matcher(script);
        if (whole.find()) {
            return literal(whole.group(1));
        }
        return "{}";
    }

    /** A value the page's code returns as a literal (the page plays no other code). */
    private static String literal(String value) {
        value = value.trim();
        return value.startsWith("'") ? "\"" + value.substring(1, value.length() - 1) + "\"" : value;
    }

    /** A script of an action (not one of the app's own queries) that may change the page. */
    private static boolean isAction(String script) {
        return script.contains("submit()") || script.contains("click(") || script.contains(".confirm(");
    }

    private static String oneLine(String script) {
        String line = script.replaceAll("\\s+", " ").trim();
        return line.length() > 160 ? line.substring(0, 160) + "…" : line;
    }
}
