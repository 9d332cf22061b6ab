/*
 * Wraps an Android WebView that an Automaton drives. The constructor configures the view and
 * registers this object as a JavaScript bridge under a random name. It also installs a one-shot
 * client that marks the client set up when the first page finishes and then swaps in pageClient.
 * pageClient records page and resource events on the timeline tracker, serves cached resources,
 * returns empty bodies for blocked URLs, asks the user about certificate errors and schedules the
 * current action's tests after each top-level page. Subclasses supply evaluateKhenshinJavascript,
 * which every script helper here goes through, and the injected page script calls back into the
 * @JavascriptInterface methods.
 */
package com.torsania.khenshin.automaton;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.KhenshinContextWrapper;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.activities.KhenshinActivity;
import com.google.common.net.InternetDomainName;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/*
Estratification:
	* shared methods between KitKat and Legacy
	* js inject logic
	* generic methods webClient has eg. removeCookies
*/
public abstract class WebClient extends KhenshinContextWrapper {
    
    /**
     * Loaded by reset(); onPageFinished treats this URL as the stopped state and skips timeline
     * tracking and test scheduling.
     */
    public static final String ABOUT_BLANK = "about:blank";
    private static final String LOG_TAG = WebClient.class.getSimpleName();
    WebView webView;
    String javascriptInterfaceName;
    Automaton automaton;
    /**
     * Becomes true only when the first page finishes under the constructor's bootstrap client;
     * setLastAlert and the subclass evaluation wait on it.
     */
    private boolean settedUp = false;
    /**
     * Written by setDomReady from page script; subclasses reset it to false before each injection
     * so unforced evaluations wait for the page again.
     */
    boolean domReady = false;

    /**
     * Copied into the WebView setting only by loadUrl, so a new value takes effect on the next
     * load.
     */
    private boolean followPopups;
    
    /**
     * Created lazily by getUiHandler and bound to the looper of the thread that first asks for it.
     */
    private Handler uiHandler;
    
    /**
     * Becomes the WebView's client only after the bootstrap client sees its first finished page;
     * before that none of these callbacks run.
     */
    WebViewClient pageClient = new WebViewClient(){
        @Override
        public void onReceivedSslError(final WebView view,final SslErrorHandler handler, SslError error) {
            // Captured before stopping, so Proceed restarts the timeout timer only if it had been
            // running when the error arrived.
            final boolean wasTimerRunning = khenshin.timerRunning;
            // Stop the timer while the Alert is being shown
            if (wasTimerRunning) {
                khenshin.currentTask.automaton.stopTimeoutTimer();
                khenshin.currentTask.automaton.stopFormTimeoutTimer();
            }
            // build dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(khenshin.getCurrentActivity());
            builder.setMessage(getString(R.string.invalidSSLCertificate, error.getUrl()));
            builder.setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Start the timer again
                    if (wasTimerRunning) khenshin.currentTask.automaton.startTimeoutTimer();
                    handler.proceed();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel aborts the load, stops the automaton and returns to the host app with
                    // RESULT_CANCELED; the cast requires the current activity to be a
                    // KhenshinActivity.
                    handler.cancel();
                    // stop automaton
                    khenshin.currentTask.automaton.stop();
                    khenshin.setRunningAutomaton(false);
                    // go to host app
                    ((KhenshinActivity) khenshin.getCurrentActivity()).goToHostApp(automaton.task.cancelUrl, Activity.RESULT_CANCELED, "USER_CANCELED");
                }
            });
            // icon
            builder.setIcon(R.drawable.ic_transfer_warning);
            // Back cannot dismiss the dialog, so the SslErrorHandler is always settled by one of
            // the two buttons.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Opens the event that setEventEndTimestamp in onPageFinished closes, matched by the
            // same category, name and URL.
            khenshin.getTimelineTracker().addEvent("http-resource", "page-request", url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // about:blank is what reset() loads, so this page ends here with no timeline entry or
            // tests.
            if(url.equals(WebClient.ABOUT_BLANK)){
                LogWrapper.i(LOG_TAG, "Finished loading " + url + " and automaton is stopped.");
            }else{
                khenshin.getTimelineTracker().setEventEndTimestamp("http-resource", "page-request", url);
                if (khenshin.getCurrentActivity() instanceof AutomataFormActivity) {
                    ((AutomataFormActivity) khenshin.getCurrentActivity()).urlUpdated(url);
                }
                // The script result decides below whether this load counts as the top window.
                String getTopSelf = "return top === self;"; // is there an iframe
                JavaScriptResult continuation = new JavaScriptResult(getClass().getName()) {
                    @Override
                    public void onResult() {
                        // if it's main frame (not iframes)
                        if (getBooleanResult()) {
                            LogWrapper.d(LOG_TAG, "Finished loading " + url + " for " + automaton.currentAction.toString());
                            // While the user is being asked for input, page loads do not schedule
                            // tests.
                            if (!khenshin.isWaitingForInput()) {
                                LogWrapper.d(LOG_TAG, "SCHEDULLING TEST BY PAGE LOADED");
                                automaton.currentAction.scheduleTests();
    
                            }
                        }
                    }
                };
                // force lets the subclass run the probe before setDomReady(true) arrives for the
                // new page.
                evaluateKhenshinJavascript(getTopSelf, true, continuation);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                String url) {
            // Return a cached resource or an empty response
            CachedResource cachedResponse =   khenshin.cachedResourceMap.get(url);

            // A cached entry wins over the block list, so a URL in both is served from the raw
            // resource.
            if (cachedResponse != null) {
                LogWrapper.d(LOG_TAG, "Replacing " + url + " with cached resource");
                khenshin.getTimelineTracker().addEvent("http-resource", "cached-resource-request", url);
                // The cached entry names a raw resource id, and a fresh stream is opened for each
                // request.
                return new WebResourceResponse(cachedResponse.mimeType, cachedResponse.encoding,
                        getResources().openRawResource(cachedResponse.resourceId));
            }else if (khenshin.shouldBlockUrl(url)) {
                LogWrapper.d(LOG_TAG, "Blocking " + url);
                // Answers with an empty text/plain body instead of letting the WebView fetch the
                // URL.
                return createBlockedResponse();
            }
            LogWrapper.d(LOG_TAG, "Allowing " + url);
            khenshin.getTimelineTracker().addEvent("http-resource", "resource-request", url);
            // The default WebViewClient returns null here, which lets the WebView fetch the
            // resource normally.
            return super.shouldInterceptRequest(view, url);
        }

        private WebResourceResponse createBlockedResponse() {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(
                    new byte[0]));
        }
        
    };
    /**
     * Filled through appendConsole; clearConsoleLog replaces the buffer rather than emptying it.
     */
    private StringBuffer consoleLog = new StringBuffer();

    /**
     * A null wv makes the client build its own WebView; WebClientFactory passes
     * khenshin.currentWebview so one view can serve successive clients.
     */
    WebClient(Khenshin khenshin, Context context, WebView wv) {
        super(khenshin, context);
        this.webView = wv;
        if (this.webView == null) {
            this.webView = new WebView(context);
        }
        this.webView.setWebChromeClient(new KHWebChromeClient(khenshin, this));
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        // allow javascript to open windows (like popups)
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // mixed content mode (a secure page loads no content over plain HTTP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        
        this.webView.setLayoutParams(new LinearLayout.LayoutParams(KhenshinConstants.WEBVIEW_WIDTH, KhenshinConstants.WEBVIEW_HEIGHT));
        this.webView.setMinimumWidth(KhenshinConstants.WEBVIEW_WIDTH);
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setLayerType(View.LAYER_TYPE_NONE, null);
        
        // Dashes become underscores so the name is a valid JavaScript identifier, e.g.
        // web_client_123e4567_e89b_... instead of 123e4567-e89b-...
        this.javascriptInterfaceName = "web_client_" + UUID.randomUUID().toString().replace("-", "_");
        this.webView.addJavascriptInterface(this, this.javascriptInterfaceName);
        // Bootstrap client: the first finished page marks the client set up and hands over to
        // pageClient, so that page gets none of pageClient's tracking, blocking or test
        // scheduling.
        this.webView.setWebViewClient(new WebViewClient() {
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogWrapper.i(LOG_TAG,"WebClientKitkat is set!");
                settedUp = true;
                webView.setWebViewClient(pageClient);
            }
        });
    }

    /**
     * Passes allowStoppedAutomaton as false, so the subclass may drop the call when no automaton
     * is running.
     */
    public void evaluateKhenshinJavascript(String code, boolean force, JavaScriptResult javaScriptResult){
        evaluateKhenshinJavascript(code, force, javaScriptResult, false);
    }
    /**
     * The helpers here pass function bodies that use return for their value; the result reaches
     * javaScriptResult through storeResult and then onResult.
     */
    public abstract void evaluateKhenshinJavascript(String code, boolean force, JavaScriptResult javaScriptResult, boolean allowStoppedAutomaton);

    // Escapes a value so it can be placed inside a single-quoted javascript string literal
    static String escapeForJsString(String value) {
        // Null passes through, so String.format callers would print it as null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added afterwards are not doubled again; a'b
        // followed by a newline becomes a\'b\n.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }

    public void setAutomaton(Automaton automaton) {
        LogWrapper.d(LOG_TAG, "SET AUTOMATON: " + automaton.type + ' ' + automaton.task.name);
        this.automaton = automaton;
        // A null userAgent keeps whatever agent the WebView already has, including one set by an
        // earlier automaton.
        if (automaton.userAgent != null) {
            webView.getSettings().setUserAgentString(automaton.userAgent);
        }
    }

    public void loadUrl(String url) {
        // Reapplied on every load, overriding the constructor's true with followPopups, which
        // stays false until setFollowPopups is called.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(followPopups);
        webView.loadUrl(url);
    }

    public void getAlertMessage(JavaScriptResult cb){
        LogWrapper.d(LOG_TAG, "getAlertMessage");
        // allowStoppedAutomaton is true so the alert text can still be read after the automaton
        // stops; force is false, so it waits for DOM ready.
        evaluateKhenshinJavascript("return KhenshinHelper.getAlertMessage()", false, cb,true);
    }

    public void getHtml(JavaScriptResult cb) {
        LogWrapper.d(LOG_TAG, "getHtml");
        // Uses the same flags as getAlertMessage, so the HTML can still be read after the
        // automaton stops.
        evaluateKhenshinJavascript("return KhenshinHelper.getHtml();", false, cb,true);
    }

    public String getConsoleLog(){
        LogWrapper.d(LOG_TAG, "getConsoleLog");
        return consoleLog.toString();
    }

    public boolean isDomReady() {
        LogWrapper.d(LOG_TAG, "isDomReady");
        return domReady;
    }

    public String getUrl() {
        return webView.getUrl();
    }

    /**
     * Returns the StringBuffer itself so callers can chain appends onto the current log.
     */
    public Appendable appendConsole(String message) {
        return consoleLog.append(message);
    }

    public boolean isSettedUp() {
        return settedUp;
    }

    public Handler getUiHandler() {
        // Every later post and retry runs on the looper of whichever thread first called this.
        if(uiHandler == null){
            uiHandler = new Handler(); 
        }
        return uiHandler;
    }

    /**
     * Goes through setLastAlert, so clearing is subject to the same running and set-up checks.
     */
    public void clearLastAlert(){
        setLastAlert("");
    }

    public void setLastAlert(final String message){
        LogWrapper.i(LOG_TAG, "Setting last alert to: " + message);
        // Only applied while an automaton runs; otherwise the message is only logged.
        if (khenshin.isRunningAutomaton()) {
            // If webclient is not set yet, retry in 300 ms
            if(!isSettedUp()){
                // Reposts itself with the same message every 300 ms until the bootstrap client
                // marks the set-up.
                LogWrapper.i(LOG_TAG, "WebClient not set yet, retrying lastAlert in 300ms");
                getUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setLastAlert(message);
                    }
                }, 300);
            }else{
                LogWrapper.i(LOG_TAG, "Setting KhenshinHelper.lastAlert");
                // Escaped once and used twice, in the console line and as the single element of
                // lastAlert; it's becomes it\'s inside the quotes.
                String escapedMessage = escapeForJsString(message);
                evaluateKhenshinJavascript(
                        String.format("console.log('lastAlert: %s en %s'); KhenshinHelper.lastAlert = ['%s'];",escapedMessage,khenshin.getCurrentTask().lastMeaninfulAction, escapedMessage ), true, new JavaScriptResult(getClass().getName()) {
                                    @Override
                                    public void onResult() {
                                    }
                                }
                );
            }
        }else{
            LogWrapper.i(LOG_TAG, "Automaton not running");
        }
    }
    
    public SslCertificate getCertificate() {
        return webView.getCertificate();
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Takes effect on the next loadUrl, not on the page already loaded.
     */
    public void setFollowPopups(boolean value) {
        this.followPopups = value;
    }

    /**
     * Writes two already-expired entries for key, one host-only and one with an explicit Domain,
     * because a cookie is replaced only by one matching name, domain and path.
     */
    public void setCookie(String url, String key, String domain, String path, CookieManager cookieManager) {
        LogWrapper.d(LOG_TAG, "SET COOKIE URL: " + url + " COOKIE: " + key+"=; Max-Age=-1; Path=" + path + ";");
        cookieManager.setCookie(url , key+"=; Max-Age=-1; Path=" + path + ";");
        LogWrapper.d(LOG_TAG, "SET COOKIE URL: " + url + " COOKIE: " + key+"=; Max-Age=-1; Path=" + path + "; Domain=" + domain + ";");
        cookieManager.setCookie(url , key+"=; Max-Age=-1; Path=" + path + "; Domain=" + domain + ";");
    }

    /**
     * For each visited URL, every cookie name it currently has is expired at each parent domain
     * and each path prefix, and then expired cookies are purged.
     */
    public void removeCookies() {
        Set<String> allUrls = khenshin.getAllVisitedURLs();
        CookieManager cookieManager = CookieManager.getInstance();
        String afterRemove, wholeCookie;
        for (String url : allUrls) {
            wholeCookie = cookieManager.getCookie(url);
            LogWrapper.d(LOG_TAG, "URL: " + url + ", beforeRemove: [" + cookieManager.getCookie(url) + "]");
            if(wholeCookie!= null && !wholeCookie.isEmpty()) {
                try {
                    URL urlr = new URL(url);
                    // The leading slash gives an empty first element: /a/b splits to "", "a" and
                    // "b".
                    String[] originalUrlPathSplit = urlr.getPath().split("/");
                    for (String cookieValue : wholeCookie.split(";")) {
                        LogWrapper.d(LOG_TAG, "URL: " + urlr + ", CV: [" + cookieValue + "]");
                        // Only the name is kept; sid=abc gives sid.
                        String cookieName = cookieValue.split("=")[0];//wipes the cookie value
                        String[] domainSplit = urlr.getHost().split("\\.");
                        stopMagicLoop:
                        for (int domainStart = 0; domainStart < domainSplit.length - 1; domainStart++) {
                            String urlDomain = TextUtils.join(".", Arrays.copyOfRange(domainSplit, domainStart, domainSplit.length));
                            setCookie(url, cookieName, urlDomain, "/", cookieManager);
                            // Starting pathEnd at 2 joins each path prefix: for /a/b it writes /a
                            // and then /a/b, after the "/" written above.
                            for (int pathEnd = 2; pathEnd < originalUrlPathSplit.length + 1; pathEnd++) {
                                setCookie(url, cookieName, urlDomain, TextUtils.join("/", Arrays.copyOfRange(originalUrlPathSplit, 0, pathEnd)), cookieManager);
                            }
                            // Stops at the registrable domain, such as example.com or
                            // example.co.uk, so nothing is written for a public suffix alone.
                            if (InternetDomainName.isValid(urlDomain) && InternetDomainName.from(urlDomain).isTopDomainUnderRegistrySuffix()) {
                                break stopMagicLoop;
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    // A malformed URL skips its cookie names but still reaches the purge below.
                    e.printStackTrace();
                }
                // Purges the entries just written with Max-Age=-1.
                cookieManager.removeExpiredCookie();
                afterRemove = cookieManager.getCookie(url);
                LogWrapper.d(LOG_TAG, "URL: " + url + ", afterRemove: [" + afterRemove + "]");
            }
        }
    }

    /** * Get an Base64 Encoded Bitmap of the current WebView
     * @return the screenshot, or an empty string if it could not be taken */
    public String getScreenshotAsBase64() {
        String screenshot = "";
        try {
            screenshot = Util.getScreenshot(webView);
        } catch (Exception e) {
        }
        return screenshot;
    }

    //===================JS interface methods===================================================================
    // these methods are called from the injected javascript for browser -> app parameters
    /** Set the DOM to ready
     * @param ready The ready state of the DOM (true / false) */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setDomReady(boolean ready) {
        // Called by the injected readiness poll; the subclass evaluation waits for true unless it
        // is forced.
        LogWrapper.d(LOG_TAG, "DOM is ready " + ready );
        domReady = ready;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setExecutionError(String reason, String script) {
        // Needs khenshin.currentTask.automaton.currentAction to be set when page script reports an
        // error.
        LogWrapper.d(LOG_TAG, "CREATING DUMP AFTER FAILED ACTION" );
        khenshin.currentTask.automaton.currentAction.createDumpAfterError(reason, script);
    }

    /** * Set a Runtime Parameter (called from the javascript side) * @param key name of the parameter * @param value value of the parameter */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setParam(String key, String value) {
        LogWrapper.d(LOG_TAG, "SETPARAM " + key + " = " + value );
        // Stored as a one-element array; WebClientKitkat injects the first element as a parameter
        // on the next injection.
        khenshin.getRuntimeParameters().put(key, new String[]{value});
    }

    /** * Store a cookie (called from the javascript side)
     * @param cookieName
     * @param protocol
     * @param hostname
     * @param value */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void storeCookie(String cookieName, String protocol, String hostname, String value) {
        LogWrapper.d(LOG_TAG, "STORECOOKIE " + cookieName );
        this.khenshin.storeCookie(cookieName, protocol, hostname, value);
    }

    /**
     * Together with setResultMessage, this lets page script read and replace khenshin's result
     * message.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getResultMessage(){
        return khenshin.getResultMessage();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setResultMessage(String resultMessage){
        khenshin.setResultMessage(resultMessage);
    }

    public void reset() {
        // Loading about:blank sends onPageFinished down its stopped branch, with no tracking or
        // tests.
        loadUrl(ABOUT_BLANK);
    }

    public void clearConsoleLog() {
        // A reference returned earlier by appendConsole keeps the old contents after this swap.
        this.consoleLog = new StringBuffer();
    }

}
