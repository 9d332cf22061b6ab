/*
 * Single-line text form cell: onCreateView inflates the field, fills it from the default value or
 * else the saved value, and adds a watcher that rewrites the text as the prefix followed by the
 * value without it. getSanitizedValue and formatValue hold that prefix logic and are used both
 * when the view is built and on every edit. setHint, setEmail and setLabel are only read in
 * onCreateView, so they must run before it, while the prefix is read live by the watcher. getValue
 * and validationError read the EditText directly, so they need the view to exist.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.activities.FormActivity;
import com.google.android.material.textfield.TextInputLayout;

public class TextCell extends AbstractCell {

    private static final String TAG = TextCell.class.getSimpleName();

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    private String defaultValue;

    public boolean isEmail() {
        return email;
    }

    public void setEmail(boolean email) {
        this.email = email;
    }

    private boolean email;
    /**
     * Lower length limit for validationError; 0 or less turns the check off.
     */
    private int minLength;

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }
    /**
     * Upper length limit for validationError; 0 or less turns the check off.
     */
    private int maxLength;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    // 'label' is set as hint on the TextInputLayout, or on the field itself when there is none
    protected String label;

    protected EditText valueField;
    TextInputLayout inputLayout;

    protected String hint;
    protected TextView hintLabel;
    private String prefix;
    private String format;
    /**
     * Text length after the last cursor adjustment, compared with the new length to decide whether
     * the cursor shifts.
     */
    private int previousLength;

    /**
     * Layout inflated by onCreateView; the code copes with it lacking the TextInputLayout, but it
     * must contain valueField, and it needs hintLabel when a hint is set.
     */
    int layoutResId = R.layout.khenshin_text_field;

    @Override
    public View getFieldView() {
        return this.valueField;
    }
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Only the label is restored here; the typed value is read from getSavedValue in
        // onCreateView.
        if (savedState != null) {
            this.label = savedState.getString("label");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =inflater.inflate(this.layoutResId, container, false);

        this.valueField = (EditText)v.findViewById(R.id.valueField);
        this.valueField.setContentDescription(this.getCellId());
        this.hintLabel = (TextView) v.findViewById(R.id.hintLabel);
        this.inputLayout = (TextInputLayout)v.findViewById(R.id.valueFieldTextInputLayout);

        Util.setKhenshinTypeFace(this.app, this.valueField);
        Util.setKhenshinTypeFace(this.app, this.inputLayout);

        if( this.label != null ) {
            if( this.inputLayout != null ) {
                this.inputLayout.setHint(label);
            } else {
                this.valueField.setHint(label);
            }
        }
        if( this.hint != null && !this.hint.isEmpty() ) {
            this.hintLabel.setVisibility(View.VISIBLE);
            this.hintLabel.setText(this.hint);

            Util.setKhenshinTypeFace(this.app, this.hintLabel);
        }

        // A default value wins over a saved one; append leaves the cursor after the inserted text.
        if( this.getDefaultValue() != null ) {
            this.valueField.append(this.getDefaultValue());
        } else if (this.getSavedValue() != null) {
            this.valueField.append(this.getSavedValue());
        }

        // The watcher is added further down, so this one prefix rewrite is done by hand: with
        // prefix "$", a default of "12" becomes "$12", and a value of just "$" is emptied.
        String val = this.valueField.getText().toString();
        if( val != null && !val.equals("") ) {
            // only the prefix is left, so clear the field
            if( "".equals(this.getSanitizedValue()) ) {
                this.valueField.setText("");
            }
            else {
                this.valueField.setText(formatValue());
            }
        }
        // Baseline for the watcher's cursor logic, taken after the initial rewrite.
        this.previousLength = this.valueField.getText().length();

        // Email replaces the input type outright, so it is neither masked nor word-capitalised;
        // the other cases OR their flags onto the type from the layout.
        if (this.email) {
            this.valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            if (secure) {
                this.valueField.setInputType(this.valueField.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                this.valueField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                this.valueField.setInputType(this.valueField.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            }
        }

                // On the last cell the "done" action moves the form on
                if(last ){
                    this.valueField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    // The listener returns true for every action, so any other IME action on this
                    // field is consumed as well.
                    this.valueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if(actionId == EditorInfo.IME_ACTION_DONE){
                                if( getLifecycleActivity() instanceof FormActivity ) {
                                    ((FormActivity)getLifecycleActivity()).next();
                                }
                            }
                            return true;
                        }
                    });
                }

                this.valueField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        LogWrapper.d(TAG, "AFTER TEXT CHANGED Editable{"+s+"} value{"+ valueField.getText()+"}");

                        // return if there is no format to apply
                        if( (getPrefix() == null || getPrefix().isEmpty()) && (getFormat() == null || getFormat().isEmpty() ) ) {
                            return;
                        }

                        // Cursor position and whether it sits at the end are taken before the
                        // rewrite, because setText moves the cursor.
                        int sellectionStart = valueField.getSelectionStart();
                        boolean atTheEnd = valueField.getSelectionStart() == valueField.getText().toString().length();

                        try {
                            // remove listener before changing text value
                            valueField.removeTextChangedListener(this);

                            // Reads the text again after the listener is removed; the rewrite
                            // below replaces the whole content.
                            String p = valueField.getText().toString();

                            // only reformat a non-empty value
                            if( p != null && !p.equals("") ) {
                                // only the prefix is left, so clear the field
                                if( "".equals(getSanitizedValue()) ) {
                                    valueField.setText("");
                                } else {
                                    valueField.setText(formatValue());
                                }

                                // With the cursor in the middle it stays near where it was, moving
                                // by one only when the length changed by more than one; e.g.
                                // previousLength 5 and a new length of 3 put the cursor one place
                                // left of its old position.
                                if( !atTheEnd && sellectionStart <= valueField.getText().toString().length() ) {
                                    int cursorPosition = sellectionStart;

                                    int newLength = valueField.getText().length();

                                    // the text grew by more than one character, move the cursor to the right
                                    if( newLength - previousLength > 1 ) {
                                        valueField.setSelection(cursorPosition + 1);
                                    }
                                    // the text shrank by more than one character, move the cursor to the left
                                    else if( previousLength - newLength > 1 ) {
                                        valueField.setSelection(cursorPosition - 1);
                                    }
                                    else {
                                        valueField.setSelection(cursorPosition);
                                    }
                                    // previousLength is refreshed here and after an edit at the
                                    // end as well.
                                    previousLength = newLength;
                                } else {
                                    // Cursor at the end, or past the rewritten text, is placed at
                                    // the new end.
                                    valueField.setSelection(valueField.getText().toString().length());
                                    previousLength = valueField.getText().length();
                                }
                            }

                            // add listener again
                            valueField.addTextChangedListener(this);

                        } catch (Exception e) {
                            // Any failure still re-adds the listener, so formatting keeps working
                            // on later edits.
                            e.printStackTrace();

                            // add listener again
                            valueField.addTextChangedListener(this);
                        }
                    }
                });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if( this.focused ) {
            // A down event and then an up event at 0,0 are sent to the field, so it handles them
            // as a tap.
            long time = SystemClock.uptimeMillis();

            // simulate a touch on the EditText
            // touch
            MotionEvent touch = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0);
            this.valueField.dispatchTouchEvent(touch);
            // release
            time = SystemClock.uptimeMillis();
            touch = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0);
            this.valueField.dispatchTouchEvent(touch);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The label is written before the superclass saves its own state.
        outState.putString("label", this.label);

        super.onSaveInstanceState(outState);
    }

    @Override
    public String[] getValue() {
        // One-element array holding the raw text, prefix included.
        String [] arr = new String[1];
        arr[0] = this.valueField.getText().toString();
        return arr;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String validationError() {
        // Checks run in order and the first match wins: with minLength 3, an empty value gets the
        // minimum-length message rather than the generic one, and the email pattern is only tried
        // on a non-empty value within the limits.
        int vLength = this.getValue()[0].length();
        if (this.minLength > 0 && vLength < this.minLength) {
            return this.getString(R.string.fieldMustBeAtLeastNCharacters, label, this.minLength + "");
        } else if (this.maxLength > 0 && vLength > this.maxLength) {
            return this.getString(R.string.fieldMustBeAtMostNCharacters, label, this.maxLength + "");
        } else if (vLength == 0) {
            return this.getString(R.string.formValidationError);
        } else if (this.isEmail() && !Patterns.EMAIL_ADDRESS.matcher(this.getValue()[0]).matches()) {
            return this.getString(R.string.invalidEmail);
        } else {
            return null;
        }
    }

    @Override
    public boolean isFocused() {
        return this.valueField.isFocused();
    }

    @Override
    public void clean() {
        this.valueField.setText("");
    }

    @Override
    public boolean requestFocus() {
        return this.valueField.requestFocus();
    }

    @Override
    public void addText(CharSequence text) {
        this.valueField.append(text);
    }

    @Override
    public void backSpace() {
        CharSequence v = this.valueField.getText();
        // Drops the last character and then puts the cursor at the end, wherever it was; on empty
        // text only the cursor is set.
        if (v.length() > 0) {
            this.valueField.setText(v.subSequence(0, v.length() - 1));
        }
        this.valueField.setSelection(this.valueField.getText().length());
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    // set prefix of the input field (e.g. a currency)
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return this.prefix;
    }

    // method which appends prefix and sanitized value
    public String formatValue() {
        // With prefix "$", text "12" or "$12" both give "$12".
        return (getPrefix() != null ? getPrefix() : "") + getSanitizedValue();
    }

    // return sanitized value (without the prefix)
    public String getSanitizedValue() {
        // Strips one leading copy of the prefix and leaves text without it unchanged; e.g. "$"
        // gives "", which callers treat as an empty value.
        String p = this.valueField.getText().toString();
        String prefix = getPrefix();
        if (prefix != null && p.startsWith(prefix)) {
            p = p.substring(prefix.length());
        }

        return p;
    }

    // set format of the input field
    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return this.format;
    }
}
