/*
 * Collects three short codes in three side-by-side text fields, each with its own label. The text
 * watchers on the first two fields are given the next field, linking the three into a sequence.
 * Validation checks every field against optional minimum and maximum lengths and returns the first
 * message it meets. Text typed through addText and backSpace goes to whichever field holds focus,
 * and the third field is used when none does. When the cell is focused on resume, a simulated tap
 * is sent to the first field after a short delay.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.activities.FormActivity;

public class CoordinatesCell extends AbstractCell {

    private EditText firstField, secondField, thirdField;
    /**
     * Must hold at least three entries when it is set through setLabels; only indexes 0 to 2 are
     * read.
     */
    private String[] labels;
    /**
     * A value of 0 or less turns that length limit off in lengthError.
     */
    private int minLength, maxLength;
    private String hint;

    protected TextView hintLabel;

    /**
     * Created lazily on the first focused resume and reused after that, so every delayed tap is
     * posted to the same handler.
     */
    private Handler touchHandler;

    public CoordinatesCell() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.labels = savedInstanceState.getStringArray("labels");
        }
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.coordinates_field, container, false);
        // Configure fields for current data
        TextView coordinateLabel = (TextView) v.findViewById(R.id.firstCoordinateLabel);
        Util.setKhenshinTypeFace(app, coordinateLabel);

        coordinateLabel = (TextView) v.findViewById(R.id.secondCoordinateLabel);
        Util.setKhenshinTypeFace(app, coordinateLabel);

        coordinateLabel = (TextView) v.findViewById(R.id.thirdCoordinateLabel);
        Util.setKhenshinTypeFace(app, coordinateLabel);

        hintLabel = (TextView) v.findViewById(R.id.hintLabel);

        if (hint != null && !hint.isEmpty()) {
            hintLabel.setVisibility(View.VISIBLE);
            hintLabel.setText(hint);
            Util.setKhenshinTypeFace(app, hintLabel);
        }


        // Labels restored from saved state are used as they are, without the three-entry check
        // that setLabels applies.
        if (labels != null) {
            ((TextView) v.findViewById(R.id.firstCoordinateLabel)).setText(labels[0]);
            ((TextView) v.findViewById(R.id.secondCoordinateLabel)).setText(labels[1]);
            ((TextView) v.findViewById(R.id.thirdCoordinateLabel)).setText(labels[2]);
        }

        firstField = (EditText) v.findViewById(R.id.firstCoordinateField);
        // Each field's content description is the cell id followed by 1, 2 or 3, so each of the
        // three can be told apart.
        firstField.setContentDescription(getCellId() + "1");
        Util.setKhenshinTypeFace(app, firstField);

        secondField = (EditText) v.findViewById(R.id.secondCoordinateField);
        secondField.setContentDescription(getCellId() + "2");
        Util.setKhenshinTypeFace(app, secondField);

        thirdField = (EditText) v.findViewById(R.id.thirdCoordinateField);
        thirdField.setContentDescription(getCellId() + "3");
        Util.setKhenshinTypeFace(app, thirdField);

        if (secure) {
            firstField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            secondField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            thirdField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Sets the masking on every field whether secure is true or false; null means the text is
        // shown as typed.
        firstField.setTransformationMethod(secure ? PasswordTransformationMethod.getInstance() : null);
        secondField.setTransformationMethod(secure ? PasswordTransformationMethod.getInstance() : null);
        thirdField.setTransformationMethod(secure ? PasswordTransformationMethod.getInstance() : null);

        // Each watcher is given the field that follows it and the number 2; the third field gets
        // no watcher.
        FocusChanger firstWatcher = new FocusChanger(secondField, 2);
        firstField.addTextChangedListener(firstWatcher);

        FocusChanger secondWatcher = new FocusChanger(thirdField, 2);
        secondField.addTextChangedListener(secondWatcher);

        if (last) {
            thirdField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Only the last cell's third field gets a Done action. Done asks the hosting
            // FormActivity to go to the next step, and returning true consumes every editor action
            // on this field.
            thirdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (getLifecycleActivity() instanceof FormActivity) {
                            ((FormActivity) getLifecycleActivity()).next();
                        }
                    }
                    return true;
                }
            });
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (focused) {
            if (touchHandler == null) {
                touchHandler = new Handler();
            }
            // After 200 ms a down event and then an up event, both at (0, 0), are sent to the
            // first field, the same as a real tap there.
            touchHandler.postDelayed(new Runnable() {
                public void run() {

                    //Simulated tap on the first field
                    firstField.dispatchTouchEvent(MotionEvent.obtain(
                            SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0
                    ));
                    firstField.dispatchTouchEvent(MotionEvent.obtain(
                            SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, 0.0f, 0.0f, 0
                    ));
                }
            }, 200);

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray("labels", labels);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String[] getValue() {
        // The raw texts are returned without trimming, though validation checks trimmed lengths.
        return new String[]{
                firstField.getText().toString(),
                secondField.getText().toString(),
                thirdField.getText().toString()
        };
    }

    /**
     * Calls with fewer than three labels are ignored, and any labels set earlier are kept.
     */
    public void setLabels(String... labels) {
        if (labels.length >= 3) {
            this.labels = labels;
        }
    }

    private String lengthError(int length) {
        // The minimum is checked first, so with minLength 2 an empty field gets the minimum-length
        // message instead of the generic one. The generic message appears only for an empty field
        // when no minimum is set.
        if ((minLength > 0) && (length < minLength)) {
            return getString(R.string.allFieldsMustBeAtLeastNCharacters, minLength);
        }
        // Example: with maxLength 4, a trimmed length of 5 gives the maximum-length message.
        if ((maxLength > 0) && (length > maxLength)) {
            return getString(R.string.allFieldsMustBeAtMostNCharacters, maxLength);
        }
        if (length == 0) {
            return getString(R.string.formValidationError);
        }
        return null;
    }

    @Override
    public String validationError() {
        // Fields are checked in order and the first error stops the checking; whitespace-only text
        // trims to length 0.
        String error = lengthError(firstField.getText().toString().trim().length());
        if (error == null) {
            error = lengthError(secondField.getText().toString().trim().length());
        }
        if (error == null) {
            error = lengthError(thirdField.getText().toString().trim().length());
        }
        return error;
    }

    @Override
    public boolean isFocused() {
        return firstField.isFocused()
                || secondField.isFocused()
                || thirdField.isFocused();
    }

    @Override
    public void clean() {
        // Only fields that currently hold focus are cleared, so the other fields keep their text.
        if (firstField.isFocused()) {
            firstField.setText("");
        }
        if (secondField.isFocused()) {
            secondField.setText("");
        }
        if (thirdField.isFocused()) {
            thirdField.setText("");
        }
    }

    @Override
    public boolean requestFocus() {
        // Focus goes to the first empty field in order. When all three hold text, it goes back to
        // the first field.
        if (firstField.length() == 0) {
            return firstField.requestFocus();
        }
        if (secondField.length() == 0) {
            return secondField.requestFocus();
        }
        if (thirdField.length() == 0) {
            return thirdField.requestFocus();
        }
        return firstField.requestFocus();
    }

    @Override
    public void addText(CharSequence text) {
        focusedField().append(text);
    }

    @Override
    public void backSpace() {
        // Example: text 123 becomes 12, and the cursor is put at position 2.
        EditText field = focusedField();
        CharSequence text = field.getText();
        if (text.length() > 0) {
            CharSequence newText = text.subSequence(0, text.length() - 1);
            field.setText(newText);
        }
        // Posicion cursor al final
        field.setSelection(field.getText().length());
    }

    /**
     * When no field has focus, the third field is returned, so typed text and the field view
     * always have a target.
     */
    private EditText focusedField() {
        if (firstField.hasFocus()) {
            return firstField;
        }
        if (secondField.hasFocus()) {
            return secondField;
        }
        return thirdField;
    }

    @Override
    public View getFieldView() {
        return focusedField();
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }
}
