/*
 * Base screen for the form steps of the payment flow. setupViews builds the toolbar with either a
 * browser bar or a title, the terms line, the remember-values checkbox, the custom keyboard and
 * the progress widgets, then binds the current task from the shared khenshin object. Subclasses
 * supply next and stopPayment: the toolbar next item, the in-form next button and the lower bar
 * button all call next, while the home button and back both open a confirmation dialog before
 * stopPayment. The form and a progress panel swap visibility through showProgressMessage and
 * hideProgressMessage, and enableContinueButton ends by hiding the panel. Checking remember-values
 * can require a device credential check, whose result returns through onActivityResult.
 */
package com.torsania.khenshin.activities;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.torsania.khenshin.AsyncRemoteImageViewLoader;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Task;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.widgets.AbstractCell;
import com.torsania.khenshin.widgets.KhenshinKeyboard;
import com.torsania.khenshin.widgets.KhenshinKeyboardActivity;
import com.torsania.khenshin.widgets.KhenshinKeyboardView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class FormActivity extends KhenshinActivity implements KhenshinKeyboardActivity {

    private static final String logTag = FormActivity.class.getSimpleName();

    Button lowerBarButton;
    Button nextButton;
    private KhenshinKeyboardView keyboardView;
    private KhenshinKeyboard keyboard;

    View rootView;
    ScrollView formBody;

    /**
     * Cells keyed by their cell id; the map is created on the first putCell, so it stays null
     * until a cell is added.
     */
    Map<String, AbstractCell> cells;

    private View progressStatusContainer;
    private TextView progressStatusMessageView;

    LinearLayout keyboardHolder;

    TableLayout messagesTable;
    View formTable;

    protected ProgressBar progressBar;
    private ProgressBar indeterminateProgressBar;
    private SimpleDraweeView progressDraweeView;
    private View progressIndeterminatedWrapper;
    TextView progressIndicator;

    Task task;

    private TextView domainView;
    private TextView pathView;
    private TextView protocolView;
    private TextView acceptTermsView;
    /**
     * Set by enableContinueButton when the configured style is 0, meaning neither continue button
     * is shown.
     */
    boolean continueButtonHidden;
    /**
     * While true, updateProgressBar ignores every update that is not flagged as receiving a file.
     */
    boolean progressLocked;
    MenuItem optionsMenuItem;
    CheckBox rememberValuesCheckBox;

    /**
     * Must run after KhenshinActivity.onCreate has set khenshin, since it reads the current task,
     * display options and progress animation resource from it. Fresco is initialized before
     * setContentView because the layout holds SimpleDraweeView widgets, which need it when
     * inflated.
     */
    void setupViews() {
        Fresco.initialize(this);
        setContentView(R.layout.form_action);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) setSupportActionBar(toolbar);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        assert toolbar != null;

        // The stop icon is tinted with the toolbar text color by multiplying and used as the
        // navigation icon; its press arrives as android.R.id.home in onOptionsItemSelected.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_stop);
        drawable.setColorFilter(getResources().getColor(R.color.khenshin_toolbar_text), PorterDuff.Mode.MULTIPLY);

        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationContentDescription(R.string.toolbarStopButton);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // urlUpdated checks this same flag before writing to the protocol, domain and path views.
        if(khenshin.isShowBrowserBar()) {
            toolbar.addView(LayoutInflater.from(this).inflate(R.layout.browser_bar, null), new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        } else {
            toolbar.addView(LayoutInflater.from(this).inflate(R.layout.khenshin_toolbar_title, null), new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        }

        // The terms line, technology image and payment summary bound below all read this field, so
        // it must be set before them.
        task = khenshin.currentTask;

        domainView = ((TextView)findViewById(R.id.bankDomain));
        pathView = ((TextView)findViewById(R.id.bankPath));
        protocolView = ((TextView)findViewById(R.id.bankProtocol));
        Util.setKhenshinTypeFace(khenshin, new TextView[]{domainView, pathView, protocolView});
        acceptTermsView = ((TextView)findViewById(R.id.acceptTermsView));

        updateAcceptTerms();
        loadTechnologyInsideImage();

        bindTask(task);

        rememberValuesCheckBox = (CheckBox) findViewById(R.id.remeberValues);
        // Only checking the box, on API 23 or newer, and only when re-authentication is required,
        // opens the device credential screen; its result comes back under request code 1006 in
        // onActivityResult. If no credential intent is available, re-authentication stays required
        // and the box is unchecked again.
        rememberValuesCheckBox.setOnClickListener(view -> {
            if(((CheckBox)view).isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(khenshin.shouldReauthenticate()) {
                    KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
                    Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.unlockDeviceTitle), getString(R.string.unlockDeviceMessage));
                    if (authIntent != null) {
                        startActivityForResult(authIntent, 1006);
                    } else {
                        khenshin.setShouldReauthenticate(true);
                        rememberValuesCheckBox.setChecked(false);
                    }
                }
            }
        });
        // The initial state shows whether credentials are stored for this task's externalId;
        // setChecked does not fire the click listener, so it never opens the credential screen.
        rememberValuesCheckBox.setChecked(khenshin.hasStoredCredentials(task.externalId));

        formBody = ((ScrollView) findViewById(R.id.formBody));

        rootView = findViewById(R.id.rootView);
        keyboardView = (KhenshinKeyboardView) findViewById(R.id.rutkeyboardview);
        // lowerBarButton is passed as it stands now; it is only assigned in enableContinueButton,
        // so the keyboard gets null unless that ran earlier.
        keyboard = new KhenshinKeyboard(this, keyboardView, R.xml.rutkeyboard, khenshin, 0, lowerBarButton, formBody);

        progressStatusContainer = findViewById(R.id.progress_status);
        progressStatusMessageView = (TextView) findViewById(R.id.progress_status_message);
        Util.setKhenshinTypeFace(khenshin, progressStatusMessageView);
        messagesTable = (TableLayout) findViewById(R.id.messagesTable);
        formTable = findViewById(R.id.formTable);
        progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
        indeterminateProgressBar = (ProgressBar) findViewById(R.id.progress_indeterminated);
        progressDraweeView = (SimpleDraweeView) findViewById(R.id.progress_indeterminated_drawee);
        progressIndeterminatedWrapper = findViewById(R.id.progress_indeterminated_drawee_wrapper);
        progressIndicator = (TextView) findViewById(R.id.progress_indicator);
        keyboardHolder = (LinearLayout) findViewById(R.id.keyboardHolder);

        Util.setKhenshinTypeFace(khenshin, progressIndicator);

        // A positive resource id replaces the stock spinner with an animated drawable loaded
        // through a res URI whose path is that id, and also hides the text status message.
        if(khenshin.progressAnimationResourceId > 0) {
            indeterminateProgressBar.setVisibility(View.GONE);
            progressDraweeView.setVisibility(View.VISIBLE);
            Uri uri = new Uri.Builder()
                    .scheme("res")
                    .path(String.valueOf(khenshin.progressAnimationResourceId))
                    .build();
            AbstractDraweeController ctrl = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)
                    .build();
            progressDraweeView.setController(ctrl);

            progressStatusMessageView.setVisibility(View.GONE);

        } else {
            indeterminateProgressBar.setVisibility(View.VISIBLE);
            progressDraweeView.setVisibility(View.GONE);
        }
    }

    /**
     * Style 1 shows the in-form next button, 2 shows the lower bar button, 0 shows neither and
     * sets continueButtonHidden; any other value changes no button. invalidateOptionsMenu then has
     * the options menu rebuilt with the current state.
     */
    protected void enableContinueButton() {
        if (khenshin.getContinueButtonStyle() == 1) {
            nextButton = (Button) findViewById(R.id.nextButton);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(view -> next());
            Util.setKhenshinTypeFace(khenshin, nextButton);
        } else if (khenshin.getContinueButtonStyle() == 2) {
            lowerBarButton = (Button) findViewById(R.id.lowerBarButton);
            lowerBarButton.setVisibility(View.VISIBLE);
            lowerBarButton.setOnClickListener(view -> next());
            Util.setKhenshinTypeFace(khenshin, lowerBarButton);
        } else if (khenshin.getContinueButtonStyle() == 0) {
            continueButtonHidden = true;
        }
        invalidateOptionsMenu();

        hideProgressMessage();
    }

    /**
     * Opens the contract only when the task has a non-empty one; otherwise the tap does nothing.
     */
    public synchronized void showTerms(View view) {
        if(task != null && task.contract != null && !task.contract.isEmpty()) {
            khenshin.openModalDocumentViewer(task.contract);
        }

    }

    public abstract void next();

    /**
     * Splitting on '/' gives the scheme with its colon at index 0, an empty string at 1, the host
     * at 2 and the path segments after that; for host h with segments a and b, the domain view
     * gets h and the path view gets '/a/b'. A null or empty URL, or a hidden browser bar, leaves
     * the views unchanged.
     */
    public void urlUpdated(String url) {
        if(khenshin.isShowBrowserBar()) {
            if (url != null && !url.isEmpty()) {
                String[] urlParts = url.split("/");
                StringBuilder pathString = new StringBuilder();
                for (int i = 3; i < urlParts.length; i++) {
                    pathString.append("/").append(urlParts[i]);
                }
                // Any scheme starting with https, in any case, gets the secure color and icon;
                // every other scheme is shown as plain http with no icon.
                if (urlParts[0].toLowerCase(Locale.ENGLISH).startsWith("https")) {
                    protocolView.setText("https");
                    protocolView.setTextColor(getResources().getColor(R.color.secure));
                    protocolView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secure_url, 0, 0, 0);
                } else {
                    protocolView.setText("http");
                    protocolView.setTextColor(getResources().getColor(R.color.primary_dark_material_dark));
                    protocolView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // A URL without '//' splits into fewer than three parts, so the domain keeps its
                // previous text while the path is still updated.
                if (urlParts.length > 2) {
                    domainView.setText(urlParts[2]);
                }

                pathView.setText(pathString.toString());
            }
        }
    }

    /**
     * Shows the HTML-formatted acceptance text only when the task has a non-empty contract, the
     * same condition showTerms checks.
     */
    private void updateAcceptTerms() {
        if(task != null && task.contract != null && !task.contract.isEmpty()) {
            LogWrapper.i(logTag, "SHOWING ACCEPT TERMS");
            acceptTermsView.setVisibility(View.VISIBLE);
            String acceptTerms = getString(R.string.acceptTermsText);
            acceptTermsView.setText(Html.fromHtml(acceptTerms));
            Util.setKhenshinTypeFace(khenshin, acceptTermsView);
        } else {
            LogWrapper.i(logTag, "HIDING ACCEPT TERMS");
            acceptTermsView.setVisibility(View.GONE);
        }
    }

    /**
     * When the view exists but the task has no image URL, the view is hidden; when the view is
     * absent, nothing is done.
     */
    private void loadTechnologyInsideImage() {
        ImageView technologyInsideImage = (ImageView) findViewById(R.id.technologyInside);
        if(technologyInsideImage != null && task != null && task.technologyInsideURL != null && !task.technologyInsideURL.isEmpty()) {
            AsyncRemoteImageViewLoader.downloadSimpleImage(this, technologyInsideImage, task.technologyInsideURL);
        } else {
            if(technologyInsideImage != null)
                technologyInsideImage.setVisibility(View.GONE);
        }
    }

    @Override
    public KhenshinKeyboard getKhenshinKeyboard() {
        return keyboard;
    }

    /**
     * With an animation resource the drawee wrapper is shown and brought to the front, otherwise
     * the text status container is shown; the form, messages and terms line are hidden in both
     * cases.
     */
    public void showProgressMessage(String message) {
        progressStatusMessageView.setText(message);
        formTable.setVisibility(View.GONE);
        messagesTable.setVisibility(View.GONE);
        acceptTermsView.setVisibility(View.GONE);

        if(khenshin.progressAnimationResourceId > 0) {
            progressIndeterminatedWrapper.setVisibility(View.VISIBLE);
            progressIndeterminatedWrapper.bringToFront();
        } else {
            progressStatusContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the text status container and animation wrapper, shows the form and messages again,
     * and shows the terms line when the task has a contract.
     */
    void hideProgressMessage() {
        progressStatusContainer.setVisibility(View.GONE);
        progressIndeterminatedWrapper.setVisibility(View.GONE);
        formTable.setVisibility(View.VISIBLE);
        messagesTable.setVisibility(View.VISIBLE);
        updateAcceptTerms();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmStop();
            return true;
        } else {
            if (item.getItemId() == R.id.next) {
                next();
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }
    }
    /**
     * Both the toolbar stop button and back open this dialog; only the positive button calls
     * stopPayment, and the negative one just dismisses it.
     */
    private void confirmStop() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.stopPayment, (dialogInterface, i) -> stopPayment());

        builder.setNegativeButton(R.string.stopPaymentNoThanks, (dialogInterface, i) -> {});
        builder.setMessage(R.string.stopPaymentQuestion);
        builder.create().show();
    }

    abstract void stopPayment();

    @Override
    public void onBackPressed() {
        confirmStop();
    }

    /**
     * Any result except an OK for request 1006, including results for other request codes, makes
     * re-authentication required again and unchecks remember-values, so values are kept only after
     * a confirmed credential.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1006 && resultCode == RESULT_OK) {
            khenshin.setShouldReauthenticate(false);
        } else {
            khenshin.setShouldReauthenticate(true);
            rememberValuesCheckBox.setChecked(false);
        }
    }

    /**
     * Synchronized so the lazy creation of the map and the put happen together; a cell whose id is
     * already present replaces the earlier one.
     */
    public synchronized void putCell(AbstractCell cell) {
        if(cells == null) cells = new HashMap<>();
        cells.put(cell.getCellId(), cell);
    }

    public void setProgressBarProgress(int value) {
        updateProgressBar(value, false);
    }

    /**
     * Scales a percentage to the bar's maximum: with max 1000, an input of 50 gives 500. When
     * unlocked, a scaled value of exactly 100 is set to 0, so with max 100 an input of 100 shows
     * an empty bar, and with max 1000 an input of 10 also does.
     */
    void updateProgressBar(int valuePercent, boolean recevingFile) {
        if(!progressLocked || (progressLocked && recevingFile)) {
            int scaled = (int) (progressBar.getMax() * (valuePercent / 100.0));
            LogWrapper.d(logTag, "PROGRESS IN BAR " + progressBar.getMax() + " -- " + valuePercent + " -- " + scaled);
            if(scaled == 100 && !progressLocked) scaled = 0;
            progressBar.setProgress(scaled);
        }
    }
}
