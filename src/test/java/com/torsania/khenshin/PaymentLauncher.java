/*
 * The payments start (README): runs the app in Robolectric with the stand-in payment server and
 * starts a payment the way a host does, printing each screen's texts, the bank page's side and
 * what comes back to the host. Input (system properties):
 *   payment=ID | automaton=ID [params=k=v,...]   what to start (neither: the host gives nothing)
 *   force=true                    EXTRA_FORCE_UPDATE_PAYMENT
 *   bank=ID email=ADDRESS         the update screen's choices, then continue (back=true: go back)
 *   form=id=value,...             the form's values, then continue (stop=true: stop the payment)
 *   pass=T1,T2,...                the tests that pass on the bank's pages, in order
 */
package com.torsania.khenshin;

import android.app.AlertDialog;
import android.os.Bundle;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.activities.ExitActivity;
import com.torsania.khenshin.activities.UpdatePaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadowWebView.class)
public class PaymentLauncher {

    @Test
    public void launch() throws Exception {
        HostDriver host = new HostDriver(System.getProperty("pass", ""));
        Object shown = null;
        try {
            Bundle parameters = null;
            if (System.getProperty("automaton") != null) {
                parameters = new Bundle();
                for (String pair : System.getProperty("params", "").split(",")) {
                    if (pair.contains("=")) parameters.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
            android.content.Intent intent = HostDriver.paymentIntent(System.getProperty("payment"), System.getProperty("automaton"), parameters);
            if (Boolean.getBoolean("force")) intent.putExtra(KhenshinConstants.EXTRA_FORCE_UPDATE_PAYMENT, true);
            host.start(intent);
            for (int round = 0; round < 10 && host.resultCode == Integer.MIN_VALUE; round++) {
                Object before = host.current;
                if (round > 0 && before == shown) {
                    break;
                }
                shown = before;
                if (host.activity() instanceof UpdatePaymentActivity) {
                    updatePayment(host);
                } else if (host.activity() instanceof AutomataFormActivity) {
                    fillForm(host);
                } else if (host.activity() instanceof ExitActivity) {
                    host.click(R.id.nextButton);
                } else {
                    break;
                }
            }
            host.print("server got:");
            for (Map<String, String> call : host.server.calls()) {
                host.print("  " + call);
            }
        } finally {
            host.stop();
        }
    }

    private void updatePayment(HostDriver host) {
        UpdatePaymentActivity activity = (UpdatePaymentActivity) host.activity();
        if (Boolean.getBoolean("back")) {
            host.print("user goes back");
            activity.onBackPressed();
            host.run();
            return;
        }
        String bank = System.getProperty("bank");
        if (bank != null) {
            activity.openBankPicker(null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            CharSequence[] items = shadowOf(dialog).getItems();
            host.print("bank picker: " + String.join(" | ", (CharSequence[]) items));
            int index = 0;
            String bankName = host.server.payment(System.getProperty("payment")).getAsJsonArray("banks").asList().stream()
                    .filter(b -> b.getAsJsonObject().get("id").getAsString().equals(bank))
                    .map(b -> b.getAsJsonObject().get("name").getAsString()).findFirst().orElse("");
            for (int i = 0; i < items.length; i++) {
                if (items[i].toString().equals(bankName)) index = i;
            }
            host.print("user picks " + items[index]);
            shadowOf(dialog).clickOnItem(index);
        }
        if (System.getProperty("email") != null) {
            host.type("payer_email", System.getProperty("email"));
        }
        host.click(R.id.nextButton);
    }

    private void fillForm(HostDriver host) {
        if (Boolean.getBoolean("stop")) {
            host.print("user stops the payment");
            ((AutomataFormActivity) host.activity()).onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            host.print("dialog: " + shadowOf(dialog).getMessage());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.run();
            return;
        }
        for (String pair : System.getProperty("form", "").split(",")) {
            if (pair.contains("=")) host.type(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        host.click(R.id.nextButton);
    }
}
