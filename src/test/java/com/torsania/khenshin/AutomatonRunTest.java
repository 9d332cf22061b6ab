/*
 * Drives whole payment flows under Robolectric through HostDriver and checks what the host gets
 * back: the result code and extras, the calls the payment server recorded, and the lines the
 * driver printed. Each test builds a fresh driver from a comma-separated list that names, round by
 * round, which page test passes ("-" for none, "+" joining two). toTheForm starts the flow and
 * runs it until the first form waits for the user. signIn and finish then push it through the form
 * and the exit screen, while run and idle advance the main looper and real time. The driver lives
 * in one field that @After stops after every test.
 */
package com.torsania.khenshin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.activities.ExitActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The automaton runs through its actions and forms to the host's result. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadowWebView.class, instrumentedPackages = "com.torsania.khenshin")
public class AutomatonRunTest {

    /**
     * Replaced by every test; it holds the server, the app object, the page player and every
     * printed line.
     */
    private HostDriver host;

    /**
     * Stopping the server frees its port, so the next test's driver can bind the same port again.
     */
    @After
    public void stopServer() {
        host.stop();
    }

    /**
     * Polls up to 100 times at 20 ms, which is about 2 s of real time, then counts every recorded
     * call whose name starts with the prefix. It returns 0 if none arrive in that time. The wait
     * ends at the first match, so a count above one relies on the later calls already being
     * recorded.
     */
    private long calls(String prefix) throws InterruptedException {
        // notifications the flow sends without waiting for the answer may still be on their way
        for (int i = 0; i < 100 && host.server.calls().stream().noneMatch(c -> c.get("call").startsWith(prefix)); i++) {
            // Real sleep, not looper time: the server answers on its own threads.
            Thread.sleep(20);
        }
        return host.server.calls().stream().filter(c -> c.get("call").startsWith(prefix)).count();
    }

    /**
     * Most tests pay with this payment id; the second overload lets a test pick another one.
     */
    private void toTheForm(String passingTests) throws Exception {
        toTheForm("p-complete", passingTests);
    }

    /**
     * The first screen must already be the form; any test that fails earlier stops here.
     */
    private void toTheForm(String payment, String passingTests) throws Exception {
        host = new HostDriver(passingTests);
        // No automaton id and no parameters, so the flow is chosen by the payment alone.
        host.start(HostDriver.paymentIntent(payment, null, null));
        assertTrue(host.activity() instanceof AutomataFormActivity);
    }

    /** The actions the server was told of (sorted: the notices travel side by side). */
    private List<String> states() {
        // Keeps duplicates, so a state reached twice shows twice: for example login appears twice
        // after a retry.
        return host.server.calls().stream().filter(c -> c.get("call").startsWith("notifyOperationEvent/")).map(c -> c.get("state")).sorted().collect(Collectors.toList());
    }

    /**
     * Presses next on the exit screen, which returns the result to the host and ends run().
     */
    private void finish() {
        assertTrue(host.activity() instanceof ExitActivity);
        host.click(R.id.nextButton);
    }

    /**
     * Types the rut and the fixed password "secret1", then submits the form; the flow runs until
     * it waits again.
     */
    private void signIn(String rut) {
        host.type("rut", rut);
        host.type("password", "secret1");
        host.click(R.id.nextButton);
    }

    @Test
    public void aPaymentThatPassesItsTestsEndsOnTheSuccessPage() throws Exception {
        // Round one sees the login page, round two the logged-in page and round three the paid
        // page.
        toTheForm("t-login-page,t-logged-in,t-paid");
        // a secure bank page loads nothing over plain HTTP
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, host.khenshin.currentWebview.getSettings().getMixedContentMode());
        signIn("11.111.111-1");
        // The typed rut reaches the page unchanged, inside the script that fills the field.
        assertTrue(host.printed.stream().anyMatch(l -> l.contains("document.getElementById('rut').value = '11.111.111-1'")));
        assertTrue(host.activity() instanceof ExitActivity);
        host.click(R.id.nextButton);

        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("TASK_FINISHED", host.result.getStringExtra(KhenshinConstants.EXTRA_FAILURE_REASON));
        assertEquals(host.server.address() + "/shop/return/p-complete", host.result.getStringExtra(KhenshinConstants.EXTRA_INTENT_URL));
        assertEquals("Payment p-complete confirmed", host.result.getStringExtra(KhenshinConstants.EXTRA_RESULT_MESSAGE));
        // The completion notice and the success dump are each sent exactly once.
        assertEquals(1, calls("notifyOperationComplete/p-complete"));
        assertEquals(1, calls("/dump/uploadOk"));
    }

    @Test
    public void roundsWithoutAPassingTestAreFollowedByAnotherUntilOnePasses() throws Exception {
        // The first three rounds pass no test, and the fourth finds the login page.
        toTheForm("-,-,-,t-login-page");

        // Four rounds were played, yet only start and login were notified, so the empty rounds
        // send no notice.
        assertEquals(4, host.page.testRounds);
        assertEquals(Arrays.asList("login", "start"), states());
    }

    @Test
    public void aUserActionShowsTheBankPageUntilItsTestPasses() throws Exception {
        toTheForm("t-login-page,t-password-reset,t-login-page");
        ViewGroup alternatives = host.activity().findViewById(R.id.actionButtonWrapper);
        // The first button in the alternatives wrapper is the user action.
        alternatives.getChildAt(0).performClick();
        host.run();

        // Sorted, this list shows the forgot action plus a second pass through start and login
        // once the reset page's round is over.
        assertEquals(Arrays.asList("forgot", "login", "login", "start", "start"), states());
        // The printed page log shows a round that read the reset test's result.
        assertTrue(host.printed.stream().anyMatch(l -> l.startsWith("page: ran") && l.contains("res['t-password-reset']")));
        assertTrue(host.activity() instanceof AutomataFormActivity);
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.nextButton).getVisibility());
    }

    @Test
    public void aPaymentTheBankConfirmsLaterEndsOnTheWarningPage() throws Exception {
        // The third round's pending page leads to the warning screen instead of the success page.
        toTheForm("t-login-page,t-logged-in,t-pending");
        signIn("11.111.111-1");
        assertTrue(host.printed.stream().anyMatch(l -> l.startsWith("screen ExitActivity: Payment in progress | Your bank will confirm the transfer within a day.")));
        finish();

        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals(1, calls("notifyOperationDelayed/p-complete"));
        // A delayed payment sends the delayed notice only, never the completion notice.
        assertEquals(0, host.server.calls().stream().filter(c -> c.get("call").startsWith("notifyOperationComplete")).count());
    }

    @Test
    public void theCompletedOperationIsNotifiedAgainUntilTheServerConfirmsIt() throws Exception {
        // With this payment, the flow resends the completion notice until the server answers it.
        toTheForm("p-slow", "t-login-page,t-logged-in,t-paid");
        signIn("11.111.111-1");
        finish();

        // Three notices were needed before the confirmation came and the result was OK.
        assertEquals(3, calls("notifyOperationComplete/p-slow"));
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("Payment p-slow confirmed", host.result.getStringExtra(KhenshinConstants.EXTRA_RESULT_MESSAGE));
    }

    @Test
    public void aFailureThatAllowsItIsTriedOnceMoreFromTheStart() throws Exception {
        // Both sign-ins hit the busy page; the first one allows a retry from the start, the second
        // one does not.
        toTheForm("t-login-page,t-bank-busy,t-login-page,t-bank-busy");
        signIn("11.111.111-1");
        // While retrying, the app shows the timeout snackbar and goes back to the form.
        assertTrue(host.printed.contains("snackbar: " + host.khenshin.getString(R.string.bankTimeoutRetrying)));
        assertTrue(host.activity() instanceof AutomataFormActivity);
        signIn("11.111.111-1");
        finish();

        assertEquals(Arrays.asList("bank-busy", "bank-busy", "login", "login", "start", "start"), states());
        // When the retry also fails, the host gets RESULT_CANCELED with the cancel URL.
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals(host.server.address() + "/shop/cancel/p-complete", host.result.getStringExtra(KhenshinConstants.EXTRA_INTENT_URL));
    }

    @Test
    public void anOperationTheBankFailsGivesTheHostAResultFailure() throws Exception {
        // The bank pages all pass, but the server reports this payment as failed.
        toTheForm("p-failed", "t-login-page,t-logged-in,t-paid");
        signIn("11.111.111-1");
        finish();

        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals("TASK_RESULT_FAILURE", host.result.getStringExtra(KhenshinConstants.EXTRA_FAILURE_REASON));
        assertEquals("The bank could not make the transfer", host.result.getStringExtra(KhenshinConstants.EXTRA_RESULT_MESSAGE));
    }

    @Test
    public void anActionTheServerDoesNotLetGoAheadEndsOnTheFailurePage() throws Exception {
        // The server refuses this payment's pre-authorization, so the flow stops before
        // confirming.
        toTheForm("p-closed", "t-login-page,t-logged-in,t-paid");
        signIn("11.111.111-1");
        finish();

        assertEquals(1, calls("notifyPreAuthorization/p-closed"));
        assertEquals("TASK_EXECUTION_ERROR", host.result.getStringExtra(KhenshinConstants.EXTRA_FAILURE_REASON));
        // The page's confirm call never runs once the pre-authorization is refused.
        assertFalse(host.printed.stream().anyMatch(l -> l.contains("DemoBank.confirm(")));
    }

    @Test
    public void stoppingOnceTheConciliationRequestWasSentReturnsTheReturnUrl() throws Exception {
        // The code page comes after the pre-authorization notice has been sent.
        toTheForm("t-login-page,t-logged-in,t-code");
        signIn("11.111.111-1");
        assertEquals(1, calls("notifyPreAuthorization/p-complete"));
        host.activity().onBackPressed();
        // The back press opens a confirmation dialog; the positive button confirms the stop.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();

        assertEquals("USER_CANCELED", host.result.getStringExtra(KhenshinConstants.EXTRA_FAILURE_REASON));
        // Cancelled after that notice, the host gets the return URL, not the cancel URL shown in
        // the next stopping test.
        assertEquals(host.server.address() + "/shop/return/p-complete", host.result.getStringExtra(KhenshinConstants.EXTRA_INTENT_URL));
    }

    @Test
    public void aFormLeftAloneEndsWithTheFormTimeout() throws Exception {
        toTheForm("t-login-page");
        // One second past the 300 s form limit that the result message reports.
        host.idle(301);

        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals("FORM_TIMEOUT", host.result.getStringExtra(KhenshinConstants.EXTRA_FAILURE_REASON));
        // A form timeout hands back no URL at all.
        assertNull(host.result.getStringExtra(KhenshinConstants.EXTRA_INTENT_URL));
        assertEquals("{\"payload\":{\"success\":false, \"reason\":\"formTimeout\", \"lastActivity\":\"login\", \"lastFormTime\":300}}",
                host.result.getStringExtra(KhenshinConstants.EXTRA_RESULT_MESSAGE));
    }

    @Test
    public void aBankPageThatNeverPassesItsTestsEndsWithTheGeneralTimeout() throws Exception {
        // Only round one passes a test, so after sign-in no page is ever recognised.
        toTheForm("t-login-page");
        signIn("11.111.111-1");
        finish();

        assertTrue(host.printed.stream().anyMatch(l -> l.startsWith("screen ExitActivity: " + host.khenshin.getString(R.string.errorTitle))));
        assertEquals("TASK_EXECUTION_ERROR", host.result.getStringExtra(KhenshinConstants.EXTRA_FAILURE_REASON));
        assertEquals(Arrays.asList("login", "start"), states());
        // The general timeout uploads an error dump once.
        assertEquals(1, calls("/dump/uploadError"));
    }

    @Test
    public void theHardTimeoutEndsAStartThatTakesTooLong() throws Exception {
        // An empty list passes no test in any round, so the start never finishes.
        host = new HostDriver("");
        host.start(HostDriver.paymentIntent("p-late", null, null));
        // 61 s of looper time go by, enough for the hard timeout to end the flow.
        host.idle(61);
        finish();

        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals("TASK_EXECUTION_ERROR", host.result.getStringExtra(KhenshinConstants.EXTRA_FAILURE_REASON));
        assertTrue(host.khenshin.hardTimedout);
    }

    @Test
    public void theErrorOfAPassingTestIsShownWithTheFormItLeadsBackTo() throws Exception {
        // The second round's wrong-password page shows its error and leads back to the form.
        toTheForm("t-login-page,t-wrong-password");
        signIn("11.111.111-1");

        assertEquals("Your password was not accepted, please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity() instanceof AutomataFormActivity);
        // Login appears twice: once for the first form and once for the form shown again.
        assertEquals(Arrays.asList("login", "login", "start"), states());
    }

    @Test
    public void aBadRutShowsItsMessageAndTheFormStays() throws Exception {
        toTheForm("t-login-page");
        // The check digit 2 does not match this rut, so the form rejects it before anything is
        // sent.
        signIn("11.111.111-2");

        assertEquals(host.activity().getString(R.string.invalidRut), ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity() instanceof AutomataFormActivity);
    }

    @Test
    public void twoPassingTestsStopTheAutomatonWithADump() throws Exception {
        // In round two, the logged-in and login-error tests both pass.
        toTheForm("t-login-page,t-logged-in+t-login-error");
        signIn("11.111.111-1");
        assertTrue(host.activity() instanceof ExitActivity);
        host.click(R.id.nextButton);

        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals("TASK_EXECUTION_ERROR", host.result.getStringExtra(KhenshinConstants.EXTRA_FAILURE_REASON));
        assertEquals(1, calls("/dump/uploadError"));
        // The dump names the action whose tests disagreed.
        assertTrue(host.server.dumps().get(0).contains("more than one positive result in tests of action: login"));
        // Besides the dump, the server gets a failure notice.
        assertEquals(1, calls("notifyOperationFailure/p-complete"));
    }

    @Test
    public void anErrorActionShowsTheFailurePage() throws Exception {
        toTheForm("t-login-page,t-login-error");
        signIn("11.111.111-1");

        // The error action's title and text are on the exit screen before the user leaves it.
        assertTrue(host.printed.stream().anyMatch(l -> l.startsWith("screen ExitActivity: Could not sign in | Your bank did not accept your RUT or password.")));
        host.click(R.id.nextButton);
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals(host.server.address() + "/shop/cancel/p-complete", host.result.getStringExtra(KhenshinConstants.EXTRA_INTENT_URL));
    }

    @Test
    public void stoppingOnTheFormCancelsWithTheCancelUrl() throws Exception {
        // Stopping on the first form, before any pre-authorization, falls back to the cancel URL.
        toTheForm("t-login-page");
        host.activity().onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();

        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals("USER_CANCELED", host.result.getStringExtra(KhenshinConstants.EXTRA_FAILURE_REASON));
        assertEquals(host.server.address() + "/shop/cancel/p-complete", host.result.getStringExtra(KhenshinConstants.EXTRA_INTENT_URL));
    }

    @Test
    public void aJavascriptLibraryIsDownloadedOnceThenReadFromTheCache() throws Exception {
        toTheForm("t-login-page");
        // Reaching the form downloads the bank's script library once.
        assertEquals(1, calls("/js/version/demo-bank-1"));

        // Asking for the library again returns its code without another request.
        String code = host.khenshin.getJavascriptLibVersionCode("demo-bank-1", true);
        assertTrue(code.contains("var DemoBank"));
        assertEquals(1, calls("/js/version/demo-bank-1"));
    }
}
