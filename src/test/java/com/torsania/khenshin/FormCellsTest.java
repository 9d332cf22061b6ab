/*
 * Exercises the form cells: a "fields" automaton shows one cell of every kind, and HostDriver
 * fills each cell from a "/"-separated value the way a user would. The tests check the script call
 * the page receives, each cell's validation message, the app's own rut keyboard, and values
 * remembered in shared preferences across two payments. Two tests add a single cell to a bare
 * FragmentActivity instead, to check restored and saved values without running the flow.
 */
package com.torsania.khenshin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.activities.ExitActivity;
import com.torsania.khenshin.widgets.AbstractCell;
import com.torsania.khenshin.widgets.SwitchCell;
import com.torsania.khenshin.widgets.WebpayCreditCardCell;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The form's cells: every field kind, their rules, the app's keyboard and remembered values. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadowWebView.class, instrumentedPackages = "com.torsania.khenshin")
public class FormCellsTest {

    /**
     * Four years past the current year, so the card expiry stays in the future whenever the tests
     * run.
     */
    private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 4);
    /**
     * Each entry is field=value, with "/" splitting the value into the cell's inputs in order. For
     * example, "card" fills three inputs (number, "12" plus YEAR as one month-and-year text,
     * code), yet the page receives four values. "keys" taps the image at 10%,20% and then 60%,40%,
     * and "image" picks the item whose address ends in dog.png.
     */
    private static final String[] EVERY_FIELD = {"rut=11.111.111-1", "name=Ana O'Neil", "email=ana@example.cl", "amount=150.5",
            "coordinates=12/34/56", "account=Savings 456", "type=Checking", "when=Later", "challenge=ab/cd", "keys=10x20+60x40",
            "image=dog.png", "map=Valparaíso", "card=4111111111111111/12" + YEAR + "/123", "webpay=4111111111111111/12/" + YEAR + "/123/3 instalments",
            "debit=5555", "terms=true", "save=true", "header=true"};

    private HostDriver host;

    @After
    public void stopServer() {
        // Not every test creates a driver.
        if (host != null) host.stop();
    }

    private void everyField(String passingTests) throws Exception {
        host = new HostDriver(passingTests);
        // No payment id, the "fields" automaton, and an empty parameter bundle.
        host.start(HostDriver.paymentIntent(null, "fields", new Bundle()));
        assertTrue(host.activity() instanceof AutomataFormActivity);
    }

    /**
     * Fills one cell, then returns that cell's validation message, or null if the value is
     * accepted. It fails the test if the form has no cell with that id.
     */
    private String error(String field, String value) {
        host.fill(field, value);
        for (Fragment fragment : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AbstractCell && field.equals(((AbstractCell) fragment).getCellId())) {
                return ((AbstractCell) fragment).validationError();
            }
        }
        throw new AssertionError("No cell " + field);
    }

    @Test
    public void aFormOfEveryFieldKindPutsEachValueIntoThePage() throws Exception {
        everyField("t-login-page,t-logged-in,t-paid");
        for (String pair : EVERY_FIELD) {
            host.fill(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // A single submit sends every cell's value to the page at once.
        host.click(R.id.nextButton);

        // What the page receives is what each cell makes of its input: the name's quote escaped as
        // \', "Savings 456" and "Checking" as '1', "Later" as 'later', the two taps as '****', and
        // the webpay choice as '2'.
        assertTrue(host.printed.stream().anyMatch(l -> l.contains("DemoBank.fill({rut: '11.111.111-1', name: 'Ana O\\'Neil', "
                + "email: 'ana@example.cl', amount: '150.5', coordinates: ['12', '34', '56'], account: '1', type: '1', when: 'later', "
                + "challenge: ['ab', 'cd'], keys: '****', image: '1', map: 'v', card: ['4111111111111111', '12', '" + YEAR + "', '123'], "
                + "webpay: ['4111111111111111', '12', '" + YEAR + "', '123', '2'], debit: '5555', terms: 'true', save: 'true', header: 'true'});")));
        assertTrue(host.activity() instanceof ExitActivity);
        // Showing the form fetched this image from the server.
        assertTrue(host.server.calls().stream().anyMatch(c -> c.get("call").equals("/bank/cat.png")));
        // The runtime parameters keep the name as typed, without the escaping.
        assertArrayEquals(new String[]{"Ana O'Neil"}, host.khenshin.getRuntimeParameters().get("name"));
    }

    @Test
    public void fieldsOfSeveralValuesReachThePageOnADeviceWithArabicDigits() throws Exception {
        everyField("t-login-page,t-logged-in,t-paid");
        for (String pair : EVERY_FIELD) {
            host.fill(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Locale before = Locale.getDefault();
        // An Arabic-script locale is set only around the submit and restored in finally, so later
        // tests keep the usual default.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            host.click(R.id.nextButton);
        } finally {
            Locale.setDefault(before);
        }

        // Even so, the multi-part values reach the page with ASCII digits.
        assertTrue(host.printed.stream().anyMatch(l -> l.contains("coordinates: ['12', '34', '56']")
                && l.contains("challenge: ['ab', 'cd']")));
    }

    @Test
    public void eachCellRejectsWhatItsFieldDoesNotAllow() throws Exception {
        everyField("t-login-page");
        Map<String, String> rejected = new HashMap<>();
        // Keys are field=value in the same "/" form as EVERY_FIELD; an empty value leaves the
        // field blank.
        rejected.put("rut=", "Please fill in every field");
        rejected.put("name=A", "Name must have at least 2 characters");
        rejected.put("name=Ana Maria de los Angeles", "Name must have at most 20 characters");
        rejected.put("email=ana@", "The e-mail is not valid");
        rejected.put("amount=0.5", "Amount must be at least 1.0");
        rejected.put("amount=1500", "Amount can be at most 1000.0");
        rejected.put("coordinates=1/23/45", "Every field must have at least 2 characters");
        rejected.put("coordinates=12/345/67", "Every field must have at most 2 characters");
        rejected.put("challenge=ab/", "Every field must have at least 2 characters");
        rejected.put("image=", "Please fill in every field");
        // This card number differs from the valid one only in its last digit.
        rejected.put("card=4111111111111112/12" + YEAR + "/123", "The card number is not valid");
        // Month 13 makes the expiry date invalid.
        rejected.put("card=4111111111111111/13" + YEAR + "/123", "The expiry date is not valid");
        rejected.put("card=4111111111111111/12" + YEAR + "/12", "The security code is not valid");
        // The message carries the switch label as written, markup included.
        rejected.put("terms=false", "You must accept I accept the <b>terms</b>");
        rejected.put("save=false", "Save this account must be on");
        for (Map.Entry<String, String> entry : rejected.entrySet()) {
            // The -1 limit keeps a trailing empty part, so "rut=" splits into "rut" and "".
            String[] pair = entry.getKey().split("=", -1);
            assertEquals(entry.getKey(), entry.getValue(), error(pair[0], pair[1]));
        }
        // After all the rejections, every value from EVERY_FIELD must pass, with no message.
        for (String pair : EVERY_FIELD) {
            assertNull(pair, error(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1)));
        }
    }

    @Test
    public void theRutIsTypedKeyByKeyOnTheAppsOwnKeyboard() throws Exception {
        host = new HostDriver("t-login-page,t-logged-in,t-paid");
        host.start(HostDriver.paymentIntent("p-complete", null, null));
        // Ten digit keys and then the erase key: the last 2 is removed, leaving nine ones.
        host.typeOnKeyboard("rut", "1111111112⌫");
        host.fill("password", "secret1");
        host.click(R.id.nextButton);

        // The field shows the digits without dots or a dash, and the page gets exactly that text.
        assertTrue(host.printed.contains("rut shows 111111111"));
        assertTrue(host.printed.stream().anyMatch(l -> l.contains("document.getElementById('rut').value = '111111111'")));
    }

    @Test
    public void rememberedValuesAreOfferedOnTheNextPayment() throws Exception {
        host = new HostDriver("t-login-page,t-logged-in,t-paid,t-login-page");
        host.start(HostDriver.paymentIntent("p-complete", null, null));
        host.fill("rut", "11.111.111-1");
        host.fill("password", "secret1");
        // Turns on remembering before the first payment is submitted.
        host.activity().findViewById(R.id.remeberValues).performClick();
        host.run();
        // The first click submits the form; the second leaves the exit screen.
        host.click(R.id.nextButton);
        host.click(R.id.nextButton);
        assertEquals(Activity.RESULT_OK, host.resultCode);
        // kept encrypted
        String kept = host.khenshin.getSharedPreferences(host.khenshin.getPackageName() + "." + KhenshinConstants.KH_SHARED_PREFERENCES_SUFFIX, 0).getAll().toString();
        // The stored preferences name the bank, but the password does not appear in plain text.
        assertTrue(kept.contains("demo-bank") && !kept.contains("secret1"));

        host.start(HostDriver.paymentIntent("p-complete", null, null));
        // By this point, two screen-lock prompts have been printed over the whole test.
        assertEquals(2, host.printed.stream().filter(l -> l.startsWith("device asks for the screen lock")).count());
        assertTrue(host.activity() instanceof AutomataFormActivity);
        // The second payment's form already shows the remembered rut and password under their
        // hints.
        assertTrue(HostDriver.texts(host.activity().getWindow().getDecorView()).contains("[RUT] | 11.111.111-1 | [Password] | secret1"));
    }

    @Test
    public void aRememberedWebpayCardComesBackAsItsCellGaveIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebpayCreditCardCell cell = new WebpayCreditCardCell();
        Map<String, String> share = new HashMap<>();
        share.put("subject", "Order 1001");
        // The cell gets one shared-data map, which carries a subject.
        cell.setSharesData(new Map[]{share});
        // The saved value has four ":"-separated parts; getValue returns them split, with a fifth
        // part "0" added.
        cell.setSavedValue("4111111111111111:12:" + YEAR + ":123");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, cell).commitNow();

        assertArrayEquals(new String[]{"4111111111111111", "12", YEAR, "123", "0"}, cell.getValue());
    }

    @Test
    public void aSwitchKeepsItsStateWhenTheScreenIsRebuilt() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        SwitchCell cell = new SwitchCell();
        cell.label = "Save this account";
        // The tag is how the recreated activity's fragment is found again.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, cell, "save").commitNow();
        ((CompoundButton) cell.getFieldView()).setChecked(true);

        // Recreating destroys the activity and builds it again from its saved state.
        controller.recreate();

        SwitchCell restored = (SwitchCell) controller.get().getSupportFragmentManager().findFragmentByTag("save");
        assertArrayEquals(new String[]{"true"}, restored.getValue());
    }
}
