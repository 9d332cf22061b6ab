/*
 * Final screen of a task, which shows a title and a message and then returns to the host app. The
 * layout, texts, result code, failure reason and target URL come from intent extras. When a
 * payment id is given, a 12-character form of it is appended to the message in three groups of
 * four. Every exit path calls goToHostApp with the same URL, result code and reason. When
 * skip-exit-page is set, that happens at once, without showing anything.
 */
package com.torsania.khenshin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.torsania.khenshin.R;
import com.torsania.khenshin.Task;
import com.torsania.khenshin.Util;

public class ExitActivity extends KhenshinActivity {
    private String title;
    private String intentUrl;
    private String message;
    private int resultCode;
    private String failureReason;
    private String tag2 = ExitActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout comes from the caller, for example a failure layout, and falls back to the
        // success layout.
        setContentView(getIntExtra("EXTRA_LAYOUT_RESOURCE", R.layout.khenshin_process_success));

        title = getStringExtra("EXTRA_TITLE");
        intentUrl = getStringExtra("EXTRA_INTENT_URL");
        message = getStringExtra("EXTRA_MESSAGE");
        String paymentId = getStringExtra("EXTRA_PAYMENT_ID");
        failureReason = getStringExtra("EXTRA_FAILURE_REASON");
        // An absent reason is reported as TASK_FINISHED, and an absent result code as RESULT_OK.
        if (failureReason == null) {
            failureReason = "TASK_FINISHED";
        }
        if (paymentId != null && !paymentId.isEmpty()) {
            // An id that is not exactly 12 characters long is replaced by the first 12 characters
            // of its Util.sha1 digest. The 12 characters are then split 0–4, 4–8 and 8–12. For
            // example, ABCDEFGHIJKL gives ABCD, EFGH and IJKL.
            if (paymentId.length() != 12) {
                paymentId = Util.sha1(paymentId.getBytes()).substring(0, 12);
            }
            message = (message != null ? message : "") + getString(R.string.transactionIdMessage, paymentId.substring(0, 4), paymentId.substring(4, 8), paymentId.substring(8, 12));
        }

        resultCode = getIntExtra("EXTRA_RESULT_CODE", Activity.RESULT_OK);

        // Returns straight to the host app before any toolbar or button setup, so the page is
        // never shown.
        if (khenshin.isSkipExitPage()) {
            goToHostApp(intentUrl, resultCode, failureReason);
            return;
        }

        ActionBar defaultActionBar = getSupportActionBar();
        defaultActionBar.setDisplayUseLogoEnabled(true);
        defaultActionBar.setDisplayHomeAsUpEnabled(false);
        defaultActionBar.setDisplayShowTitleEnabled(false);
        View customNav = LayoutInflater.from(this).inflate(R.layout.khenshin_toolbar_title, null);
        androidx.appcompat.app.ActionBar.LayoutParams layout = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        defaultActionBar.setCustomView(customNav, layout);
        defaultActionBar.setDisplayShowCustomEnabled(true);
        // Keeps the screen on while the result is displayed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Task currentTask = khenshin.currentTask;
        if (currentTask != null) {
            bindTask(currentTask);
        }

        // Style 1 shows the in-layout next button and style 2 the lower-bar button. Either one
        // leaves like the back key. Style 0 uses the toolbar item from onCreateOptionsMenu
        // instead.
        if (khenshin.getContinueButtonStyle() == 1) {
            try {
                Button nextButton = findViewById(R.id.nextButton);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(v -> goToHostApp(intentUrl, resultCode, failureReason));
            } catch (NoSuchFieldError ignored) {}
        } else if (khenshin.getContinueButtonStyle() == 2) {
            try {
                Button lowerBarButton = findViewById(R.id.lowerBarButton);
                lowerBarButton.setVisibility(View.VISIBLE);
                lowerBarButton.setOnClickListener(v -> goToHostApp(intentUrl, resultCode, failureReason));
            } catch (NoSuchFieldError ignored) {}
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            TextView titleView = findViewById(R.id.title);
            // With no title extra, the generic payment-success title is shown.
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setText(getString(R.string.paymentSucessTitle));
            }
        } catch (NoSuchFieldError ignored) {}
        try {
            TextView messageView = findViewById(R.id.message);
            if (message != null) {
                messageView.setText(message);
            }
        } catch (NoSuchFieldError ignored) {}
    }

    @Override
    public void onBackPressed() {
        // Back does not return to earlier task screens. It leaves for the host app with the stored
        // result.
        goToHostApp(intentUrl, resultCode, failureReason);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing in onStop means this screen is not kept around once it is no longer visible.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The finish item is added only for continue style 0, where the in-layout buttons stay
        // hidden.
        if (khenshin.getContinueButtonStyle() == 0) {
            MenuItemCompat.setShowAsAction(menu.add(0, R.id.finish, 0, R.string.khenshinFinish), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.finish) {
            goToHostApp(intentUrl, resultCode, failureReason);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
