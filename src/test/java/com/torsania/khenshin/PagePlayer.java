/*
 * Test side only: plays the bank page of the app's WebView. It finishes each page the app loads
 * (through the WebView's client), answers the scripts the app evaluates - the helper check, the
 * frame check, the page's HTML and alert, the test rounds, where the tests named next in the
 * given order pass, and the fields' codes, which get the literals they return - and, after an
 * action's script, finishes the page it led to (a page loaded again included).
 */
package com.torsania.khenshin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
    /** A value the app's script stores in its result object: res['a']['b'] = (function(){ CODE })(); */
    private static final Pattern VALUE = Pattern.compile("res((?:\\['[^']*'\\])+) = \\(function\\(\\)\\{(.*?)\\}\\)\\(\\);", Pattern.DOTALL);
    private static final Pattern KEY = Pattern.compile("\\['([^']*)'\\]");
    private static final Pattern WHOLE = Pattern.compile("^\\(function\\(\\) \\{try \\{\n(.*)\n\\} catch \\(e\\)", Pattern.DOTALL);
    private static final Pattern LITERAL = Pattern.compile("^\\s*return ([\\[{'\"0-9-].*?|true|false|null)\\s*;?\\s*$", Pattern.DOTALL);
    private static final Pattern TEST = Pattern.compile("res\\['([^']+)'\\] = \\(function\\(\\)\\{ try \\{");

    /** Each entry: the test UUIDs that pass in one round ("a+b" for two at once, "-" for none). */
    private final LinkedList<String> passing;
    private final List<String> log = new ArrayList<>();
    private String finishedUrl;
    private int finishedLoads;
    private boolean helperInjected;
    private int navigation;
    private String lastLine;
    /** Test rounds the page answered. */
    public int testRounds;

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
        if (url != null && page.loads != finishedLoads && page.getWebViewClient() != null) {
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
            String line = "page: ran " + oneLine(script, isAction(script) ? 2000 : 160) + " -> " + answer;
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
            webView.loadUrl(url.replaceAll("#.*", "") + "#" + (++navigation));
        }
        return true;
    }

    private void finishPage(WebView webView, PageShadowWebView page, WebClient client, String url) {
        if (client != null && !client.isSettedUp()) {
            page.getWebViewClient().onPageFinished(webView, WebClient.ABOUT_BLANK);
        }
        finishedUrl = url;
        finishedLoads = page.loads;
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
            testRounds++;
            List<String> pass = new ArrayList<>();
            if ("-".equals(passing.peek())) {
                passing.poll();
            } else if (!passing.isEmpty() && uuids.containsAll(Arrays.asList(passing.peek().split("\\+")))) {
                pass.addAll(Arrays.asList(passing.poll().split("\\+")));
            }
            StringBuilder json = new StringBuilder("{");
            for (String uuid : uuids) {
                json.append(json.length() > 1 ? "," : "").append('"').append(uuid).append("\":").append(pass.contains(uuid));
            }
            return json.append('}').toString();
        }
        // the values the app's field scripts store: the page gives what a code that only returns a
        // literal returns (it plays no other code)
        JsonObject stored = new JsonObject();
        Matcher values = VALUE.matcher(script);
        while (values.find()) {
            JsonElement value = literal(values.group(2));
            if (value == null) continue;
            JsonObject parent = stored;
            List<String> keys = new ArrayList<>();
            for (Matcher key = KEY.matcher(values.group(1)); key.find(); ) keys.add(key.group(1));
            for (String key : keys.subList(0, keys.size() - 1)) {
                if (!parent.has(key)) parent.add(key, new JsonObject());
                parent = parent.getAsJsonObject(key);
            }
            parent.add(keys.get(keys.size() - 1), value);
        }
        if (stored.size() > 0) {
            return stored.toString();
        }
        Matcher whole = WHOLE.matcher(script);
        JsonElement value = whole.find() ? literal(whole.group(1)) : null;
        return value != null ? value.toString() : "{}";
    }

    /** The value of a code that only returns a literal, or null. */
    private static JsonElement literal(String code) {
        Matcher literal = LITERAL.matcher(code);
        if (!literal.find()) return null;
        try {
            return JsonParser.parseString(literal.group(1));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A script of an action (not one of the app's own queries) that may change the page. */
    private static boolean isAction(String script) {
        return script.contains("submit()") || script.contains("click(") || script.contains(".confirm(");
    }

    private static String oneLine(String script, int length) {
        String line = script.replaceAll("\\s+", " ").trim();
        return line.length() > length ? line.substring(0, length) + "…" : line;
    }
}
