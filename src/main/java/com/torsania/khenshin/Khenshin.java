/*
 * The payment engine: one per application, reached by every screen through
 * KhenshinApplication.getKhenshin(). It reads its settings from the app's resources (server base
 * URLs, timeouts, display options), holds the Retrofit clients of the payment server, tracks the
 * current activity, downloads the automaton document of a payment or of an automaton id, has
 * TaskParser turn it into the current Task and starts its first action ("start"). When the
 * automaton stops it notifies the server and runs the success or error action. It also keeps the
 * run's state (running, waiting for input, conciliation request, parameters, result message), the
 * stored credentials and cookies, the resources to block, the timers and the SQLite cache of the
 * JavaScript libraries that automaton documents name.
 */
package com.torsania.khenshin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.activities.FormActivity;
import com.torsania.khenshin.activities.KhenshinActivity;
import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.CachedResource;
import com.torsania.khenshin.automaton.DumpApiInterface;
import com.torsania.khenshin.automaton.JavascriptApiInterface;
import com.torsania.khenshin.automaton.Parameters;
import com.torsania.khenshin.automaton.TimelineTracker;
import com.torsania.khenshin.automaton.WebClient;
import com.torsania.khenshin.automaton.WebClientFactory;
import com.torsania.khenshin.automaton.action.ErrorAction;
import com.torsania.khenshin.automaton.action.SuccessAction;
import com.torsania.khenshin.automaton.dto.BlockedResourceDTO;
import com.torsania.khenshin.automaton.dto.BlockedResourcesDTO;
import com.torsania.khenshin.automaton.dto.MandatoryResourcesDTO;
import com.torsania.khenshin.automaton.dto.OptionalResourcesDTO;
import com.torsania.khenshin.db.JavascriptLibVersion;
import com.torsania.khenshin.db.JavascriptLibVersionDao;
import com.torsania.khenshin.db.KhenshinDBContract;
import com.torsania.khenshin.domain.ApiReponse;
import com.torsania.khenshin.domain.NotifyOperationResultResponse;
import com.torsania.khenshin.domain.Payment;
import com.torsania.khenshin.domain.SilentFailureApiCallBack;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class Khenshin extends ContextWrapper implements KhenshinInterface, Application.ActivityLifecycleCallbacks {

    private static final String TAG = Khenshin.class.getSimpleName();
    /** Name of the action every automaton document starts with. */
    public static final String FIRST_ACTION = "start";
    /** ECMAScript version asked of the JavaScript library server. */
    private static final String ECMASCRIPT_VERSION = "6";

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String CREDENTIALS_KEY_ALIAS = "khenshin_credentials";
    private static final String CREDENTIALS_CIPHER = "AES/GCM/NoPadding";

    public Task currentTask;
    public WebView currentWebview;
    public AutomataApiInterface automataApi;
    public boolean hideProgressDialogInTransition;
    public int progressAnimationResourceId;
    public boolean timerRunning;
    public boolean formTimerRunning;
    public long formTimestampStart;
    public boolean hardTimedout;
    public Map<String, CachedResource> cachedResourceMap = new HashMap<>();
    public boolean autoSubmitIfComplete;
    /** '\u0000' means the locale's separator. */
    public char decimalSeparator;
    public char groupingSeparator;
    public int topBackgroundCellResourceId;
    public int middleBackgroundCellResourceId;
    public int bottomBackgroundCellResourceId;
    public int fullBackgroundCellResourceId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Runnable, Long> postedAt = new ConcurrentHashMap<>();
    private final OkHttpClient httpClient;
    private final String automataApiUrl;
    private final JavascriptApiInterface javascriptApi;
    private final DumpApiInterface dumpApi;
    private final TimelineTracker timelineTracker;
    private final SQLiteOpenHelper database;
    private final Gson gson = new Gson();

    // settings
    private final long automatonTimeout;
    private final long automatonFormTimeout;
    private final long hardTimeout;
    private final int continueButtonStyle;
    private final boolean showBrowserBar;
    private final boolean skipExitPage;
    private final boolean storeCredentials;
    private final boolean retryEnabled;
    private final int fontResourceId;

    // state of the current run
    private Activity currentActivity;
    private ProgressDialog progressDialog;
    private boolean runningAutomaton;
    private boolean waitingForInput;
    private boolean requestForConciliationSent;
    private boolean saveCredentialsAsked;
    private boolean shouldReauthenticate = true;
    private boolean suspicious;
    private String minimunVersion;
    private String marketUrl;
    private String automatonsSource;
    private String resultMessage;
    private Parameters debugParameters = new Parameters();
    private Map<String, String[]> runtimeParameters = new HashMap<>();
    private List<String> blockedResources = new ArrayList<>();
    private OptionalResourcesDTO optionalResources;
    private MandatoryResourcesDTO mandatoryResources;
    private final Runnable hardTimeoutRunnable = this::onHardTimeout;

    public Khenshin(Application application) {
        super(application);
        application.registerActivityLifecycleCallbacks(this);
        Resources res = getResources();
        automataApiUrl = res.getString(R.string.khenshin_automata_api_url) + KhenshinConstants.AUTOMATON_API_VERSION + "/";
        automatonTimeout = res.getInteger(R.integer.khenshin_automaton_timeout);
        automatonFormTimeout = res.getInteger(R.integer.khenshin_automaton_form_timeout);
        hardTimeout = res.getInteger(R.integer.khenshin_hard_timeout);
        continueButtonStyle = res.getInteger(R.integer.khenshin_continue_button_style);
        showBrowserBar = res.getBoolean(R.bool.khenshin_show_browser_bar);
        skipExitPage = res.getBoolean(R.bool.khenshin_skip_exit_page);
        storeCredentials = res.getBoolean(R.bool.khenshin_store_credentials);
        retryEnabled = res.getBoolean(R.bool.khenshin_retry_enabled);
        autoSubmitIfComplete = res.getBoolean(R.bool.khenshin_auto_submit_if_complete);
        hideProgressDialogInTransition = res.getBoolean(R.bool.khenshin_hide_progress_dialog_in_transition);

        httpClient = new OkHttpClient.Builder()
                .cookieJar(new MemoryCookieJar())
                .build();
        // Answers are handed to the callbacks on the main thread, where they touch the screens.
        Executor mainThread = handler::post;
        automataApi = retrofit(automataApiUrl, mainThread).create(AutomataApiInterface.class);
        javascriptApi = retrofit(res.getString(R.string.khenshin_javascript_lib_url), mainThread).create(JavascriptApiInterface.class);
        dumpApi = retrofit(res.getString(R.string.khenshin_dump_url), mainThread).create(DumpApiInterface.class);

        database = new SQLiteOpenHelper(this, "khenshin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + KhenshinDBContract.JavascriptLibVersionEntry.TABLE_NAME + " ("
                        + KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_ID + " TEXT PRIMARY KEY, "
                        + KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_CODE + " TEXT, "
                        + KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_CODE_MIN + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };

        fontResourceId = 0;
        currentWebview = new WebView(this);
        currentTask = Task.getEmpty(this, this);
        timelineTracker = new TimelineTracker(this, this);
    }

    private Retrofit retrofit(String baseUrl, Executor callbackExecutor) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .callbackExecutor(callbackExecutor)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    // Starting a payment

    /** Hands a payment whose data names a browser address to the browser. */
    public boolean redirectToBrowser(Payment payment) {
        if (payment.getUrls() == null || TextUtils.isEmpty(payment.getUrls().getBrowser())) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payment.getUrls().getBrowser()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return true;
    }

    /** Downloads the automaton document of a payment with its bank and e-mail, and starts it. */
    public void fetchAndStartAutomaton(Payment payment) {
        fetchAndStartAutomaton(automataApiUrl + "automaton/payment/" + Uri.encode(payment.getPaymentId()), new Bundle(), new Bundle(), payment);
    }

    /** Downloads the automaton document of an automaton id and starts it with the given parameters. */
    public void fetchAndStartAutomaton(String automatonId, Bundle parameters, Bundle secureParameters) {
        fetchAndStartAutomaton(automataApiUrl + "automaton/" + Uri.encode(automatonId), parameters, secureParameters, null);
    }

    private void fetchAndStartAutomaton(String url, final Bundle parameters, Bundle secureParameters, final Payment payment) {
        renewHardTimeout("fetchingAutomaton");
        runtimeParameters = new HashMap<>();
        resultMessage = null;
        requestForConciliationSent = false;
        // The secure parameters reach the pages as runtime parameters, never as task parameters.
        for (String key : secureParameters.keySet()) {
            if (secureParameters.getString(key) != null) {
                runtimeParameters.put(key, new String[]{secureParameters.getString(key)});
            }
        }
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogWrapper.e(TAG, "Automaton download failed", e);
                handler.post(() -> returnToHost(null, Activity.RESULT_CANCELED, KhenshinConstants.TASK_DOWNLOAD_ERROR));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String document = response.body() != null ? response.body().string() : "";
                final boolean ok = response.isSuccessful();
                response.close();
                handler.post(() -> {
                    if (!ok) {
                        LogWrapper.e(TAG, "Automaton download answered " + response.code());
                        returnToHost(null, Activity.RESULT_CANCELED, KhenshinConstants.TASK_DOWNLOAD_ERROR);
                    } else {
                        parseAndStart(document, parameters, payment);
                    }
                });
            }
        });
    }

    private void parseAndStart(String document, Bundle parameters, final Payment payment) {
        WebClient webClient = WebClientFactory.getInstance(this, getBaseContext());
        new TaskParser(this, getBaseContext()) {
            @Override
            protected void onSuccess(Task task) {
                if (payment != null && payment.getUrls() != null) {
                    if (!TextUtils.isEmpty(payment.getUrls().getReturn())) task.returnUrl = payment.getUrls().getReturn();
                    if (!TextUtils.isEmpty(payment.getUrls().getCancel())) task.cancelUrl = payment.getUrls().getCancel();
                }
                if (storeCredentials && !shouldReauthenticate) {
                    task.persistantValues = getStoredCredentials(task.externalId);
                }
                currentTask = task;
                timelineTracker.clear();
                startTask();
            }

            @Override
            protected void onFailure(Throwable e) {
                LogWrapper.e(TAG, "Automaton document rejected", e);
                returnToHost(null, Activity.RESULT_CANCELED, KhenshinConstants.TASK_DOWNLOAD_ERROR);
            }
        }.parseAutomaton(document, webClient, parameters);
    }

    /** Runs the current task from its first action; ErrorAction calls it again for its one retry. */
    public void startTask() {
        Automaton automaton = currentTask.automaton;
        setRunningAutomaton(true);
        setWaitingForInput(false);
        hardTimedout = false;
        if (!automaton.webClient.isSettedUp()) {
            // the client is ready once the WebView finished its first page
            automaton.webClient.reset();
        }
        automaton.webClient.removeCookies();
        restoreStoredCookies();
        automaton.start(FIRST_ACTION, currentTask.parameters);
    }

    // The end of a run

    /**
     * "succeeded" notifies the server and shows the success page; "formtimeout" only stops (the
     * automaton returns to the host itself); "timeout" and every other reason end on the failure
     * page.
     */
    public void automatonStopped(String reason, Parameters parameters) {
        LogWrapper.i(TAG, "Automaton stopped: " + reason);
        Automaton automaton = currentTask.automaton;
        stopTimers(automaton);
        Parameters params = parameters != null ? parameters : new Parameters();
        if ("succeeded".equals(reason)) {
            setRunningAutomaton(false);
            uploadXmlDump(reason, false, null);
            if ("true".equals(params.get("delayed"))) {
                automataApi.notifyOperationDelayed(currentTask.paymentExternalId, currentTask.actionName).enqueue(silent());
                runSuccessAction(params);
            } else if (automaton.syncNotifyOperationComplete) {
                notifyOperationComplete(0, () -> runSuccessAction(params));
            } else {
                notifyOperationComplete(0, null);
                runSuccessAction(params);
            }
        } else if ("formtimeout".equals(reason)) {
            setRunningAutomaton(false);
            uploadXmlDump(reason, true, null);
        } else {
            createErrorAction(getString(R.string.errorTitle), getString(R.string.dataError), R.layout.khenshin_process_failure,
                    Activity.RESULT_CANCELED, currentTask.cancelUrl, automaton, params, true,
                    KhenshinConstants.TASK_EXECUTION_ERROR, reason, null).run();
        }
    }

    public void automatonStopped(String reason, ExceptionReason exceptionReason) {
        LogWrapper.i(TAG, "Automaton stopped: " + reason + " " + (exceptionReason != null ? exceptionReason.message : ""));
        Automaton automaton = currentTask.automaton;
        stopTimers(automaton);
        Parameters params = automaton.currentAction != null && automaton.currentAction.getParameters() != null
                ? automaton.currentAction.getParameters() : new Parameters();
        createErrorAction(getString(R.string.errorTitle), getString(R.string.dataError), R.layout.khenshin_process_failure,
                Activity.RESULT_CANCELED, currentTask.cancelUrl, automaton, params, true,
                KhenshinConstants.TASK_EXECUTION_ERROR, reason, exceptionReason).run();
    }

    private void stopTimers(Automaton automaton) {
        automaton.stopTimeoutTimer();
        automaton.stopFormTimeoutTimer();
        if (automaton.currentAction != null) {
            automaton.currentAction.clearTests("automaton stopped");
        }
    }

    /** Builds the error action that ends a run on the failure page; run the result to start it. */
    public Runnable createErrorAction(String title, String message, int layoutResource, int resultCode, String exitUrl,
                                      Automaton automaton, Parameters parameters, boolean sendCancel, String reason,
                                      String actionName, ExceptionReason exceptionReason) {
        ErrorAction errorAction = new ErrorAction(this, getBaseContext());
        errorAction.setName(actionName);
        errorAction.setTitle(title);
        errorAction.setMessage(message);
        errorAction.setLayoutResource(layoutResource);
        errorAction.setResultCode(resultCode);
        errorAction.setExitUrl(exitUrl);
        errorAction.setSendCancel(sendCancel);
        errorAction.setReason(reason);
        errorAction.setActionName(actionName);
        errorAction.setExceptionReason(exceptionReason);
        errorAction.setAutomaton(automaton);
        errorAction.setWebClient(automaton.webClient);
        final Parameters params = parameters != null ? parameters : new Parameters();
        return () -> runOnCurrentActivity(() -> errorAction.doAction(params));
    }

    private void runSuccessAction(Parameters parameters) {
        SuccessAction successAction = new SuccessAction(this, getBaseContext());
        successAction.setName("succeeded");
        successAction.setAutomaton(currentTask.automaton);
        successAction.setWebClient(currentTask.automaton.webClient);
        runOnCurrentActivity(() -> successAction.doAction(parameters));
    }

    /**
     * Posts the completed operation (the document's NotifyOperationComplete parameters, the page's
     * certificate fingerprint and a hash of both), retrying up to
     * NOTIFY_OPERATION_COMPLETE_MAX_RETRIES times; a "failure" answer ends on the failure page
     * when the success page waits for it.
     */
    private void notifyOperationComplete(final int attempt, final Runnable then) {
        final Task task = currentTask;
        String data = task.intentUrl;
        String fingerprint = task.certificateFingerprint;
        String hash = Util.sha1(("" + data + fingerprint).getBytes());
        automataApi.notifyOperationComplete(task.paymentExternalId, data, fingerprint, hash)
                .enqueue(new retrofit2.Callback<NotifyOperationResultResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<NotifyOperationResultResponse> call, retrofit2.Response<NotifyOperationResultResponse> response) {
                        NotifyOperationResultResponse body = response.body();
                        if (!response.isSuccessful() || body == null || !body.getSuccess()) {
                            retry();
                            return;
                        }
                        if (body.getResult_message() != null) {
                            setResultMessage(body.getResult_message());
                        }
                        if (then == null) {
                            return;
                        }
                        if (NotifyOperationResultResponse.FAILURE.equals(body.getOperation_result())) {
                            createErrorAction(getString(R.string.errorTitle), body.getResult_message(), R.layout.khenshin_process_failure,
                                    Activity.RESULT_CANCELED, task.cancelUrl, task.automaton, new Parameters(), false,
                                    KhenshinConstants.TASK_RESULT_FAILURE, "succeeded", null).run();
                        } else {
                            then.run();
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<NotifyOperationResultResponse> call, Throwable t) {
                        retry();
                    }

                    private void retry() {
                        if (attempt + 1 < KhenshinConstants.NOTIFY_OPERATION_COMPLETE_MAX_RETRIES) {
                            postDelayed(() -> notifyOperationComplete(attempt + 1, then), KhenshinConstants.NOTIFY_OPERATION_COMPLETE_RETRY_TIMEOUT);
                        } else if (then != null) {
                            createErrorAction(getString(R.string.errorTitle), getString(R.string.dataError), R.layout.khenshin_process_failure,
                                    Activity.RESULT_CANCELED, task.cancelUrl, task.automaton, new Parameters(), false,
                                    KhenshinConstants.TASK_RESULT_UNKNOWN, "succeeded", null).run();
                        }
                    }
                });
    }

    // Server notifications

    /** Tells the server why the payment did not go through (the host got RESULT_CANCELED). */
    public void notifyFailure(String reason) {
        if (TextUtils.isEmpty(currentTask.paymentExternalId)) {
            return;
        }
        String data = currentTask.resultMessage != null ? currentTask.resultMessage : "";
        automataApi.notifyOperationFailure(currentTask.paymentExternalId, data + (reason != null ? reason : "")).enqueue(silent());
    }

    /** Withdraws the conciliation request sent before a transaction, then goes on. */
    public void notifyOperationCancel(final Runnable then) {
        automataApi.notifyOperationCancel(currentTask.paymentExternalId, currentTask.failureReason)
                .enqueue(new SilentFailureApiCallBack<ApiReponse>(this) {
                    @Override
                    public void onSuccessReponse(retrofit2.Call<ApiReponse> call, retrofit2.Response<ApiReponse> response) {
                        requestForConciliationSent = false;
                        runOnCurrentActivity(then);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ApiReponse> call, Throwable t) {
                        super.onFailure(call, t);
                        runOnCurrentActivity(then);
                    }

                    @Override
                    public void onFailureResponse(retrofit2.Call<ApiReponse> call, retrofit2.Response<ApiReponse> response) {
                        runOnCurrentActivity(then);
                    }
                });
    }

    /** Sends the pre-authorization (the conciliation request) before a transaction is submitted. */
    public void notifyPreTransaction(final Runnable ok, final Runnable error) {
        automataApi.notifyPreAuthorization(currentTask.paymentExternalId, currentTask.layoutResource)
                .enqueue(new SilentFailureApiCallBack<ApiReponse>(this) {
                    @Override
                    public void onSuccessReponse(retrofit2.Call<ApiReponse> call, retrofit2.Response<ApiReponse> response) {
                        requestForConciliationSent = true;
                        runOnCurrentActivity(ok);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ApiReponse> call, Throwable t) {
                        super.onFailure(call, t);
                        runOnCurrentActivity(error);
                    }

                    @Override
                    public void onFailureResponse(retrofit2.Call<ApiReponse> call, retrofit2.Response<ApiReponse> response) {
                        runOnCurrentActivity(error);
                    }
                });
    }

    /** Uploads the run's timeline (TimelineTracker's XML) to the dump server. */
    public void uploadXmlDump(String actionName, boolean error, ExceptionReason exceptionReason) {
        Runnable upload = () -> {
            String xml = timelineTracker.getTimelineXml(actionName, exceptionReason);
            if (xml == null) {
                return;
            }
            RequestBody body = RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), xml);
            (error ? dumpApi.uploadErrorXmlDump(body) : dumpApi.uploadOkXmlDump(body)).enqueue(new retrofit2.Callback<Void>() {
                @Override
                public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
                    LogWrapper.d(TAG, "Dump uploaded: " + response.code());
                }

                @Override
                public void onFailure(retrofit2.Call<Void> call, Throwable t) {
                    LogWrapper.w(TAG, "Dump upload failed", t);
                }
            });
        };
        Automaton automaton = currentTask.automaton;
        if (automaton.webClient != null && automaton.currentAction != null) {
            timelineTracker.addCheckpoint("last-before-upload", upload);
        } else {
            upload.run();
        }
    }

    private SilentFailureApiCallBack<ApiReponse> silent() {
        return new SilentFailureApiCallBack<ApiReponse>(this) {
            @Override
            public void onSuccessReponse(retrofit2.Call<ApiReponse> call, retrofit2.Response<ApiReponse> response) {
            }
        };
    }

    // JavaScript libraries

    /**
     * The library's code from the SQLite cache, downloaded from the library server (on the calling
     * thread) the first time it is asked for.
     */
    public String getJavascriptLibVersionCode(String id, boolean min) throws IOException {
        SQLiteDatabase db = database.getWritableDatabase();
        JavascriptLibVersion cached = JavascriptLibVersionDao.findById(id, db);
        if (cached != null && cached.getCode(min) != null) {
            return cached.getCode(min);
        }
        retrofit2.Response<String> response = javascriptApi.download(id, min, ECMASCRIPT_VERSION).execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("JavaScript library " + id + ": " + response.code());
        }
        if (cached == null) {
            cached = new JavascriptLibVersion(id);
            cached.setCode(response.body(), min);
            JavascriptLibVersionDao.insert(cached, db);
        } else {
            cached.setCode(response.body(), min);
            JavascriptLibVersionDao.update(cached, db);
        }
        return response.body();
    }

    // Timers

    @Override
    public void postDelayed(Runnable runnable, long delayMillis) {
        final long at = System.currentTimeMillis();
        postedAt.put(runnable, at);
        handler.postAtTime(() -> {
            postedAt.remove(runnable, at);
            runnable.run();
        }, runnable, SystemClock.uptimeMillis() + delayMillis);
    }

    @Override
    public void postDelayedUIThread(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        postedAt.remove(runnable);
        handler.removeCallbacks(runnable);
        handler.removeCallbacksAndMessages(runnable);
    }

    /** Milliseconds since the runnable was posted, or -1 when it is not pending. */
    public long elapsedTime(Runnable runnable) {
        Long at = postedAt.get(runnable);
        return at == null ? -1 : System.currentTimeMillis() - at;
    }

    /** Restarts the hard timeout that guards the steps before the automaton runs. */
    public void renewHardTimeout(String reason, boolean reset) {
        LogWrapper.d(TAG, "Hard timeout renewed: " + reason);
        if (reset) {
            hardTimedout = false;
        }
        handler.removeCallbacks(hardTimeoutRunnable);
        handler.postDelayed(hardTimeoutRunnable, hardTimeout * 1000);
    }

    public void renewHardTimeout(String reason) {
        renewHardTimeout(reason, false);
    }

    public void removeHardTimeout() {
        handler.removeCallbacks(hardTimeoutRunnable);
    }

    private void onHardTimeout() {
        LogWrapper.i(TAG, "Hard timeout reached");
        hardTimedout = true;
        automatonStopped("timeout", new Parameters());
    }

    // Screens

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public Task getCurrentTask() {
        return currentTask;
    }

    private void runOnCurrentActivity(Runnable runnable) {
        if (currentActivity != null) {
            currentActivity.runOnUiThread(runnable);
        } else {
            handler.post(runnable);
        }
    }

    private void returnToHost(String url, int resultCode, String reason) {
        if (currentActivity instanceof KhenshinActivity) {
            ((KhenshinActivity) currentActivity).goToHostApp(url, resultCode, reason);
        }
    }

    public void pleaseWait() {
        if (currentActivity instanceof FormActivity) {
            ((FormActivity) currentActivity).showProgressMessage("");
        } else if (!hideProgressDialogInTransition && currentActivity != null && !currentActivity.isFinishing()) {
            hideProgressDialog();
            progressDialog = ProgressDialog.show(currentActivity, null, null, true);
        }
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    public void showProgressMessage(String message) {
        if (currentActivity instanceof FormActivity) {
            ((FormActivity) currentActivity).showProgressMessage(message);
        }
    }

    public void hideBrowser() {
        if (currentActivity instanceof AutomataFormActivity) {
            ((AutomataFormActivity) currentActivity).hideBrowser();
        }
    }

    public void updateProgress(int progress) {
        if (currentActivity instanceof FormActivity) {
            ((FormActivity) currentActivity).setProgressBarProgress(progress);
        }
    }

    @Override
    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void upperToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    public void upperToast(int message) {
        upperToast(getString(message));
    }

    /** Shows a document (the terms, a help page) in a dialog over the current screen. */
    @Override
    public void openModalDocumentViewer(String url) {
        if (currentActivity == null) {
            return;
        }
        WebView viewer = new WebView(currentActivity);
        viewer.loadUrl(url);
        new AlertDialog.Builder(currentActivity)
                .setView(viewer)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // State and settings

    public boolean isRunningAutomaton() {
        return runningAutomaton;
    }

    public void setRunningAutomaton(boolean runningAutomaton) {
        this.runningAutomaton = runningAutomaton;
    }

    public boolean isWaitingForInput() {
        return waitingForInput;
    }

    public void setWaitingForInput(boolean waitingForInput) {
        this.waitingForInput = waitingForInput;
        timelineTracker.setUiWait(waitingForInput);
    }

    public boolean isRequestForConciliationSent() {
        return requestForConciliationSent;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public boolean isShowBrowserBar() {
        return showBrowserBar;
    }

    public boolean isSkipExitPage() {
        return skipExitPage;
    }

    public int getContinueButtonStyle() {
        return continueButtonStyle;
    }

    @Override
    public int getFontResourceId() {
        return fontResourceId;
    }

    /** Seconds. */
    public long getAutomatonTimeout() {
        return automatonTimeout;
    }

    /** Seconds; -1 turns the form timeout off. */
    public long getAutomatonFormTimeout() {
        return automatonFormTimeout;
    }

    public boolean isSaveCredentialsAsked() {
        return saveCredentialsAsked;
    }

    public void setSaveCredentialsAsked(boolean saveCredentialsAsked) {
        this.saveCredentialsAsked = saveCredentialsAsked;
    }

    public boolean shouldReauthenticate() {
        return shouldReauthenticate;
    }

    public void setShouldReauthenticate(boolean shouldReauthenticate) {
        this.shouldReauthenticate = shouldReauthenticate;
    }

    public void setSuspicious(boolean suspicious) {
        this.suspicious = suspicious;
    }

    public void setMinimunVersion(String minimunVersion) {
        this.minimunVersion = minimunVersion;
    }

    public void setMarketUrl(String marketUrl) {
        this.marketUrl = marketUrl;
    }

    public String getAutomatonsSource() {
        return automatonsSource;
    }

    public void setAutomatonsSource(String automatonsSource) {
        this.automatonsSource = automatonsSource;
    }

    public TimelineTracker getTimelineTracker() {
        return timelineTracker;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    // Parameters

    /** Values the form and the pages set during the run; pages read the first of each. */
    public Map<String, String[]> getRuntimeParameters() {
        return runtimeParameters;
    }

    public String getRuntimeParameterOrParameter(String key) {
        String[] runtime = runtimeParameters.get(key);
        if (runtime != null && runtime.length > 0) {
            return runtime[0];
        }
        return currentTask.parameters != null ? currentTask.parameters.get(key) : null;
    }

    public Parameters getDebugParameters() {
        return debugParameters;
    }

    public void setDebugParameters(Parameters debugParameters) {
        this.debugParameters = debugParameters;
    }

    public void setLastAlternativeActionId(String id) {
        runtimeParameters.put(KhenshinConstants.LAST_ALTERNATIVE_ACTION_ID, new String[]{id});
    }

    public void removeLastAlternativeActionId() {
        runtimeParameters.remove(KhenshinConstants.LAST_ALTERNATIVE_ACTION_ID);
    }

    // Resources the pages ask for

    public void setBlockedResources(BlockedResourcesDTO resources) {
        blockedResources = new ArrayList<>();
        if (resources != null) {
            for (BlockedResourceDTO resource : resources) {
                if (!TextUtils.isEmpty(resource.getValue())) {
                    blockedResources.add(resource.getValue().trim());
                }
            }
        }
    }

    public void setOptionalResources(OptionalResourcesDTO resources) {
        optionalResources = resources;
    }

    public void setMandatoryResources(MandatoryResourcesDTO resources) {
        mandatoryResources = resources;
    }

    /** A page's request is answered empty when its address contains a blocked resource. */
    public boolean shouldBlockUrl(String url) {
        for (String blocked : blockedResources) {
            if (url.contains(blocked)) {
                return true;
            }
        }
        return false;
    }

    // Stored values

    private SharedPreferences preferences(String suffix) {
        return getSharedPreferences(getPackageName() + "." + suffix, Context.MODE_PRIVATE);
    }

    public boolean getStoreCredentials() {
        return storeCredentials;
    }

    public boolean hasStoredCredentials() {
        return !preferences(KhenshinConstants.KH_HAS_CREDENTIALS_SHARED_PREFERENCES_SUFFIX).getAll().isEmpty();
    }

    public boolean hasStoredCredentials(String externalId) {
        return externalId != null && preferences(KhenshinConstants.KH_HAS_CREDENTIALS_SHARED_PREFERENCES_SUFFIX).getBoolean(externalId, false);
    }

    /**
     * Keeps a form's values under the automaton's external id; several values are joined with ':'.
     * They are kept encrypted with a key of the device keystore (from API 23; older devices keep none).
     */
    public void addCredentials(String externalId, Map<String, String[]> values) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Map<String, String> joined = new HashMap<>();
        for (Map.Entry<String, String[]> entry : values.entrySet()) {
            joined.put(entry.getKey(), TextUtils.join(":", entry.getValue()));
        }
        try {
            Cipher cipher = Cipher.getInstance(CREDENTIALS_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, credentialsKey());
            byte[] sealed = cipher.doFinal(gson.toJson(joined).getBytes(StandardCharsets.UTF_8));
            preferences(KhenshinConstants.KH_SHARED_PREFERENCES_SUFFIX).edit().putString(externalId,
                    Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP)).apply();
            preferences(KhenshinConstants.KH_HAS_CREDENTIALS_SHARED_PREFERENCES_SUFFIX).edit().putBoolean(externalId, true).apply();
        } catch (GeneralSecurityException | IOException e) {
            LogWrapper.e(TAG, "The form's values were not kept", e);
        }
    }

    public Map<String, String> getStoredCredentials(String externalId) {
        String stored = preferences(KhenshinConstants.KH_SHARED_PREFERENCES_SUFFIX).getString(externalId, null);
        if (stored == null) {
            return new HashMap<>();
        }
        String[] ivAndSealed = stored.split(":", 2);
        try {
            Cipher cipher = Cipher.getInstance(CREDENTIALS_CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, credentialsKey(), new GCMParameterSpec(128, Base64.decode(ivAndSealed[0], Base64.NO_WRAP)));
            String json = new String(cipher.doFinal(Base64.decode(ivAndSealed[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
            Type type = new TypeToken<HashMap<String, String>>() {}.getType();
            return gson.fromJson(json, type);
        } catch (GeneralSecurityException | IOException e) {
            LogWrapper.e(TAG, "The kept values could not be read", e);
            return new HashMap<>();
        }
    }

    /** The device keystore's AES key for the kept form values, made there on first use. */
    private SecretKey credentialsKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        if (keyStore.containsAlias(CREDENTIALS_KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(CREDENTIALS_KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(CREDENTIALS_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    public void removeStoredCredentials(String externalId) {
        preferences(KhenshinConstants.KH_SHARED_PREFERENCES_SUFFIX).edit().remove(externalId).apply();
        preferences(KhenshinConstants.KH_HAS_CREDENTIALS_SHARED_PREFERENCES_SUFFIX).edit().remove(externalId).apply();
    }

    public int getDefaultBankId() {
        return preferences(KhenshinConstants.KH_SHARED_PREFERENCES_SUFFIX).getInt("defaultBankId", -1);
    }

    public void setDefaultBankId(int bankId) {
        preferences(KhenshinConstants.KH_SHARED_PREFERENCES_SUFFIX).edit().putInt("defaultBankId", bankId).apply();
    }

    /** Sites whose cookies a page asked to keep; WebClient.removeCookies wipes the others. */
    public Set<String> getAllVisitedURLs() {
        return new HashSet<>(preferences(KhenshinConstants.KH_VISITED_URLS).getAll().keySet());
    }

    /** Keeps a cookie a page asked for, set again on the WebView before each run. */
    public void storeCookie(String name, String protocol, String host, String value) {
        String url = protocol + "//" + host + "/";
        if (!protocol.endsWith(":")) {
            url = protocol + "://" + host + "/";
        }
        preferences(KhenshinConstants.KH_VISITED_URLS).edit().putBoolean(url, true).apply();
        preferences(KhenshinConstants.KH_STORED_COOKIES).edit().putString(url + "\n" + name, value).apply();
    }

    private void restoreStoredCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Map.Entry<String, ?> entry : preferences(KhenshinConstants.KH_STORED_COOKIES).getAll().entrySet()) {
            String[] urlAndName = entry.getKey().split("\n", 2);
            cookieManager.setCookie(urlAndName[0], urlAndName[1] + "=" + entry.getValue());
        }
    }

    // Current activity

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (progressDialog != null && progressDialog.getOwnerActivity() == activity) {
            hideProgressDialog();
        }
    }
}
