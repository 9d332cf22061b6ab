/*
 * First screen of a payment. It renews the hard timeout, shows either a visible progress layout or
 * an invisible one, moves the shared khenshin webview into its own holder and asks khenshin to
 * wait. It then runs an optional device credential check whose outcome only sets the
 * re-authentication flag, and continues either by fetching a payment by id or by starting an
 * automaton with the passed parameters. A fetched payment is sent to the browser, started
 * directly, or handed to UpdatePaymentActivity when data is missing or an update is forced. Back
 * is ignored and progress messages are dropped while this runs.
 */
package com.torsania.khenshin.activities;

import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.domain.ApiCallBack;
import com.torsania.khenshin.domain.Payment;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import retrofit2.Call;
import retrofit2.Response;

public class StartPaymentActivity extends KhenshinActivity {

    private static final String logTag = StartPaymentActivity.class.getSimpleName();

    private Payment payment;

    private LinearLayout webviewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        khenshin.renewHardTimeout("startingAutomaton", true);

        // Fresco must be ready before the progress layout with its drawee view is inflated.
        Fresco.initialize(this);

        // On API 21 and up this makes webviews draw the whole document instead of only the visible
        // part, and it has to be set before any webview is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        // With hideProgressDialogInTransition set, the visible progress layout is used, with the
        // custom animation when a resource id is given; otherwise the invisible layout is used,
        // which still provides webviewHolder.
        if (khenshin.hideProgressDialogInTransition) {
            setContentView(R.layout.progress);

            SimpleDraweeView progressAnimationHolder = ((SimpleDraweeView) findViewById(R.id.progressbarview));
            ProgressBar progressBar = ((ProgressBar) findViewById(R.id.progressbar));

            if(khenshin.progressAnimationResourceId > 0) {
                progressAnimationHolder.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Uri uri = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(khenshin.progressAnimationResourceId))
                        .build();
                AbstractDraweeController ctrl = Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setAutoPlayAnimations(true)
                        .build();
                progressAnimationHolder.setController(ctrl);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressAnimationHolder.setVisibility(View.GONE);
            }
        } else {
            setContentView(R.layout.progress_invisible);
        }
        webviewHolder = (LinearLayout) findViewById(R.id.webviewHolder);
        // The webview is shared across activities, so it is detached from any previous parent
        // first; addView throws when the view already has a parent.
        removeWebviewFromParent();
        WebView wv = khenshin.currentWebview;
        // Sized with fixed constants, not from this screen's size.
        wv.setLayoutParams(new LinearLayout.LayoutParams(KhenshinConstants.WEBVIEW_WIDTH, KhenshinConstants.WEBVIEW_HEIGHT));
        webviewHolder.addView(wv);
        khenshin.pleaseWait();
        checkDeviceCredentials();
    }

    /**
     * An IllegalArgumentException from the removal is ignored, leaving the webview where it was.
     */
    private void removeWebviewFromParent() {
        try {
            if (khenshin.currentWebview != null) {
                if (khenshin.currentWebview.getParent() != null) {
                    ((ViewGroup) khenshin.currentWebview.getParent()).removeView(khenshin.currentWebview);
                }
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The device credential screen is shown only on API 23 or newer, with credential storing
     * enabled and credentials already stored; every other path, including a null credential
     * intent, marks re-authentication as required and continues at once.
     */
    private void checkDeviceCredentials() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(khenshin.getStoreCredentials()) {
                if (khenshin.hasStoredCredentials()) {
                    KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
                    assert keyguardManager != null;
                    Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.unlockDeviceTitle), getString(R.string.unlockDeviceMessage));
                    if (authIntent != null) {
                        startActivityForResult(authIntent, 1006);
                    } else {
                        khenshin.setShouldReauthenticate(true);
                        continuePayment();
                    }
                } else {
                    khenshin.setShouldReauthenticate(true);
                    continuePayment();
                }
            } else {
                khenshin.setShouldReauthenticate(true);
                continuePayment();
            }
        } else {
            khenshin.setShouldReauthenticate(true);
            continuePayment();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Success and failure of the check both continue the payment; only the re-authentication
        // flag differs. Results for other request codes are ignored.
        if(requestCode == 1006) {
            if (resultCode == RESULT_OK) {
                khenshin.setShouldReauthenticate(false);
            } else {
                khenshin.setShouldReauthenticate(true);
            }
            continuePayment();
        }
    }

    /**
     * A payment id takes priority over an automaton id; with neither, the flow returns to the host
     * app with TASK_EXECUTION_ERROR.
     */
    private void continuePayment() {
        khenshin.renewHardTimeout("continuingPayment");
        khenshin.pleaseWait();
        LogWrapper.d(logTag, "CONTINUING PAYMENT");
        String paymentId = getStringExtra("EXTRA_PAYMENT_ID");
        if (paymentId != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            fetchPayment(paymentId, getBooleanExtra("EXTRA_FORCE_UPDATE_PAYMENT", false));
        } else {
            String automatonId = getStringExtra("EXTRA_AUTOMATON_ID");
            if (automatonId != null) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Bundle parameters = getBundleExtra("EXTRA_AUTOMATON_PARAMETERS");
                // A missing password becomes an empty string, and removing it keeps it out of the
                // regular parameter bundle.
                String password = parameters.getString("password", "");
                parameters.remove("password");

                // The password is passed separately from the other automaton parameters
                Bundle secureParameters = new Bundle();
                secureParameters.putString("password", password);
                khenshin.fetchAndStartAutomaton(automatonId, parameters, secureParameters);
            } else {
                goToHostApp(null, RESULT_CANCELED, "TASK_EXECUTION_ERROR");
            }
        }
    }

    /**
     * The request runs asynchronously, so the callback below runs after onCreate has returned;
     * only the success response is handled here.
     */
    private void fetchPayment(String paymentId, boolean forceUpdatePayment) {
        khenshin.automataApi.payment(paymentId).enqueue(new ApiCallBack<Payment>(khenshin) {
            @Override
            public void onSuccessReponse(Call<Payment> call, Response<Payment> response) {
                payment = response.body();
                assert payment != null;
                // When khenshin sends the payment to the browser, this screen just finishes.
                if(StartPaymentActivity.this.khenshin.redirectToBrowser(payment)) {
                    StartPaymentActivity.this.finish();
                } else {
                    // The automaton starts directly only when no update is forced and both bank id
                    // and email are present; otherwise they are completed in
                    // UpdatePaymentActivity.
                    if (!forceUpdatePayment && !Util.isEmpty(payment.getBankId()) && !Util.isEmpty(payment.getEmail())) {
                        LogWrapper.d(logTag, "Automaton ready");
                        StartPaymentActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        StartPaymentActivity.this.khenshin.fetchAndStartAutomaton(payment);
                    } else {
                        Intent updateIntent = new Intent(StartPaymentActivity.this, UpdatePaymentActivity.class);
                        updateIntent.putExtra("EXTRA_PAYMENT", payment);

                        updateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        updateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // FORWARD_RESULT hands the update screen's result to whoever started this
                        // activity, which is why this activity can finish right after starting it.
                        updateIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        StartPaymentActivity.this.startActivity(updateIntent);
                        StartPaymentActivity.this.finish();

                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back navigation is blocked while the payment is starting
    }

    /**
     * This screen has no status text view, so any progress message passed in is discarded.
     */
    public void showProgressMessage(String message) {
        // no Op
    }
}
