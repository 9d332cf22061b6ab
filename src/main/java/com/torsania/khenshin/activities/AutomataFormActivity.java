/*
 * Shows the form step of a running automaton and, for user actions, the automaton's own web view.
 * onCreate looks up the named action, fills the message area, builds one fragment cell per form
 * field through an asynchronous chain, and stacks the web view behind the form or in front of it.
 * The cell chain (setupFields → setupNextField → createCell → addFormField) shares one
 * FragmentTransaction that is committed only after the last cell is added. next() validates every
 * cell, checks the network and hands the values to the action once, guarded by formSubmitted;
 * submitFormData then hides every continue control.
 */
package com.torsania.khenshin.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.automaton.NetworkTester;
import com.torsania.khenshin.automaton.action.FormAction;
import com.torsania.khenshin.automaton.action.UserAction;
import com.torsania.khenshin.automaton.dto.AlternativeActionDTO;
import com.torsania.khenshin.automaton.dto.DataDTO;
import com.torsania.khenshin.automaton.dto.FieldsDTO;
import com.torsania.khenshin.automaton.dto.FormFieldDTO;
import com.torsania.khenshin.automaton.dto.ProgressDTO;
import com.torsania.khenshin.widgets.AbstractCell;
import com.torsania.khenshin.widgets.KhenshinKeyboardActivity;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

/**
 * Form screen driven by an Automaton action. Cells live in the inherited cells map and are added
 * as fragments to R.id.formTable.
 */
public class AutomataFormActivity extends FormActivity implements KhenshinKeyboardActivity {

    private static final String TAG = AutomataFormActivity.class.getSimpleName();
    private LinearLayout webViewHolder;
    private Automaton automaton;
    private FormAction formAction;
    private LinearLayout actionButtonHolder;
    /**
     * True while the web view is stacked in front of the form. toggleBrowser reads it, and
     * setBrowserVisible and hideBrowser write it.
     */
    private boolean browserVisible = true;
    /**
     * Set once the form data has been handed to the action. After that, further calls to next()
     * return at once.
     */
    private boolean formSubmitted = false;
    /**
     * One transaction is shared by the whole field-setup chain. Every cell is added to it, and it
     * is committed once, either when the chain ends or at once when there are no fields.
     */
    private FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            // Window features have to be requested before super.onCreate sets up the content view.
            supportRequestWindowFeature(Window.FEATURE_PROGRESS);
            super.onCreate(savedInstanceState);
            setupViews();

            automaton = task.automaton;
            String actionName = (String) getSerializableExtra("EXTRA_ACTION_NAME");
            webViewHolder = (LinearLayout) findViewById(R.id.webviewHolder);

            // If there is no automaton, or it has no action with the extra's name, the task is
            // abandoned and the host app gets RESULT_CANCELED with TASK_EXECUTION_ERROR.
            if (automaton == null || automaton.getAction(actionName) == null) {
                LogWrapper.i(TAG, "no automaton going home");
                goToHostApp(null, Activity.RESULT_CANCELED, "TASK_EXECUTION_ERROR");
                return;
            }

            if (automaton.getAction(actionName) instanceof FormAction) {

                LogWrapper.i(TAG, "automaton ok");

                formAction = (FormAction) automaton.getAction(actionName);
                // Cleared first because the title, warning and info views below are appended to it
                // in this order.
                messagesTable.removeAllViews();
                actionButtonHolder = (LinearLayout) findViewById(R.id.actionButtonWrapper);

                confirmStop();
                addWarningMessage();
                addInfoMessages();
                showParameterError();

                // After recreation the flag written by onSaveInstanceState skips rebuilding the
                // field cells. Only the continue button and its label are restored.
                if (savedInstanceState != null && savedInstanceState.getBoolean("formSetup", false)) {
                    enableContinueButton();
                    loadTechnologyInsideImage();
                } else {
                    setupFields();
                }

                // The web view is shared with the automaton and may still be attached elsewhere. A
                // view can have only one parent, so it is detached before addView.
                removeWebView();
                WebView webView = automaton.webClient.getWebView();
                webView.setLayoutParams(new LinearLayout.LayoutParams(KhenshinConstants.WEBVIEW_WIDTH.intValue(), KhenshinConstants.WEBVIEW_HEIGHT.intValue()));
                webViewHolder.addView(webView);

                setPageTitle();
                showProgress();
                updateAcceptTerms();
                // The form action ends with the browser stacked behind the form. It can still be
                // brought forward from the toggle menu item.
                hideBrowser();

            } else if(automaton.getAction(actionName) instanceof UserAction) {

                hideProgressMessage();
                removeWebView();
                WebView webView = automaton.webClient.getWebView();
                // For a user action the web view fills the width. setBrowserVisible(true) installs
                // a touch listener that returns false, so touches reach the page.
                webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                webViewHolder.addView(webView);
                setBrowserVisible(true);
            }
    }

    /**
     * Adds one button per alternative action from the form, inflated into actionButtonHolder. A
     * click stores the action id, saves a trace, and switches the automaton to that action's name
     * with no extra argument.
     */
    private void updateAcceptTerms() {
        if(formAction.getForm().getAlternativeActions() != null) {
            for(final AlternativeActionDTO unAlternativeAction: formAction.getForm().getAlternativeActions()) {
                final Button alternativeActionButton = (Button) (getLayoutInflater().inflate(R.layout.khenshin_alternative_action_button, actionButtonHolder, false));
                alternativeActionButton.setText(unAlternativeAction.getLabel());
                Util.setKhenshinTypeFace(khenshin, alternativeActionButton);
                actionButtonHolder.addView(alternativeActionButton);
                alternativeActionButton.setOnClickListener(view -> {
                    // the form is left: pages loaded from now on are tested again
                    khenshin.setWaitingForInput(false);
                    khenshin.setLastAlternativeActionId(unAlternativeAction.getId());
                    automaton.saveTrace(unAlternativeAction.getActionName(), unAlternativeAction.getId());
                    automaton.changeAction(unAlternativeAction.getActionName(), null);
                });

            }
        }
    }

    /**
     * Sets only the continue label text. Style 1 uses nextButton and style 2 uses lowerBarButton.
     * Any other style, such as the menu item of style 0, keeps its default label.
     */
    private void loadTechnologyInsideImage() {
        if (formAction.getForm().getMessages() != null) {
            if (formAction.getForm().getMessages().getContinueLabel() != null) {
                if (khenshin.getContinueButtonStyle() == 1) {
                    nextButton.setText(formAction.getForm().getMessages().getContinueLabel());
                } else if (khenshin.getContinueButtonStyle() == 2) {
                    lowerBarButton.setText(formAction.getForm().getMessages().getContinueLabel());
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (automaton != null) {
            // Reports the web client's current URL each time the screen becomes visible again.
            urlUpdated(automaton.webClient.getUrl());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogWrapper.i(TAG, "onPause");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogWrapper.i(TAG, "onSaveInstanceState");
        // Read back in onCreate to skip setupFields after a configuration change or process
        // restore.
        outState.putBoolean("formSetup", true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Adds the form's title as the first view of messagesTable when it is non-empty.
     */
    private void confirmStop() {
        if (formAction.getForm().getMessages() != null && formAction.getForm().getMessages().getTitle() != null && formAction.getForm().getMessages().getTitle().length() > 0) {
            TextView titleView = (TextView) (getLayoutInflater().inflate(R.layout.form_title, messagesTable, false));
            titleView.setText(formAction.getForm().getMessages().getTitle());
            Util.setKhenshinTypeFace(khenshin, titleView);
            messagesTable.addView(titleView);
        }
    }

    /**
     * Writes the page title into the toolbar as both text and content description. A
     * NoSuchFieldError from the resource lookup is swallowed, leaving the toolbar unchanged.
     */
    private void setPageTitle() {
        if (formAction.getForm().getMessages() != null && formAction.getForm().getMessages().getPageTitle() != null && formAction.getForm().getMessages().getPageTitle().length() > 0) {
            try {
                TextView titleView = findViewById(R.id.toolbar_title);
                if (titleView != null) {
                    titleView.setText(formAction.getForm().getMessages().getPageTitle());
                    titleView.setContentDescription(formAction.getForm().getMessages().getPageTitle());
                }
                Util.setKhenshinTypeFace(khenshin, titleView);
            } catch (NoSuchFieldError ignored) {}
        }
    }

    private void showProgress() {
        if (formAction.getForm().getMessages() != null && formAction.getForm().getMessages().getProgress() != null) {
            try {
                // Locks the progress bar to the form's own step count. For example, step 2 of 4
                // gives (int)(2/4*100) = 50, and step 1 of 3 gives 33 after truncation.
                progressLocked = true;
                ProgressDTO progressDTO = formAction.getForm().getMessages().getProgress();
                LogWrapper.d(TAG, "NEW PROGRESS " + progressDTO.getCurrentStep() + "/" + progressDTO.getTotalSteps());
                updateProgressBar((int) (Float.valueOf(progressDTO.getCurrentStep()) / Float.valueOf(progressDTO.getTotalSteps()) * 100), true);
                progressIndicator.setText(progressDTO.getCurrentStep() + "/" + progressDTO.getTotalSteps());
            } catch (NoSuchFieldError ignored) {}
        }
    }

    /**
     * Adds the action parameters' warning, when present, as an info_message view after the title.
     */
    private void addWarningMessage() {
        if (formAction.getParameters() != null && formAction.getParameters().hasWarning()) {
            View warningView = getLayoutInflater().inflate(R.layout.info_message, messagesTable, false);
            TextView warningMessage = warningView.findViewById(R.id.infoMessage);
            warningMessage.setText(formAction.getParameters().getWarning());
            Util.setKhenshinTypeFace(khenshin, warningMessage);
            messagesTable.addView(warningView);
        }
    }

    private void addInfoMessages() {
        if (formAction.getForm().getMessages() != null && formAction.getForm().getMessages().getInfo() != null && formAction.getForm().getMessages().getInfo().length() > 0) {

            // When infoData entries exist, the info text is treated as a format string whose
            // placeholders are filled from the page, one value per entry in list order.
            if (formAction.getForm().getMessages().getInfoData() != null && formAction.getForm().getMessages().getInfoData().size() > 0) {
                // One slot per infoData entry. fillInfoData writes each slot by the entry's list
                // index, so the order of the values matches the order of the placeholders.
                String[] fieldValues = new String[formAction.getForm().getMessages().getInfoData().size()];
                fillInfoData(formAction.getForm().getMessages().getInfo(), fieldValues, formAction.getForm().getMessages().getInfoData().listIterator());
            } else {
                View infoView = getLayoutInflater().inflate(R.layout.info_message, messagesTable, false);
                TextView infoMessage = infoView.findViewById(R.id.infoMessage);
                infoMessage.setText(formAction.getForm().getMessages().getInfo());
                Util.setKhenshinTypeFace(khenshin, infoMessage);
                messagesTable.addView(infoView);
            }

        }
    }

    /**
     * Walks infoDataList one entry at a time and recurses from the JavaScript callback, so the
     * page evaluations run strictly one after another. Once the iterator is exhausted, the
     * collected values are formatted into mensajeFormateado. For example, "%s de %s" with two
     * entries yields the first page value, " de ", then the second value.
     */
    private void fillInfoData(String mensajeFormateado, String[] data, ListIterator<DataDTO> infoDataList) {
        if (infoDataList.hasNext()) {
            // The index is taken before next() so that it names the entry being read.
            int posicion = infoDataList.nextIndex();
            DataDTO unData = infoDataList.next();
            String code;

            // A selector, with an optional frame, wins over raw code. The generated script
            // concatenates the inner HTML of every match found by KhenshinHelper.findAll.
            if (unData.getSelector() != null && unData.getSelector().length() > 0) {
                String params;
                if (unData.getFrame() != null && unData.getFrame().length() > 0) {
                    params = String.format("'%s', '%s'", unData.getSelector(), unData.getFrame());
                } else {
                    params = String.format("'%s'", unData.getSelector());
                }

                code = String.format("var label = ''; var items = KhenshinHelper.findAll(%s); for (var i = 0; i < items.length; i++) {label += items[i].innerHTML.replace(/&nbsp;/g,' ');}; return label;", params);
            } else if (unData.getCode() != null && unData.getCode().length() > 0) {
                code = unData.getCode();
            } else {
                // An entry with neither a selector nor code leaves its slot null, which
                // String.format prints as "null". The walk then continues with the next entry
                // without evaluating anything.
                LogWrapper.w(TAG, "Coordinate without selector or code: " + posicion);
                data[posicion] = null;
                fillInfoData(mensajeFormateado, data, infoDataList);
                return;
            }

            automaton.webClient.evaluateKhenshinJavascript(code, false, new JavaScriptResult(getClass().getName()) {
                @Override
                public void onResult() {
                    // The result is stored in the slot captured for this entry before recursing,
                    // so later entries cannot overwrite it.
                    data[posicion] = getStringResult();
                    fillInfoData(mensajeFormateado, data, infoDataList);
                }
            });
        } else {
            // cuando ya no hay datos, dibuja el mensaje con los textos encontrados
            runOnUiThread(() -> {
                // Posted to the UI thread because this branch can be reached from inside the
                // JavaScript result callback.
                View infoView = getLayoutInflater().inflate(R.layout.info_message, messagesTable, false);
                TextView infoMessage = infoView.findViewById(R.id.infoMessage);
                infoMessage.setText(String.format(mensajeFormateado, (Object[]) data));
                Util.setKhenshinTypeFace(khenshin, infoMessage);
                messagesTable.addView(infoView);
            });
        }
    }

    private void showParameterError() {
        if (formAction.getParameters() != null && formAction.getParameters().hasError()) {
            // A parameter error is shown as a toast at the top of the screen rather than in the
            // form.
            khenshin.upperToast(formAction.getParameters().get("error"));
        }
    }

    private void setupFields() {
        FieldsDTO fields = formAction.getForm().getFields();

        // Created before the branch so that both the cell chain and the empty-form path commit the
        // same transaction.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (fields != null && fields.size() > 0) {
            LogWrapper.i(TAG, "Going to set up " + fields.size() + " fields");
            setupNextField(fields.listIterator());
        } else {
            LogWrapper.w(TAG, "No fields found! Automaton " + khenshin.currentTask.paymentExternalId);
            fragmentTransaction.commit();
            enableContinueButton();
            loadTechnologyInsideImage();
        }
        // The save-credentials checkbox is offered at most once per session. This happens when the
        // action remembers values, the question has not been asked yet, and credential storage is
        // enabled. The asked flag is set as soon as the box is shown.
        if (formAction.isRememberValues() && !khenshin.isSaveCredentialsAsked() && khenshin.getStoreCredentials()) {
            khenshin.setSaveCredentialsAsked(true);
            rememberValuesCheckBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One step of the asynchronous cell chain. createCell gets the shared iterator and this
     * activity, and addFormField continues the chain by calling back here.
     */
    private void setupNextField(final ListIterator<FormFieldDTO> fields) {
        if (fields.hasNext()) {
            fields.next().createCell(fields,this);
        } else {
            // The callback is registered before the commit, since a committed transaction can no
            // longer be changed. The form table and continue button appear only once every cell
            // has been attached.
            fragmentTransaction.runOnCommit(() -> {
                formTable.setVisibility(View.VISIBLE);
                enableContinueButton();
                loadTechnologyInsideImage();
            });
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Runs on the UI thread because cells may be created off it. Each cell is only added to the
     * pending transaction, and nothing is shown until the final commit.
     */
    public void addFormField(AbstractCell cell, final ListIterator<FormFieldDTO> fieldIterator) {
        runOnUiThread(() -> {
            fragmentTransaction.add(R.id.formTable, cell);
            LogWrapper.i(TAG, "Added field " + cell.getCellId());
            setupNextField(fieldIterator);
        });
    }

    /**
     * Continues the cell chain past a field that yields no cell.
     */
    public void skipFormField(final ListIterator<FormFieldDTO> fieldIterator) {
        runOnUiThread(() -> setupNextField(fieldIterator));
    }

    /**
     * Alternates between hiding the browser and showing it with setBrowserVisible(false), whose
     * listener consumes touches so the page can be viewed but not used.
     */
    private synchronized void toggleBrowser() {
        if (browserVisible) {
            hideBrowser();
        } else {
            setBrowserVisible(false);
        }
    }

    /**
     * Stacks the web view in front of the form. The argument only chooses the touch listener:
     * false installs one that returns true and swallows every touch, while true installs one that
     * returns false and lets touches through.
     */
    private synchronized void setBrowserVisible(boolean blockTouches) {
        View.OnTouchListener validationListener;

        if (!blockTouches) {
            validationListener = (v, event) -> true;
        } else {
            validationListener = (v, event) -> false;
        }

        khenshin.currentWebview.setOnTouchListener(validationListener);

        browserVisible = true;
        webViewHolder.bringToFront();
        rootView.requestLayout();
        rootView.invalidate();
    }

    /**
     * Brings the progress bar, form body and keyboard in front of the web view, in that order, so
     * the keyboard ends up on top.
     */
    public synchronized void hideBrowser() {
        progressBar.bringToFront();
        formBody.bringToFront();
        keyboardHolder.bringToFront();
        browserVisible = false;
        rootView.requestLayout();
        rootView.invalidate();
    }

    @Override
    public synchronized void next() {
        LogWrapper.d(TAG, "next clicked");
        // synchronized together with this flag means repeated taps on continue submit the form at
        // most once.
        if (formSubmitted) {
            return;
        }


        Map<String, String[]> unosUsuario = new HashMap<>();

        // valida que todas las celdas tengan valores correctos
        if (cells != null) {
            // The first cell with a validation error shows its message and takes focus, and
            // nothing is submitted. Valid values are collected under their cell ids.
            for (String cellId : cells.keySet()) {
                AbstractCell unaCelda = cells.get(cellId);
                String validationError = unaCelda.validationError();
                if (validationError == null) {
                    unosUsuario.put(cellId, cells.get(cellId).getValue());
                } else {
                    khenshin.upperToast(validationError);
                    cells.get(cellId).requestFocus();
                    return;
                }
            }
        }

        if (!NetworkTester.BasicNetworkTest(khenshin)) {
            khenshin.upperToast(R.string.noInternetConnection);
            return;
        }

        // Set only after validation and the network check pass, so a failed attempt can be
        // retried.
        formSubmitted = true;
        rememberValuesCheckBox.setVisibility(View.GONE);

        // Saving or removing credentials depends on the checkbox. A checked box stores this form's
        // values under the task's external id, and an unchecked box deletes any values stored for
        // it.
        if (formAction.isRememberValues()) {
            if (rememberValuesCheckBox.isChecked()) {
                khenshin.addCredentials(automaton.task.externalId, unosUsuario);
            } else {
                khenshin.removeStoredCredentials(automaton.task.externalId);
            }
        }
        submitFormData(unosUsuario);
    }

    private void submitFormData(final Map<String, String[]> formData) {
        LogWrapper.d(TAG, "do send data");
        if (nextButton != null) {
            nextButton.setVisibility(View.GONE);
        }
        if (lowerBarButton != null) {
            lowerBarButton.setVisibility(View.GONE);
        }
        if (actionButtonHolder != null) {
            actionButtonHolder.setVisibility(View.GONE);
        }
        // Clearing continueButtonHidden before rebuilding the menu makes onCreateOptionsMenu skip
        // the toolbar continue item.
        if (optionsMenuItem != null) {
            continueButtonHidden = false;
            invalidateOptionsMenu();
        }

        final Runnable sendFormData = () -> formAction.sendFormData(formData);

        final Runnable preTransactionError = () -> khenshin.createErrorAction(getString(R.string.errorTitle),
                getString(R.string.dataError),
                R.layout.khenshin_process_failure,
                Activity.RESULT_CANCELED,
                automaton.task.cancelUrl,
                automaton,
                formAction.getParameters(),
                false,
                "TASK_EXECUTION_ERROR",
                "exception",
                null).run();

        // The action decides which runnable to run: sending the data, or building and running the
        // error action that cancels the task with TASK_EXECUTION_ERROR.
        formAction.checkAndNotifyPreTransaction(sendFormData, preTransactionError);
    }

    @Override
    public void stopPayment() {
                khenshin.currentTask.automaton.stop();
                khenshin.setRunningAutomaton(false);
                // Both branches report USER_CANCELED. The return URL is used once a conciliation
                // request has gone out, and the cancel URL otherwise.
                if (khenshin.isRequestForConciliationSent()) {
                    goToHostApp(automaton.task.returnUrl, Activity.RESULT_CANCELED, "USER_CANCELED");
                } else {
                    goToHostApp(automaton.task.cancelUrl, Activity.RESULT_CANCELED, "USER_CANCELED");
                }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean showedButtons = false;

        SharedPreferences faqPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The toggle-browser item is added only when the shared preference pref_show_how_it_works
        // is true. Its icon is tinted with the primary text color.
        if(faqPrefs.getBoolean("pref_show_how_it_works",false)) {
            MenuItem toggleBrowser = menu.add(0,R.id.toggleBrowser, 0, R.string.toggle);
            Drawable icon = getResources().getDrawable(R.drawable.ic_toggle_browser);
            icon.setColorFilter(getResources().getColor(R.color.khenshin_primary_text), PorterDuff.Mode.MULTIPLY);
            toggleBrowser.setIcon(icon);
            MenuItemCompat.setShowAsAction(toggleBrowser, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            showedButtons = true;
        }
        // Style 0 puts continue in the toolbar, and only while continueButtonHidden is true.
        // submitFormData clears that flag to remove the item.
        if (khenshin.getContinueButtonStyle() == 0 && continueButtonHidden) {
            optionsMenuItem = menu.add(0, R.id.next, 0, R.string.khenshinContinue);
            if (Build.VERSION.SDK_INT >= 26) {
                optionsMenuItem.setContentDescription(getString(R.string.toolbarNextButton));
            }
            MenuItemCompat.setShowAsAction(optionsMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            showedButtons = true;
        }

        // When neither item was added, an empty placeholder item is added so the menu is never
        // empty.
        if (!showedButtons) {
            MenuItemCompat.setShowAsAction(menu.add(0, R.id.none,0,""), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.toggleBrowser) {
            toggleBrowser();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaches the automaton's web view from whatever parent holds it so it can be attached here.
     * An IllegalArgumentException from removeView is ignored.
     */
    public void removeWebView() {
        try {
            if (automaton != null && automaton.webClient != null && automaton.webClient.getWebView() != null && automaton.webClient.getWebView().getParent() != null) {
                ((ViewGroup) automaton.webClient.getWebView().getParent()).removeView(automaton.webClient.getWebView());
            }
        } catch (IllegalArgumentException ignored) {
        }
    }
}
