/*
 * Base activity for every screen of the payment flow: onCreate takes the shared Khenshin object
 * from the application, and subclasses reach it through the khenshin field. Every activity start
 * and finish uses a fade transition. The extra helpers fall back to defaults when the intent or
 * its extras are missing. bindTask and bindPayment fill the common payment summary views, and
 * goToHostApp ends the flow by returning a result to the caller; back cancels with USER_CANCELED
 * unless a subclass overrides it.
 */
package com.torsania.khenshin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torsania.khenshin.AsyncRemoteImageViewLoader;
import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinApplication;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Task;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.domain.Currency;
import com.torsania.khenshin.domain.Payment;

import java.io.Serializable;
import java.math.BigDecimal;

public abstract class KhenshinActivity extends AppCompatActivity {

    public Khenshin khenshin;
    /**
     * Uses the runtime class, so log lines carry the subclass name.
     */
    private final String tag = getClass().getSimpleName();

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Calling overridePendingTransition right after the start or finish replaces the default
        // window animation with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogWrapper.d(getClass().getName(), "CREATE");
        super.onCreate(savedInstanceState);
        // The application must be a KhenshinApplication or this cast throws; subclasses call
        // super.onCreate first so khenshin is set before they use it.
        khenshin = (Khenshin) ((KhenshinApplication) getApplication()).getKhenshin();
    }

    /**
     * Each extra helper returns null or the given default when there is no intent or no extras
     * bundle, so callers must handle the missing value.
     */
    Serializable getSerializableExtra(String key) {
        if(getIntent() == null) return null;
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            return extras.getSerializable(key);
        }
        return null;
    }

    int getIntExtra(String key, int defaultValue) {
        if(getIntent() == null) return defaultValue;
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            return extras.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    String getStringExtra(String key) {
        if(getIntent() == null) return null;
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            return extras.getString(key);
        }
        return null;
    }

    Bundle getBundleExtra(String key) {
        if(getIntent() == null) return null;
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            return extras.getBundle(key);
        }
        return null;
    }

    boolean getBooleanExtra(String key, boolean defaultValue) {
        if(getIntent() == null) return defaultValue;
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            return extras.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Stops the hard timeout, reports failure only for RESULT_CANCELED, then puts the URL,
     * khenshin's result message and the failure reason on this activity's own launch intent and
     * returns that intent as the result before finishing.
     */
    public void goToHostApp(String uri, int resultCode, String failureReason) {
        LogWrapper.d(tag, "GO TO HOST APP, Intent: " + getIntent());
        khenshin.removeHardTimeout();
        if(resultCode == RESULT_CANCELED) {
            khenshin.notifyFailure(failureReason);
        }
        Intent resultIntent = getIntent();
        resultIntent.putExtra("EXTRA_INTENT_URL", uri);
        resultIntent.putExtra("EXTRA_RESULT_MESSAGE", khenshin.getResultMessage());
        resultIntent.putExtra("EXTRA_FAILURE_REASON", failureReason);
        setResult(resultCode, resultIntent);
        finish();
    }

    /**
     * A null task binds nothing; the task image is used unless it is null or empty, in which case
     * the receiver image is used instead.
     */
    void bindTask(Task task) {
        if(task != null) {
            bindPaymentViews((task.imageUrl != null && !task.imageUrl.isEmpty()) ? task.imageUrl : task.receiverImage,
                    task.subject,
                    task.amount,
                    task.currency,
                    task.receiverName,
                    task.name);
        }
    }

    /**
     * The amount passes through double before becoming a BigDecimal, so its decimal form is
     * whatever doubleValue yields.
     */
    void bindPayment(Payment payment) {
        bindPaymentViews(payment.getMerchant().getPictures().getBig(),
                payment.getSubject(),
                BigDecimal.valueOf(payment.getAmount().doubleValue()),
                payment.getMerchant().getCurrency(),
                payment.getMerchant().getName(),
                payment.getAutomatonName());
    }

    /**
     * Each view is set in its own try block: a resource field absent at runtime raises
     * NoSuchFieldError and skips only that view, and a layout without the view returns null, which
     * is skipped too.
     */
    private void bindPaymentViews(String image, String subject, BigDecimal amount, Currency currency, String merchantName, String automatonName) {
        try {
            ImageView merchantImage = (ImageView) findViewById(R.id.merchantImage);
            if(merchantImage != null)
                AsyncRemoteImageViewLoader.downloadSimpleImage(this, merchantImage, image);
        } catch (NoSuchFieldError ignored) {}

        try {
            TextView summary = (TextView) findViewById(R.id.subject);
            if(summary != null)
                summary.setText(subject);
        } catch (NoSuchFieldError ignored) {}

        try {
            TextView amountView  = (TextView) findViewById(R.id.amount);
            if(amountView != null) {
                amountView.setText(Util.formatAmount(amount, currency));
            }
        } catch (NoSuchFieldError ignored) {}

        try {
            TextView merchantNameView  = (TextView) findViewById(R.id.merchantName);
            if(merchantNameView != null)
                merchantNameView.setText(merchantName);
        } catch (NoSuchFieldError ignored) {}
        try {
            TextView paymentMethod  = (TextView) findViewById(R.id.paymentMethod);
            if(paymentMethod != null)
                paymentMethod.setText(automatonName);
        } catch (NoSuchFieldError ignored) {}
    }

    /**
     * Back cancels the whole flow by default; FormActivity and StartPaymentActivity override this.
     */
    @Override
    public void onBackPressed() {
        goToHostApp(null, RESULT_CANCELED, "USER_CANCELED");
    }
}
