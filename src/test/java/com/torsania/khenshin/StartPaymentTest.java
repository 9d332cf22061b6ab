package com.torsania.khenshin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.activities.UpdatePaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The starts of a payment, through MainApplication and the real activities. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadowWebView.class)
public class StartPaymentTest {

    private HostDriver host;

    @Before
    public void startServer() throws Exception {
        host = new HostDriver("t-login-page");
    }

    @After
    public void stopServer() {
        host.stop();
    }

    private Map<String, String> lastCall(String call) {
        Map<String, String> found = null;
        for (Map<String, String> c : host.server.calls()) {
            if (c.get("call").startsWith(call)) found = c;
        }
        return found;
    }

    @Test
    public void aCompletePaymentRunsItsAutomatonFromTheFirstAction() {
        host.start(HostDriver.paymentIntent("p-complete", null, null));

        assertEquals("start", host.server.calls().stream().filter(c -> c.get("call").equals("notifyOperationEvent/p-complete"))
                .findFirst().get().get("state"));
        assertTrue(host.printed.contains("page: loaded " + host.server.address() + "/bank/login"));
        assertEquals("p-complete", host.khenshin.currentTask.paymentExternalId);
        assertEquals("15990", host.khenshin.currentTask.parameters.get("amount"));
        // the first test passed: the form of the next action is shown
        assertTrue(host.activity() instanceof AutomataFormActivity);
    }

    @Test
    public void aPaymentWithoutBankAndEmailIsCompletedOnTheUpdateScreen() {
        host.start(HostDriver.paymentIntent("p-open", null, null));
        UpdatePaymentActivity update = (UpdatePaymentActivity) host.activity();
        assertTrue(host.printed.get(host.printed.size() - 1).contains("Order 1002 | US$2,500.50"));

        host.click(R.id.nextButton);
        assertEquals(update.getString(R.string.pleaseSelectBank), ShadowToast.getTextOfLatestToast());
        assertNull(lastCall("updatePayment"));

        update.openBankPicker(null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Other bank", shadowOf(picker).getItems()[1].toString());
        shadowOf(picker).clickOnItem(1);
        assertEquals("Transfers are confirmed within a day", ((android.widget.TextView) update.findViewById(R.id.posBankMessage)).getText().toString());

        host.type("payer_email", "not-an-email");
        host.click(R.id.nextButton);
        assertEquals("Invalid e-mail not-an-email", ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity() instanceof UpdatePaymentActivity);

        host.type("payer_email", "bea@example.cl");
        host.click(R.id.nextButton);
        assertEquals("2", lastCall("updatePayment").get("bank.id"));
        assertEquals("bea@example.cl", host.server.payment("p-open").get("email").getAsString());
        assertNotNull(lastCall("automaton/payment/p-open"));
        assertTrue(host.server.calls().stream().anyMatch(c -> c.get("call").equals("notifyOperationEvent/p-open") && "start".equals(c.get("state"))));
    }

    @Test
    public void aPaymentWithoutABankListStillOpensTheUpdateScreen() {
        host.server.payment("p-open").remove("banks");
        host.start(HostDriver.paymentIntent("p-open", null, null));

        assertTrue(host.activity() instanceof UpdatePaymentActivity);
    }

    @Test
    public void theUpdateScreenOutlivesTheHardTimeout() {
        host.start(HostDriver.paymentIntent("p-open", null, null));
        host.idle(61);
        ((UpdatePaymentActivity) host.activity()).openBankPicker(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.type("payer_email", "a@b.cl");
        host.click(R.id.nextButton);

        assertFalse(host.khenshin.hardTimedout);
        assertTrue(host.activity() instanceof AutomataFormActivity);
    }

    @Test
    public void backOnTheUpdateScreenCancelsWithTheCancelUrl() {
        host.start(HostDriver.paymentIntent("p-open", null, null));
        host.activity().onBackPressed();
        host.run();

        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals("USER_CANCELED", host.result.getStringExtra(KhenshinConstants.EXTRA_FAILURE_REASON));
        assertEquals(host.server.address() + "/shop/cancel/p-open", host.result.getStringExtra(KhenshinConstants.EXTRA_INTENT_URL));
    }

    @Test
    public void anAutomatonIdStartsWithItsParametersAndKeepsThePasswordApart() {
        Bundle parameters = new Bundle();
        parameters.putString("username", "ana");
        parameters.putString("password", "secret");
        host.start(HostDriver.paymentIntent(null, "demo", parameters));

        assertEquals("ana", host.khenshin.currentTask.parameters.get("username"));
        assertFalse(host.khenshin.currentTask.parameters.containsKey("password"));
        assertEquals("secret", host.khenshin.getRuntimeParameterOrParameter("password"));
        assertNotNull(lastCall("automaton/demo"));
        assertEquals("start", host.server.calls().stream().filter(c -> c.get("call").startsWith("notifyOperationEvent/"))
                .findFirst().get().get("state"));
    }

    @Test
    public void withNeitherIdTheHostGetsATaskExecutionError() {
        host.start(HostDriver.paymentIntent(null, null, null));

        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals("TASK_EXECUTION_ERROR", host.result.getStringExtra(KhenshinConstants.EXTRA_FAILURE_REASON));
    }

    @Test
    public void aBrowserPaymentIsHandedToTheBrowser() {
        host.start(HostDriver.paymentIntent("p-browser", null, null));

        assertNotNull(host.browser);
        assertEquals(host.server.address() + "/bank/pay?payment=p-browser", host.browser.getData().toString());
        assertNull(lastCall("automaton/"));
    }
}
