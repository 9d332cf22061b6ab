/*
 * Terminal step of a failed run: it stops the automaton and then either restarts the whole task
 * once, or ends the session on an exit screen. The exit path uploads a dump, may send a cancel
 * notification first, may run cleanup JavaScript, and then opens ExitActivity with the configured
 * title, message, layout, result code and reason. All setters must be called before doAction,
 * because the exit runnable reads the fields only when it runs.
 */
package com.torsania.khenshin.automaton.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torsania.khenshin.ExceptionReason;
import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.WorkerType;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.activities.ExitActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.automaton.Parameters;
import com.google.android.material.snackbar.Snackbar;

public class ErrorAction extends Action {
    private int layoutResource = R.layout.khenshin_process_failure;
    private String logTag = ErrorAction.class.getSimpleName();
    private String title;
    private String message;
    private String exitUrl;
    private int resultCode;
    private String reason;
    private String code;
    private boolean retry;
    /**
     * Defaults to true, so a cancel is sent whenever a conciliation request already went out,
     * unless this is switched off.
     */
    private boolean sendCancel = true;
    private ExceptionReason exceptionReason;
    private String actionName;

    public ErrorAction(Khenshin khenshin, Context base) {
        super(khenshin, base);
    }
    
    public boolean isRetry()
    {
        return retry;
    }

    public void setRetry(boolean retry)
    {
        this.retry = retry;
    }

    public void setSendCancel(boolean sendCancel) {
        this.sendCancel = sendCancel;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public void doAction(Parameters parameters)
    {
        this.doAction(parameters, null);
    }

    @Override
    public void doAction(Parameters parameters, Runnable callback)
    {
        this.callback = callback;
		LogWrapper.d(logTag, "CRITICAL doAction "+this.getName());
        setParameters(parameters);
        // The automaton is marked as stopped up front; the retry branch sets it running again
        // before restarting.
        this.khenshin.setRunningAutomaton(false);
                
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The title falls back to automatonFailureTitle and the URL falls back to the
                // task's cancelUrl. FORWARD_RESULT lets ExitActivity reply to whoever started the
                // current activity, which is then finished.
                Runnable finishAction = () -> {
                    khenshin.hideProgressDialog();
                    Activity activity = khenshin.getCurrentActivity();
                    Intent intent = new Intent(activity, ExitActivity.class);
                    if (title != null) {
                        intent.putExtra("EXTRA_TITLE", title);
                    } else {
                        intent.putExtra("EXTRA_TITLE", getString(R.string.automatonFailureTitle));
                    }
                    intent.putExtra("EXTRA_INTENT_URL", (exitUrl != null) ? exitUrl : getAutomaton().task.cancelUrl);
                    intent.putExtra("EXTRA_MESSAGE", message);
                    intent.putExtra("EXTRA_LAYOUT_RESOURCE", layoutResource);
                    intent.putExtra("EXTRA_RESULT_CODE", resultCode);
                    intent.putExtra("EXTRA_PAYMENT_ID", getAutomaton().task.paymentExternalId);
                    intent.putExtra("EXTRA_FAILURE_REASON", reason);
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    activity.startActivity(intent);
                    activity.finish();
                };

                // A null or empty code skips the script; otherwise the exit runs only from the
                // script's result callback.
                if (code != null && !"".equals(code)) {
                    getWebClient().evaluateKhenshinJavascript(
                            ErrorAction.this.getCode(),
                            false,
                            new JavaScriptResult(getClass().getName()) {
                                @Override
                                public void onResult() {
                                    finishAction.run();
                                }
                            },
                            true
                    );
                } else {
                    finishAction.run();
                }
            }
        };
        
        // Retry happens at most once per automaton. It needs this action's retry flag, the
        // automaton's retryEnabled, khenshin's retry setting, no earlier retry and no conciliation
        // request sent. retried is set at once, so a second failure takes the exit path.
        if(this.retry
                && this.getAutomaton().retryEnabled
                && this.khenshin.isRetryEnabled()
                && !this.getAutomaton().retried
                && !this.khenshin.isRequestForConciliationSent()) {
            
            this.getAutomaton().retried = true;
            this.khenshin.hideProgressDialog();
            this.khenshin.setRunningAutomaton(true);
            this.khenshin.setWaitingForInput(false);
            // The timeline is cleared and stored credentials for the task's externalId are
            // reloaded into persistantValues, so the rerun can prefill remembered form fields. The
            // task is then restarted as AUTOMATON_RETRIED.
            this.khenshin.getTimelineTracker().clear();

            // load persistant values
            this.getAutomaton().task.persistantValues =
                    this.khenshin.getStoredCredentials(this.getAutomaton().task.externalId);

            this.getAutomaton().task.workerType = WorkerType.AUTOMATON_RETRIED;
            this.khenshin.startTask();
            // The snackbar's action lets the user stop the retried payment, but only when the
            // current activity is an AutomataFormActivity.
            Snackbar snackbar = Snackbar.make(
                    this.khenshin.getCurrentActivity().findViewById(android.R.id.content),
                    R.string.bankTimeoutRetrying,
                    Snackbar.LENGTH_LONG)
                    .setAction(R.string.stopPayment, (view) -> {
                        Activity currentActivity = khenshin.getCurrentActivity();
                        if (currentActivity instanceof AutomataFormActivity) {
                            AutomataFormActivity formActivity = (AutomataFormActivity) currentActivity;
                            formActivity.stopPayment();
                        }
                    });
            snackbar.show();
        } else {
            // A TASK_FINISHED reason uploads a dump labelled "transfer aborted" without exception
            // details; any other reason uploads under actionName with the stored ExceptionReason.
            if (this.reason != null && this.reason.equals("TASK_FINISHED")) {
                this.khenshin.uploadXmlDump("transfer aborted", true, null);
            } else {
                this.khenshin.uploadXmlDump(this.actionName, true, this.exceptionReason);
            }
            // With sendCancel set and a conciliation request already sent, the exit runnable is
            // handed to notifyOperationCancel instead of being run directly.
            if(this.sendCancel && this.khenshin.isRequestForConciliationSent()) {
                this.khenshin.notifyOperationCancel(runnable);
            } else {
                runnable.run();
            }
        }
    }

    public void setLayoutResource(int layoutResource) {
        this.layoutResource = layoutResource;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
    
    public void setExitUrl(String exitUrl) {
        this.exitUrl = exitUrl;
    }
    
    public void setReason(String reason) {
        this.reason = reason;
    }
    
    public void setCode(String code)
    {
        this.code = code;
    }
    
    public String getCode()
    {
        return code;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }
    
    public void setExceptionReason(ExceptionReason exception) {
        this.exceptionReason = exception;
    }
}
