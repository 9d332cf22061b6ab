/*
 * Handles a step that needs user input, then puts the entered values into the page. doAction
 * records a timeline event and may notify a cancel first; a timeline checkpoint then calls
 * doActionAfterCheckpoint. That method starts the form timeout, prefills remembered fields, and
 * either submits at once or opens AutomataFormActivity with this action's name. sendFormData stops
 * the timeout, fills the values into useFormValuesCode, runs that script, stores the values as
 * runtime parameters, and may schedule this action's tests right away.
 */
package com.torsania.khenshin.automaton.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.automaton.Parameters;
import com.torsania.khenshin.automaton.dto.FormDTO;
import com.torsania.khenshin.automaton.dto.FormFieldDTO;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FormAction extends Action
{
    private FormDTO form;
    /**
     * Script template with :field: placeholders for single values and :field-N: placeholders for
     * the N-th of several values.
     */
    private String useFormValuesCode;
    private boolean rememberValues;
	private static final String logTag = FormAction.class.getSimpleName();

    public FormAction(Khenshin khenshin, Context base) {
        super(khenshin, base);
    }

    @Override
    public void doAction(Parameters parameters)
    {
        doAction(parameters, null);
    }

    @Override
    public void doAction(final Parameters parameters, Runnable callback)
    {
        this.callback = callback;
		LogWrapper.d(logTag, "CRITICAL doAction "+this.getName());
        this.khenshin.getTimelineTracker().addEvent("automaton", "run-action", this.getName());
        Runnable doAction = () -> {
            khenshin.getTimelineTracker().addCheckpoint("last-action", () ->
                    doActionAfterCheckpoint(parameters)
            );
        };
        // notifyPreTransaction is unboxed, so it must be set. When it is true and a conciliation
        // request was sent, the step continues only through notifyOperationCancel's callback.
        if(this.getNotifyPreTransaction() && this.khenshin.isRequestForConciliationSent()) {
            khenshin.notifyOperationCancel(doAction);
        } else {
            doAction.run();
        }
    }

    public FormDTO getForm()
    {
        return form;
    }

    public void setForm(FormDTO form)
    {
        this.form = form;
    }

    public void setUseFormValuesCode(String useFormValuesCode)
    {
        this.useFormValuesCode = useFormValuesCode;
    }

    public boolean isRememberValues() {
        return rememberValues;
    }

    public void setRememberValues(boolean rememberValues) {
        this.rememberValues = rememberValues;
    }

    private void doActionAfterCheckpoint(Parameters parameters) {
        LogWrapper.d(logTag, "CRITICAL doActionAfterCheckpoint "+this.getName());
        this.setParameters(parameters);
        // start timer for form timeout

        this.khenshin.currentTask.automaton.startFormTimeoutTimer(this.khenshin.getAutomatonFormTimeout(), true);
        this.khenshin.setWaitingForInput(true);

        this.khenshin.removeLastAlternativeActionId();

        // use remembered values as default values
        int filledFields = 0;
        // Prefill runs only when remembering is enabled both here and in khenshin, and the
        // parameters carry neither an error nor a warning. filledFields counts the remembered
        // fields that received a saved value.
        if(rememberValues
                && this.khenshin.getStoreCredentials()
                && !parameters.hasError()
                && !parameters.hasWarning()) {

            if( form.getFields()!= null && form.getFields().size() > 0 )
            {
                Khenshin khenshin = this.khenshin;
                for ( FormFieldDTO formField : form.getFields() )
                {
                    LogWrapper.d(logTag, "FORM VALUE: " + formField.getId() + " REMEMBER: " + formField.isRemember());
                    if ( formField.isRemember() )
                    {
                        LogWrapper.d(logTag,"FORM VALUE: " + formField.getId());
                        // Values persisted for the task win over runtime or plain parameters, and
                        // persistantValues must be non-null here.
                        if ( this.getAutomaton().task.persistantValues.get( formField.getId() ) != null )
                        {
                            LogWrapper.d(logTag, "FORM VALUE FROM PERSISTANT VALUES: " + formField.getId());
                            formField.setSavedValue( this.getAutomaton().task.persistantValues.get( formField.getId() ) );
                            filledFields++;
                        }
                        else if ( khenshin.getRuntimeParameterOrParameter( formField.getId() ) != null )
                        {
                            LogWrapper.d(logTag, "FORM VALUE FROM PARAMETERS: " + formField.getId());
                            formField.setSavedValue( khenshin.getRuntimeParameterOrParameter( formField.getId() ) );
                            filledFields++;
                        }
                    }
                }
            }
        }

        // If an error or warning occurs in this transaction delete the stored credentials
        if(rememberValues
                && this.khenshin.getStoreCredentials()
                && (parameters.hasError() || parameters.hasWarning()) ) {
            // After an error or warning, the task's stored credentials are deleted, and the
            // prefill above was skipped.
            this.khenshin.removeStoredCredentials(this.getAutomaton().task.externalId);
        }

        // send form values right away if auto-submit-if-complete is set and all fields are filled
        if(this.khenshin.autoSubmitIfComplete && filledFields > 0
                && form.getFields() != null && filledFields == form.getFields().size()) {
            // Auto-submit needs every field filled. With 3 fields all remembered and found, the
            // form is sent; with 2 of 3, the form is shown. A field not marked remember never
            // counts, so its presence always forces the form.
            Map<String, String[]> fields = new HashMap<>();
            for (FormFieldDTO formField : form.getFields())
            {
                // Each value is wrapped in a one-element array, so sendFormData fills the :field:
                // placeholder.
                fields.put(formField.getId(), new String[]{formField.getSavedValue()});
            }
            this.sendFormData(fields);
        } else {
            // An existing form activity drops its web view before a fresh one starts. CLEAR_TOP
            // clears whatever sits above an existing AutomataFormActivity, FORWARD_RESULT passes
            // the result on, and the current activity is finished.
            this.khenshin.hideProgressDialog();
            Activity activity = this.khenshin.getCurrentActivity();
            if(activity instanceof AutomataFormActivity) {
                AutomataFormActivity formActivity = (AutomataFormActivity)activity;
                formActivity.removeWebView();
            }
            Intent intent = new Intent(activity, AutomataFormActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXTRA_ACTION_NAME", this.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    public void sendFormData(Map<String, String[]> formFields)
    {
        LogWrapper.d(logTag, "CRITICAL SENDING DATA : "+formFields);
        this.khenshin.currentTask.automaton.stopFormTimeoutTimer();
        this.khenshin.setWaitingForInput(false);

        this.khenshin.showProgressMessage(this.getLabel());

        String code = this.useFormValuesCode;
        
        for (String fieldname : formFields.keySet()) {
            String[] value = formFields.get(fieldname);
            // Example: "rut" with ["12"] replaces ":rut:" with 12, while "opt" with ["a","b"]
            // replaces ":opt-0:" and ":opt-1:". Values are escaped first, and an empty array
            // substitutes nothing and is not stored.
            if(value.length == 1) {
                code = code.replace(String.format(":%s:", fieldname), escapeJavascript(value[0]));
            } else if(value.length > 1) {
                for(int i = 0; i < value.length; i++) {
                    code = code.replace(String.format(Locale.ROOT, ":%s-%d:", fieldname, i),
                            escapeJavascript(value[i]));
                }
            }
            if (value.length > 0) {
                this.khenshin.getRuntimeParameters().put(fieldname, value);
            }
        }

        final String submitJavascript = code;

        // A _rejectionHandler0 entry in the result stops the automaton. Otherwise the timeout
        // timer restarts, and tests are scheduled at once only if the automaton is still running
        // and unchanged and testImmediatly is true.
        this.getWebClient().evaluateKhenshinJavascript(submitJavascript, false,
                new JavaScriptResult(this.getClass().getName()) {
            @Override
            public void onResult() {
                Map map = this.getMapResult();
                checkActionResult(map, submitJavascript);
                Automaton aut = khenshin.currentTask.automaton;
                aut.startTimeoutTimer();
                if(khenshin.isRunningAutomaton() && getAutomaton().equals(aut)
                        && getTestImmediatly() != null && getTestImmediatly()) {
                    LogWrapper.d(logTag, "SCHEDULLING TEST BY TEST Immediatly");
                    FormAction.this.scheduleTests();
                }
            }
        });
        // The run-action event closes as soon as the script is sent, before its result arrives.
        this.khenshin.getTimelineTracker().setEventEndTimestamp("automaton", "run-action", this.getName());
    }

    /**
     * Backslash-escapes quotes of all three kinds, backslash, '$' and line terminators so the
     * value fits inside a JavaScript string or template literal. For example, it's becomes it\'s
     * and a$b becomes a\$b; null stays null.
     */
    private static String escapeJavascript(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': builder.append("\\\\"); break;
                case '\'': builder.append("\\'"); break;
                case '"': builder.append("\\\""); break;
                case '`': builder.append("\\`"); break;
                case '$': builder.append("\\$"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                case '\u2028': builder.append("\\u2028"); break;
                case '\u2029': builder.append("\\u2029"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }
}
