/*
 * Drives an in-app calculator keyboard for text fields in place of the system soft keyboard.
 * Fields passed to registerEditText show the KhenshinKeyboardView when they gain focus and hide it
 * when they lose focus, and key presses reach onKey, which edits the focused field directly.
 * Operator keys run a left-to-right calculator: applyOperation folds the field's number into a
 * BigDecimal accumulator under the pending operator and writes the result back formatted to
 * decimalPlaces. It also flags the field so the next digit starts a new number. accumulator,
 * pendingOperation and replaceOnInput are shared by all registered fields.
 */
package com.torsania.khenshin.widgets;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatEditText;

import com.torsania.khenshin.KhenshinInterface;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.Util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class KhenshinKeyboard {

    private static final String TAG = KhenshinKeyboard.class.getSimpleName();

    // custom key codes of the calculator layout
    private static final int KEYCODE_DIVIDE = 7001;
    private static final int KEYCODE_MULTIPLY = 7002;
    private static final int KEYCODE_MINUS = 7003;
    private static final int KEYCODE_EQUAL = 7004;
    private static final int KEYCODE_PLUS = 7005;
    /**
     * Operator codes must stay consecutive from KEYCODE_DIVIDE to KEYCODE_EQUAL_NEXT, because
     * onKey recognises operators by that range check.
     */
    private static final int KEYCODE_EQUAL_NEXT = 7006;
    /**
     * Must equal the constant of the same name in KhenshinKeyboardView so that key gets its drawn
     * label.
     */
    private static final int KEYCODE_DECIMAL_SEPARATOR = 8000;

    private final View lowerBar;
    private final ScrollView scrollView;
    private Activity host;

    // state vars
    private KhenshinKeyboardView keyboardView;
    /**
     * Running result; applyOperation cuts it to decimalPlaces digits each time, so later
     * arithmetic keeps that scale.
     */
    private BigDecimal accumulator = BigDecimal.ZERO;
    /**
     * KEYCODE_EQUAL means no operator is waiting; an operator waits here until its second operand
     * has been typed.
     */
    private int pendingOperation = KEYCODE_EQUAL;
    /**
     * Set once a result is shown, so the next digit or separator clears the field instead of
     * extending the result.
     */
    private boolean replaceOnInput = false;

    // operation callback
    private KhenshinInterface engine;

    /**
     * Scale of every result and number of digits used when formatting it.
     */
    private int decimalPlaces;

    /**
     * Fields passed to registerEditText; they use this keyboard, so the system one is not shown
     * for them.
     */
    private final Set<View> registeredFields = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    public KhenshinKeyboard(Activity host, KhenshinKeyboardView kv, int layoutID, KhenshinInterface engine,
                            int decimalPlaces, View lowerBar, ScrollView scrollview) {


        this.host = host;
        this.decimalPlaces = decimalPlaces;
        this.keyboardView = kv;
        this.engine = engine;
        this.lowerBar = lowerBar;
        this.scrollView = scrollview;


        // The layout resource defines the keys; their codes must be digit character codes or one
        // of the constants above.
        this.keyboardView.setKeyboard(new Keyboard(host, layoutID));
        this.keyboardView.setDecimalSeparator(Util.getDecimalSeparator());
        this.keyboardView.setPreviewEnabled(false);
        this.keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onPress(int primaryCode) {

            }

            @Override
            public void onRelease(int primaryCode) {

            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {

                // Only a focused view whose class is exactly AppCompatEditText is edited;
                // subclasses and other views make the key press a no-op.
                View currentFocus = KhenshinKeyboard.this.host.getWindow().getCurrentFocus();

                if (currentFocus == null || currentFocus.getClass() != AppCompatEditText.class) {
                    return;
                }

                final EditText focusedView = (EditText) currentFocus;
                final Editable editable = focusedView.getText();
                Vibrator vibrator = (Vibrator) KhenshinKeyboard.this.host.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(10);

                // get cursor position
                int start = focusedView.getSelectionStart();

                if (primaryCode == Keyboard.KEYCODE_CANCEL) {

                    // clear field
                    editable.clear();
                    // Clearing also resets the calculator, so a half-entered sum does not carry
                    // into the next number.
                    accumulator = BigDecimal.ZERO;
                    replaceOnInput = false;
                    pendingOperation = KEYCODE_EQUAL;

                } else if (primaryCode == Keyboard.KEYCODE_DELETE) {

                    // backspace
                    if (editable != null && start > 0) {
                        // Deletes the character before the cursor; at position 0 nothing happens.
                        editable.delete(start - 1, start);
                    }

                } else if (primaryCode == Keyboard.KEYCODE_DONE) {

                    // next field
                    focusNextField(focusedView);

                } else if (primaryCode >= KEYCODE_DIVIDE && primaryCode <= KEYCODE_EQUAL_NEXT) {

                    // handle pending operations
                    if (primaryCode == KEYCODE_EQUAL_NEXT) {
                        // Moving focus first fires the blur listener from registerEditText on a
                        // registered field, which already applies any waiting operator; the call
                        // below then finds replaceOnInput set and only resets pendingOperation.
                        focusNextField(focusedView);
                        primaryCode = KEYCODE_EQUAL;
                    }
                    // Example for 12 + 3 =: pressing + with nothing pending stores 12 and shows
                    // it; typing 3 clears the field because replaceOnInput is set; pressing = adds
                    // 3 under the pending PLUS and shows 15.
                    applyOperation(focusedView);
                    // An operator pressed right after another replaces it, because applyOperation
                    // returns early while replaceOnInput is set.
                    pendingOperation = primaryCode;
                    // rebuild layout (highlighting state)
                    if (pendingOperation == KEYCODE_EQUAL) {
                        // 0 clears the highlight in KhenshinKeyboardView; any other operator stays
                        // highlighted until it is applied.
                        KhenshinKeyboard.this.keyboardView.setPressedKey(0);
                    } else {
                        KhenshinKeyboard.this.keyboardView.setPressedKey(pendingOperation);
                    }
                } else {
                    if (primaryCode == KEYCODE_DECIMAL_SEPARATOR) {

                        if (replaceOnInput) {
                            // clear field
                            editable.clear();
                            replaceOnInput = false;
                            start = 0;
                        }
                        editable.insert(start, Character.toString(Util.getDecimalSeparator()));

                    } else {
                        if (replaceOnInput) {
                            // clear field
                            editable.clear();
                            replaceOnInput = false;
                            start = 0;
                        }
                        // Digit keys carry their character code, so code 55 inserts "7" at the
                        // cursor.
                        editable.insert(start, Character.toString((char) primaryCode));
                    }
                }

            }

            @Override
            public void onText(CharSequence text) {

            }

            @Override
            public void swipeLeft() {

            }

            @Override
            public void swipeRight() {

            }

            @Override
            public void swipeDown() {

            }

            @Override
            public void swipeUp() {

            }
        });

        host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


    }


    /**
     * Combines accumulator with the field value under pendingOperation and always leaves
     * pendingOperation at KEYCODE_EQUAL; onKey sets the next operator afterwards.
     */
    private void applyOperation(EditText field) {

        if (replaceOnInput) {
            // ignore operational input, just replace on number input
            pendingOperation = KEYCODE_EQUAL;
            return;
        }

        BigDecimal operand = parseFieldValue(field);


        switch (pendingOperation) {
            case KEYCODE_PLUS:
                accumulator = accumulator.add(operand);
                break;
            case KEYCODE_MINUS:
                accumulator = accumulator.subtract(operand);
                break;
            case KEYCODE_MULTIPLY:
                accumulator = accumulator.multiply(operand);
                break;
            case KEYCODE_DIVIDE:
                // A zero divisor is treated as one, so dividing by zero leaves the accumulator
                // unchanged.
                if (operand.compareTo(BigDecimal.ZERO) == 0) {
                    operand = BigDecimal.ONE;
                }
                // The quotient keeps the accumulator's scale and truncates: with decimalPlaces 2,
                // 10.00 / 3 gives 3.33.
                accumulator = accumulator.divide(operand, BigDecimal.ROUND_DOWN);
                break;
            default:
                // With no operator pending, the field value simply becomes the accumulator, as on
                // the first operator press.
                accumulator = operand;
                break;
        }

        // set overflow limit
        if (accumulator.compareTo(BigDecimal.valueOf(Double.MAX_VALUE)) > 0) {
            // Only results above Double.MAX_VALUE are capped; there is no lower bound.
            accumulator = BigDecimal.valueOf(Double.MAX_VALUE);
        }

        accumulator = accumulator.setScale(decimalPlaces, BigDecimal.ROUND_DOWN);

        field.setText(Util.formatNumber(accumulator, decimalPlaces));
        // Cursor goes to the end so further typing appends.
        field.setSelection(field.getText().toString().length());

        replaceOnInput = true;

        pendingOperation = KEYCODE_EQUAL;
    }

    /**
     * Moves focus only when the next view below is an EditText, then asks the input method manager
     * to show input for it unless it is a field of this keyboard; otherwise focus stays.
     */
    private void focusNextField(EditText field) {

        View view = field.focusSearch(View.FOCUS_DOWN);
        if (view != null && (view instanceof EditText)) {
            view.requestFocus();
            if (!registeredFields.contains(view)) {
                InputMethodManager mgr = (InputMethodManager) this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }

    }

    private BigDecimal parseFieldValue(EditText field) {
        String rawInput = field.getText().toString();

        // An empty field counts as zero, so an operator can be pressed before any digits.
        if (rawInput.isEmpty()) {
            return BigDecimal.ZERO;
        } else {
            return Util.parse(rawInput, BigDecimal.ROUND_HALF_UP);
        }
    }

    // view interaction

    private void showKeyboard(View view) {
        // Hides the system keyboard at once and shows the custom one 500 ms later through the
        // engine; removing the lower bar's bottom alignment (rule value 0) stops it pinning to the
        // parent's bottom while the keyboard shows.
        LogWrapper.d(TAG, "SHOW KEYBOARD");
        // hide OS keys
        InputMethodManager imm = (InputMethodManager) this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        engine.postDelayedUIThread(new Runnable() {
            @Override
            public void run() {
                KhenshinKeyboard.this.keyboardView.setVisibility(View.VISIBLE);
                KhenshinKeyboard.this.keyboardView.setEnabled(true);
                if (KhenshinKeyboard.this.lowerBar != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) KhenshinKeyboard.this.lowerBar.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                }
            }
        }, 500);
    }


    private void hideKeyboard() {
        // The scroll position is read before the keyboard disappears and restored 400 ms later,
        // 160 pixels further down, after the lower bar is aligned to the bottom again.
        int scrollPosition = 0;
        if (this.scrollView != null) {
            scrollPosition = this.scrollView.getScrollY();
        }
        this.keyboardView.setVisibility(View.GONE);
        this.keyboardView.setEnabled(false);
        if (this.lowerBar != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.lowerBar.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        if (this.scrollView != null) {
            final int savedScrollPosition = scrollPosition;
            engine.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int scrollOffset = 160;

                    KhenshinKeyboard.this.scrollView.smoothScrollTo(0, savedScrollPosition + scrollOffset);
                }
            }, 400);
        }
    }

    /**
     * Each field that should use this keyboard must pass through here; it wires focus, click and
     * touch listeners and turns off suggestions.
     */
    public void registerEditText(final EditText editText) {
        registeredFields.add(editText);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                LogWrapper.d(TAG, "ONFOCUS " + hasFocus);
                if (hasFocus) {
                    showKeyboard(view);
                } else {
                    hideKeyboard();
                    // autoapply operation on blur
                    if (pendingOperation != KEYCODE_EQUAL) {
                        // Leaving a field with an operator still waiting completes the calculation
                        // in that field and clears the highlight.
                        applyOperation(editText);
                        keyboardView.setPressedKey(0);
                    }
                }
            }
        });

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWrapper.d(TAG, "CLICK ");
                // Clicking also covers a field that already has focus, where no focus change
                // fires.
                showKeyboard(view);
            }
        });

        // Hack alert: we need to capture a click before focus is given to the edittext, ignoring
        // soft input. A bit hacky, because we need to "touch" and restore inputType
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The TYPE_NULL swap and restore happen on the first touch, before the field gets
                // focus; the focus request is queued with runOnUiThread, and returning false
                // leaves the touch to the field's own handling.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    LogWrapper.d(TAG, "TOUCH " + motionEvent);
                    final EditText field = (EditText) view;
                    int save = field.getInputType();
                    field.setInputType(InputType.TYPE_NULL);
                    field.setInputType(save);

                    KhenshinKeyboard.this.host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            field.requestFocus();
                        }
                    });
                }
                return false;
            }
        });
        // The suggestions flag is added to whatever input type the field already has.
        editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Hides the custom and the system keyboard; with no focused view, a new View is made only so
     * there is a view whose window token can be passed.
     */
    public void hideAllKeyboards() {
        // no animation
        hideKeyboard();
        // Keeps the system keyboard hidden whenever the window regains focus.
        host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        InputMethodManager manager = (InputMethodManager) host.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentField = host.getCurrentFocus();
        if (currentField == null) {
            currentField = new View(host);
        }
        manager.hideSoftInputFromWindow(currentField.getWindowToken(), 0);
    }


}
