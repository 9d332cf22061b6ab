/*
 * Test side only: plays Android's part for the payment flow in Robolectric. A host activity starts
 * StartPaymentActivity for a result; each activity the flow starts is created and shown while
 * the one that started it finishes (the flow forwards the result, so the last screen's result is
 * the host's), the main looper runs while the stand-in server answers on its own threads, and
 * PagePlayer plays the bank page. It prints each screen's texts, the page's side and the result.
 */
package com.torsania.khenshin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import com.torsania.khenshin.activities.KhenshinActivity;
import com.torsania.khenshin.activities.StartPaymentActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

    public HostDriver(String passingTests) throws Exception {
        // Android starts the providers the manifest declares; Robolectric leaves that to the test
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "cl.tapp.com.squareup.picasso");
        khenshin = (Khenshin) ((KhenshinApplication) RuntimeEnvironment.getApplication()).getKhenshin();
        int port = new URL(khenshin.getString(R.string.khenshin_automata_api_url)).getPort();
        server = new PaymentServer(port, new File("stubs/paymentserver/data"));
        page = new PagePlayer(passingTests);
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
        show(Robolectric.buildActivity(StartPaymentActivity.class, intent));
        run();
    }

    private void show(ActivityController<? extends Activity> controller) {
        current = controller;
        controller.setup();
        print("screen " + controller.get().getClass().getSimpleName() + ": " + texts(controller.get().getWindow().getDecorView()));
    }

    /** Runs until the flow has returned to the host or nothing moves any more (it waits for the user). */
    public void run() {
        int quiet = 0;
        for (int i = 0; i < 4000 && resultCode == Integer.MIN_VALUE && quiet < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean moved = page.play(khenshin) | step();
            for (String line : page.drainLog()) print(line);
            if (moved) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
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
        // Robolectric keeps one queue of started activities for every context
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
            browser = next;
            print("handed to the browser: " + next.getData());
            moved = true;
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
    }
}
