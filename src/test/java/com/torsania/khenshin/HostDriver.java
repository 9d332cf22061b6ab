/*
 * Test side only: plays Android's part for the payment flow in Robolectric. A host activity starts
 * StartPaymentActivity for a result; each activity the flow starts is created and shown while
 * the one that started it finishes (the flow forwards the result, so the last screen's result is
 * the host's), the main looper runs while the stand-in server answers on its own threads, and
 * PagePlayer plays the bank page. The device has a screen lock, which the user confirms when the
 * app asks; the user fills forms as each cell asks and may type on the app's own keyboard. It
 * prints each screen's texts, the page's side and the result.
 */
package com.torsania.khenshin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import com.torsania.khenshin.activities.KhenshinActivity;
import com.torsania.khenshin.activities.StartPaymentActivity;
import com.torsania.khenshin.widgets.AbstractCell;
import com.torsania.khenshin.widgets.ImageItem;

import com.google.android.material.textfield.TextInputLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidkeystore.AndroidKeyStoreProvider;
import paymentserver.PaymentServer;

public class HostDriver {

    public final PaymentServer server;
    public final Khenshin khenshin;
    public final PagePlayer page;
    public ActivityController<? extends Activity> current;
    public int resultCode = Integer.MIN_VALUE;
    public Intent result;
    public Intent browser;
    public final List<String> printed = new ArrayList<>();
    private Toast lastToast;
    private Dialog lastDialog;
    private String lastScreen;
    private String lastSnackbar;

    public HostDriver(String passingTests) throws Exception {
        // Android starts the providers the manifest declares; Robolectric leaves that to the test
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "cl.tapp.com.squareup.picasso");
        khenshin = (Khenshin) ((KhenshinApplication) RuntimeEnvironment.getApplication()).getKhenshin();
        int port = new URL(khenshin.getString(R.string.khenshin_automata_api_url)).getPort();
        server = startServer(port);
        page = new PagePlayer(passingTests);
        // the device has a screen lock, which the user confirms when the app asks for it
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // and a keystore, which Robolectric lacks
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The settings name one port: another run on this machine may hold it for a while. */
    private static PaymentServer startServer(int port) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return new PaymentServer(port, new File("stubs/paymentserver/data"));
            } catch (java.net.BindException e) {
                if (attempt == 300) throw e;
                Thread.sleep(1000);
            }
        }
    }

    public static Intent paymentIntent(String paymentId, String automatonId, Bundle parameters) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartPaymentActivity.class);
        if (paymentId != null) intent.putExtra(KhenshinConstants.EXTRA_PAYMENT_ID, paymentId);
        if (automatonId != null) intent.putExtra(KhenshinConstants.EXTRA_AUTOMATON_ID, automatonId);
        if (parameters != null) intent.putExtra(KhenshinConstants.EXTRA_AUTOMATON_PARAMETERS, parameters);
        return intent;
    }

    /** The host starts the payment; the flow runs until it waits for the user or returns. */
    public void start(Intent intent) {
        resultCode = Integer.MIN_VALUE;
        result = null;
        show(Robolectric.buildActivity(StartPaymentActivity.class, intent));
        run();
    }

    private void show(ActivityController<? extends Activity> controller) {
        current = controller;
        controller.setup();
        lastScreen = "screen " + controller.get().getClass().getSimpleName() + ": " + texts(controller.get().getWindow().getDecorView());
        print(lastScreen);
    }

    /** Runs until the flow has returned to the host or nothing moves any more (it waits for the user). */
    public void run() {
        runFor(40, 15000);
        if (resultCode == Integer.MIN_VALUE) {
            String shown = "screen " + current.get().getClass().getSimpleName() + ": " + texts(current.get().getWindow().getDecorView());
            if (!shown.equals(lastScreen)) {
                lastScreen = shown;
                print(shown);
            }
        }
    }

    /** Once the host has its result, the app finishes what it still sends (notices, dumps). */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            page.play(khenshin);
            page.drainLog();
            Thread.sleep(15);
        }
    }

    /** Nothing touched for the given seconds, while the app and the page go on. */
    public void idle(int seconds) {
        print(seconds + " s go by");
        for (int i = 0; i < seconds && resultCode == Integer.MIN_VALUE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            runFor(2, 0);
        }
        run();
    }

    /** Runs until nothing moved for quietRounds rounds, none of them counted while the app waits on the server or works aside (for busyMillis of real time at most). */
    private void runFor(int quietRounds, long busyMillis) {
        int quiet = 0;
        long waited = 0;
        long moved = System.currentTimeMillis();
        for (int i = 0; i < 4000 && resultCode == Integer.MIN_VALUE && quiet < quietRounds; i++) {
            // what the app posted for the next seconds (a retry) is waited for; its timeouts are not
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            if (quiet == quietRounds - 1 && next > 0 && next <= 6000 && waited + next <= 20000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next));
                waited += next;
                quiet = 0;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean stepped = page.play(khenshin) | step();
            for (String line : page.drainLog()) print(line);
            if (stepped) {
                quiet = 0;
                moved = System.currentTimeMillis();
            } else {
                boolean busy = System.currentTimeMillis() - moved < busyMillis && busy();
                if (!busy) quiet++;
                try {
                    // the page answers at once; the stand-in server, on its own threads, a little later
                    // (while the app waits on it, the app's clock goes as fast as the real one)
                    if (busy || quiet > 6) Thread.sleep(busy ? 50 : 15);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Whether the app has a call to the server under way or a task running aside (the automaton's parser). */
    private boolean busy() {
        try {
            java.lang.reflect.Field client = Khenshin.class.getDeclaredField("httpClient");
            client.setAccessible(true);
            return ((okhttp3.OkHttpClient) client.get(khenshin)).dispatcher().runningCallsCount() > 0
                    || ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean step() {
        boolean moved = false;
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            print("toast: " + ShadowToast.getTextOfLatestToast());
            moved = true;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            print("dialog: " + texts(dialog.getWindow().getDecorView()));
            moved = true;
        }
        Activity activity = current.get();
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        if (snackbar != null && snackbar.isShown() && !snackbar.getText().toString().equals(lastSnackbar)) {
            lastSnackbar = snackbar.getText().toString();
            print("snackbar: " + lastSnackbar);
            moved = true;
        }
        // Robolectric keeps one queue of started activities for every context
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
            browser = next;
            print("handed to the browser: " + next.getData());
            moved = true;
        }
        if (next != null && KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL.equals(next.getAction())) {
            print("device asks for the screen lock: " + next.getStringExtra(KeyguardManager.EXTRA_TITLE) + "; the user unlocks");
            shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
            return true;
        }
        if (next != null && next.getComponent() != null) {
            ActivityController<? extends Activity> old = current;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                show(Robolectric.buildActivity(type, next));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (old.get().isFinishing()) {
                old.pause().stop().destroy();
            }
            return true;
        }
        if (activity.isFinishing()) {
            resultCode = shadowOf(activity).getResultCode();
            result = shadowOf(activity).getResultIntent();
            print("host got: " + (resultCode == Activity.RESULT_OK ? "RESULT_OK" : resultCode == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : resultCode)
                    + (result == null ? "" : " " + extras(result)));
            return true;
        }
        return moved;
    }

    private static String extras(Intent intent) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"EXTRA_FAILURE_REASON", "EXTRA_INTENT_URL", "EXTRA_RESULT_MESSAGE"}) {
            text.append(key).append('=').append(intent.getStringExtra(key)).append(' ');
        }
        return text.toString().trim();
    }

    public KhenshinActivity activity() {
        return (KhenshinActivity) current.get();
    }

    /** Types into the field whose id (content description) or hint is given. */
    public void type(String field, String value) {
        EditText edit = find(current.get().getWindow().getDecorView(), field);
        if (edit == null) {
            throw new IllegalArgumentException("No field " + field + " on " + texts(current.get().getWindow().getDecorView()));
        }
        edit.setText(value);
        print("user types " + field + " = " + value);
    }

    /**
     * The user fills a form's cell as its views ask: the parts of the value ("/" between them) go,
     * in order, into its text fields, spinners, check boxes and switches ("true" or "false"), segmented
     * buttons and pickers (by label; an image by the end of its address), and taps on an image
     * ("XxY" in percent of its size, "+" between taps); an empty part leaves a choice alone. Another
     * field is typed into.
     */
    public void fill(String field, String value) {
        View cell = cell(field);
        if (cell == null) {
            type(field, value);
            return;
        }
        List<View> inputs = new ArrayList<>();
        inputs(cell, inputs);
        String[] parts = value.split("/");
        print("user fills " + field + " = " + value);
        for (int i = 0; i < parts.length && i < inputs.size(); i++) {
            View input = inputs.get(i);
            String part = parts[i];
            if (part.isEmpty() && !(input instanceof EditText && input.isFocusable())) continue;
            if (input instanceof RadioGroup) {
                View button = null;
                for (int b = 0; b < ((RadioGroup) input).getChildCount(); b++) {
                    if (((RadioButton) ((RadioGroup) input).getChildAt(b)).getText().toString().equals(part)) button = ((RadioGroup) input).getChildAt(b);
                }
                if (button == null) throw new IllegalArgumentException("No button " + part + " in " + field);
                button.performClick();
            } else if (input instanceof Spinner) {
                Spinner spinner = (Spinner) input;
                int selected = -1;
                for (int item = 0; item < spinner.getCount(); item++) {
                    if (String.valueOf(spinner.getItemAtPosition(item)).equals(part)) selected = item;
                }
                if (selected < 0) throw new IllegalArgumentException("No " + part + " to pick in " + field);
                spinner.setSelection(selected);
            } else if (input instanceof CompoundButton) {
                if (((CompoundButton) input).isChecked() != Boolean.parseBoolean(part)) input.performClick();
            } else if (input instanceof ImageView) {
                for (String tap : part.split("\\+")) {
                    float x = input.getWidth() * Float.parseFloat(tap.split("x")[0]) / 100;
                    float y = input.getHeight() * Float.parseFloat(tap.split("x")[1]) / 100;
                    input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                    input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                    runFor(10, 0);
                }
            } else if (!input.isFocusable()) {
                input.performClick();
                pick((AlertDialog) ShadowDialog.getLatestDialog(), part);
            } else {
                ((EditText) input).setText(part);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The view of the current form's cell of that id, or null. */
    private View cell(String field) {
        for (Fragment fragment : ((FragmentActivity) current.get()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AbstractCell && field.equals(((AbstractCell) fragment).getCellId())) return fragment.getView();
        }
        return null;
    }

    /** Whether the current screen shows that field. */
    public boolean shows(String field) {
        return cell(field) != null || find(current.get().getWindow().getDecorView(), field) != null;
    }

    /** The views of a cell the user acts on, in the order shown. */
    private static void inputs(View view, List<View> inputs) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof RadioGroup || view instanceof Spinner || view instanceof CompoundButton
                || view instanceof ImageView && shadowOf(view).getOnTouchListener() != null
                || view instanceof EditText && (view.isFocusable() || shadowOf(view).getOnClickListener() != null)) {
            inputs.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                inputs(((ViewGroup) view).getChildAt(i), inputs);
            }
        }
    }

    /** Picks the item of a list dialog shown with that label, or an image whose address ends so. */
    private void pick(AlertDialog dialog, String label) {
        ListAdapter items = dialog.getListView().getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItem(i);
            String text = item instanceof ImageItem ? ((ImageItem) item).getUrl() : String.valueOf(item);
            shown.add(text);
            if (text.equals(label) || item instanceof ImageItem && text.endsWith(label)) {
                print("picker: " + String.join(" | ", shown) + (i + 1 < items.getCount() ? " | ..." : ""));
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new IllegalArgumentException("No " + label + " in " + shown);
    }

    /** The user types into a field on the app's own keyboard, key by key. */
    public void typeOnKeyboard(String field, String value) {
        EditText edit = find(current.get().getWindow().getDecorView(), field);
        edit.performClick();
        edit.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        KeyboardView keyboard = current.get().findViewById(R.id.rutkeyboardview);
        if (keyboard.getVisibility() != View.VISIBLE) {
            throw new IllegalStateException("The app's keyboard is not shown for " + field);
        }
        List<String> labels = new ArrayList<>();
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) labels.add(String.valueOf(key.label));
        print("app's keyboard: " + String.join(" ", labels) + "; user presses " + String.join(" ", value.split("")) + " in " + field);
        for (char c : value.toCharArray()) {
            Keyboard.Key pressed = null;
            for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
                if (String.valueOf(c).equals(String.valueOf(key.label))) pressed = key;
            }
            if (pressed == null) throw new IllegalArgumentException("No key " + c + " on the app's keyboard");
            float x = pressed.x + pressed.width / 2f, y = pressed.y + pressed.height / 2f;
            keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(field + " shows " + edit.getText());
    }

    public void click(int id) {
        View view = current.get().findViewById(id);
        print("user clicks " + (view instanceof TextView ? ((TextView) view).getText() : current.get().getResources().getResourceEntryName(id)));
        view.performClick();
        run();
    }

    private static EditText find(View view, String field) {
        if (view instanceof EditText && view.isShown()
                && (field.equals(String.valueOf(view.getContentDescription())) || field.equals(String.valueOf(((EditText) view).getHint()))
                || current(view, field))) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i), field);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean current(View view, String field) {
        try {
            return field.equals(view.getResources().getResourceEntryName(view.getId()));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The texts a person sees in a view tree, in order. */
    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString().trim();
            if (shown.isEmpty() && text.getHint() != null) shown = "[" + text.getHint() + "]";
            if (!shown.isEmpty()) texts.add(shown);
        }
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
            texts.add("[" + ((TextInputLayout) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    public void stop() {
        server.stop();
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
    }
}
