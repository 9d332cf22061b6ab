/*
 * The payments start (README): runs the app in Robolectric with the stand-in payment server and
 * starts a payment the way a host does, printing each screen's texts, the bank page's side and
 * what comes back to the host. Input (system properties):
 *   payment=ID | automaton=ID [params=k=v,...]   what to start (neither: the host gives nothing)
 *   force=true                    EXTRA_FORCE_UPDATE_PAYMENT
 *   bank=ID email=ADDRESS         the update screen's choices, then continue (back=true: go back)
 *   form=id=value,...             the forms' values (HostDriver.fill; each form takes its own), then continue
 *   keyboard=ID+ID...             these fields are typed key by key on the app's own keyboard
 *   choose=LABEL                  on the first form, the alternative action of that label instead
 *   remember=true                 tick "remember"; once the host has its result it pays again, and
 *                                 the user leaves the values the forms offer
 *   stop=N                        stop the payment on the N-th form screen (true: the first)
 *   idle=SECONDS                  the first time the app waits, nobody acts for that long
 *   pass=T1,T2,...                the tests that pass on the bank's pages, in order
 */
package com.torsania.khenshin;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.activities.ExitActivity;
import com.torsania.khenshin.activities.UpdatePaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadowWebView.class, instrumentedPackages = "com.torsania.khenshin")
public class PaymentLauncher {

    private int idle = Integer.getInteger("idle", 0);
    private int forms;
    private boolean again;

    @Test
    public void launch() throws Exception {
        HostDriver host = new HostDriver(System.getProperty("pass", ""));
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
            pay(host);
            if (Boolean.getBoolean("remember") && host.resultCode != Integer.MIN_VALUE) {
                host.print("the host starts the same payment again");
                again = true;
                host.start(intent);
                pay(host);
            }
            host.settle();
            host.print("server got:");
            for (Map<String, String> call : host.server.calls()) {
                host.print("  " + call);
            }
        } finally {
            host.stop();
        }
    }

    /** Acts on each screen the flow shows until the host has its result or nothing changes. */
    private void pay(HostDriver host) {
        Object shown = null;
        for (int round = 0; round < 12 && host.resultCode == Integer.MIN_VALUE; round++) {
            if (idle > 0) {
                host.idle(idle);
                idle = 0;
                continue;
            }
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
        AutomataFormActivity form = (AutomataFormActivity) host.activity();
        forms++;
        String stop = System.getProperty("stop", "");
        if (stop.equals(String.valueOf(forms)) || stop.equals("true") && forms == 1) {
            host.print("user stops the payment");
            form.onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            host.print("dialog: " + shadowOf(dialog).getMessage());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.run();
            return;
        }
        String choose = System.getProperty("choose");
        ViewGroup alternatives = form.findViewById(R.id.actionButtonWrapper);
        for (int i = 0; choose != null && forms == 1 && i < alternatives.getChildCount(); i++) {
            if (choose.equals(((Button) alternatives.getChildAt(i)).getText().toString())) {
                host.print("user taps " + choose);
                alternatives.getChildAt(i).performClick();
                host.run();
                return;
            }
        }
        if (form.findViewById(R.id.nextButton).getVisibility() != View.VISIBLE) {
            host.print("user works on the bank's page");
            host.run();
            return;
        }
        for (String pair : System.getProperty("form", "").split(",")) {
            if (!pair.contains("=") || again) continue;
            String field = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            if (!host.shows(field)) continue;
            if (Arrays.asList(System.getProperty("keyboard", "").split("\\+")).contains(field)) {
                host.typeOnKeyboard(field, value);
            } else {
                host.fill(field, value);
            }
        }
        if (Boolean.getBoolean("remember") && form.findViewById(R.id.remeberValues).getVisibility() == View.VISIBLE) {
            host.print("user ticks " + ((CheckBox) form.findViewById(R.id.remeberValues)).getText());
            form.findViewById(R.id.remeberValues).performClick();
            host.run();
        }
        host.click(R.id.nextButton);
    }
}
