/*
 * Collects a bank choice and a payer email for a payment passed in through the "EXTRA_PAYMENT"
 * extra, sends both to the server, and passes the returned payment to khenshin to start the
 * automaton. onCreate fills in the email from the payment itself. If the payment has none, it uses
 * the first device account whose name looks like an email, asking for GET_ACCOUNTS first when that
 * permission is missing. It then preselects the stored default bank and wires up the continue
 * control that getContinueButtonStyle selects. bankId holds the current choice and is shared by
 * the picker dialog and submitPayment, while paymentInProgress blocks repeat submissions until a
 * failure callback clears it. Back and Up both cancel, returning to the host app with
 * USER_CANCELED.
 */
package com.torsania.khenshin.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;

import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.domain.ApiCallBack;
import com.torsania.khenshin.domain.Bank;
import com.torsania.khenshin.domain.Payment;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import retrofit2.Call;
import retrofit2.Response;

public class UpdatePaymentActivity extends KhenshinActivity implements EasyPermissions.PermissionCallbacks {
    static private final String TAG = UpdatePaymentActivity.class.getSimpleName();
    /**
     * -1 means no bank has been chosen; submitPayment refuses to send while bankId is negative.
     */
    private int bankId = -1;

    // View
    private EditText bankPicker;
    private TextView bankMessage;
    private EditText payerEmail;

    /**
     * Replaced by the server's response after a successful update, and set to null by
     * cancelPayment when a cancel URL is used.
     */
    private Payment payment;
    /**
     * Set when an update request is sent and cleared only by the failure callbacks, so after a
     * success every further submit is ignored.
     */
    private boolean paymentInProgress = false;

    /**
     * Shows a single-choice dialog of bank names in payment.getBanks() order, so the clicked index
     * maps straight back to the same list position; with a null bank list no dialog opens.
     */
    public void openBankPicker(View v) {
        if (payment.getBanks() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<String> bankNames = new LinkedList<>();
        // Stays 0 when bankId matches no bank, so before any choice (bankId -1) the first bank is
        // shown checked.
        int highlightedElement = 0;

        for (int i = 0; i < payment.getBanks().size(); i++) {
            bankNames.add(payment.getBanks().get(i).getName());

            // bankId is boxed to an Integer for equals, so the ids must match in value and type.
            if (payment.getBanks().get(i).getId().equals(bankId)) {
                highlightedElement = i;
            }
        }

        // Tapping an item selects the bank and closes the dialog at once, with no confirm step;
        // the Cancel button only closes it.
        builder.setSingleChoiceItems(bankNames.toArray(new String[0]), highlightedElement, (dialog, which) -> {
            selectBank(payment.getBanks().get(which));
            LogWrapper.d(TAG, "openBankPicker dismissing");
            dialog.dismiss();
        });

        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setTitle(getString(R.string.posBankSelectMessage));
        builder.show();
    }

    /**
     * The bank's message is shown only when it has non-blank text; a message of "  " hides the
     * message view.
     */
    private void selectBank(Bank b) {
        bankId = b.getId();
        String message = b.getMessage();

        bankPicker.setText(b.getName());

        if (!message.trim().equals("")) {
            bankMessage.setText(message);
            bankMessage.setVisibility(View.VISIBLE);
        } else {
            bankMessage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_payment);

        khenshin.pleaseWait();
        // The hard timeout guards the start, not the user's choice; fetchAndStartAutomaton starts it again.
        khenshin.removeHardTimeout();

        // The rest of onCreate dereferences payment, so the launching intent must carry it.
        payment = (Payment) this.getSerializableExtra("EXTRA_PAYMENT");

        LogWrapper.d(TAG, "Automaton not ready, need bank and email");
        bankPicker = findViewById(R.id.posBankPicker);
        bankMessage = findViewById(R.id.posBankMessage);
        payerEmail = findViewById(R.id.payer_email);

        // Order of email sources: the payment's own email, then a device account if GET_ACCOUNTS
        // is already granted, else a permission request with code 100 whose grant later fills the
        // field in onPermissionsGranted.
        if (!Util.isEmpty(payment.getEmail())) {
            payerEmail.setText(payment.getEmail());
        } else if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            prefillEmail();
        } else {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 100, Manifest.permission.GET_ACCOUNTS)
                    .setRationale(R.string.get_accounts_email_rationale)
                    .setPositiveButtonText(R.string.okLabel).setNegativeButtonText(R.string.cancel).build());
        }

        // Places the cursor after any prefilled text, or at 0 when the field is empty.
        payerEmail.setSelection(payerEmail.getText().length());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar bar = getSupportActionBar();
        assert bar != null;
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(true);

        // Preselects the bank stored by submitPayment through setDefaultBankId; if no bank in the
        // list has that id, bankId stays -1.
        int defaultBankId = khenshin.getDefaultBankId();
        bar.setTitle(R.string.posBankSelectMessage);
        selectBankById(defaultBankId);

        bindPayment(payment);

        // Styles 1 and 2 show an on-screen button, style 0 uses the action-bar item from
        // onCreateOptionsMenu, and any other value adds no continue control in this file.
        if (khenshin.getContinueButtonStyle() == 1) {
            Button button = findViewById(R.id.nextButton);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> submitPayment());
        } else if (khenshin.getContinueButtonStyle() == 2) {
            Button button = findViewById(R.id.lowerBarButton);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> submitPayment());
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
        // Code 100 matches the request made in onCreate; a denial changes nothing and leaves the
        // email field as it was.
        if (requestCode == 100 && list.contains(Manifest.permission.GET_ACCOUNTS)) {
            prefillEmail();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {
    }

    /**
     * Forwards the system result to EasyPermissions, which is what calls onPermissionsGranted or
     * onPermissionsDenied on this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Takes the first account whose name matches Patterns.EMAIL_ADDRESS and stops; with no match
     * the field is left unchanged.
     */
    private void prefillEmail() {
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                payerEmail.setText(account.name);
                return;
            }
        }
    }

    /**
     * A linear search by id; with no match the current selection is kept.
     */
    private void selectBankById(int bankId) {
        if (payment.getBanks() == null) {
            return;
        }
        for (Bank bank : payment.getBanks()) {
            if (bank.getId().equals(bankId)) {
                selectBank(bank);
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only style 0 puts a continue item in the action bar, and onOptionsItemSelected routes it
        // to submitPayment.
        if (khenshin.getContinueButtonStyle() == 0) {
            MenuItemCompat.setShowAsAction(
                    menu.add(Menu.NONE, R.id.next, Menu.NONE, R.string.khenshinContinue),
                    MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.next) {
            submitPayment();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            cancelPayment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does not call super, so Back never simply finishes the activity; cancelPayment decides where
     * to go.
     */
    @Override
    public void onBackPressed() {
        cancelPayment();
    }

    /**
     * Steps run in order: ignore the call if a request is pending, require a bank, mark the
     * request as pending, store the bank as the default, then send.
     */
    private void submitPayment() {
        if (paymentInProgress) {
            return;
        }

        if (bankId < 0) {
            khenshin.toast(getString(R.string.pleaseSelectBank));
            return;
        }

        paymentInProgress = true;

        khenshin.setDefaultBankId(bankId);
        // The return and cancel URLs are kept before the request because the response replaces
        // payment; onSuccessReponse copies them back onto the new object.
        String returnUrl = this.payment.getUrls().getReturn();
        String cancelUrl = this.payment.getUrls().getCancel();

        // Send the selected bank and payer email to the server, then start the automaton with the updated payment
        khenshin.automataApi.updatePayment(payment.getPaymentId(), "" + bankId, payerEmail.getText().toString()).enqueue(new ApiCallBack<Payment>(khenshin) {
            @Override
            public void onSuccessReponse(Call<Payment> call, Response<Payment> response) {
                // The server's payment replaces the local one, and only after its URLs are
                // restored is it passed to fetchAndStartAutomaton.
                UpdatePaymentActivity.this.payment = response.body();
                assert UpdatePaymentActivity.this.payment != null;
                UpdatePaymentActivity.this.payment.getUrls().setReturn(returnUrl);
                UpdatePaymentActivity.this.payment.getUrls().setCancel(cancelUrl);
                UpdatePaymentActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                UpdatePaymentActivity.this.khenshin.fetchAndStartAutomaton(UpdatePaymentActivity.this.payment);
            }

            @Override
            public void onFailure(Call<Payment> call, Throwable t) {
                // Clearing the flag after a network failure or an error response lets the user
                // submit again.
                paymentInProgress = false;
            }

            @Override
            public void onFailureResponse(Call<Payment> call, Response<Payment> response) {
                paymentInProgress = false;
            }
        });
    }

    /**
     * With no payment or no cancel URL, it returns to the host app without a redirect. Otherwise
     * it redirects to the cancel URL and nulls payment, so a second cancel takes the first branch.
     */
    private void cancelPayment() {
        if (payment == null || Util.isEmpty(payment.getUrls().getCancel())) {
            goToHostApp(null, 0, "USER_CANCELED");
        } else {
            String redirectUrl = "" + payment.getUrls().getCancel();
            payment = null;
            goToHostApp(redirectUrl, 0, "USER_CANCELED");
        }
    }
}
