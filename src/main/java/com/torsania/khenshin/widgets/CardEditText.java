/*
 * The card number field: it tells its listener the card brand as the number is typed and is valid
 * when the number has the brand's length and passes the Luhn check.
 */
package com.torsania.khenshin.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.torsania.khenshin.R;

public class CardEditText extends ErrorEditText {

    public interface OnCardTypeChangedListener {
        void onCardTypeChanged(CardType cardType);
    }

    /**
     * Starts as UNKNOWN, so until a prefix matches, isValid expects UNKNOWN's 16 digits.
     */
    private CardType cardType = CardType.UNKNOWN;
    private OnCardTypeChangedListener listener;

    public CardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after every edit and calls the listener only when the brand changes: typing "4"
            // moves UNKNOWN to VISA once, later digits fire nothing, and clearing the field
            // returns it to UNKNOWN.
            @Override
            public void afterTextChanged(Editable s) {
                CardType type = CardType.forNumber(s.toString());
                if (type != cardType) {
                    cardType = type;
                    if (listener != null) {
                        listener.onCardTypeChanged(type);
                    }
                }
            }
        });
    }

    /**
     * Setting a listener does not replay the current brand; it hears only later changes, and null
     * silences them.
     */
    public void setOnCardTypeChangedListener(OnCardTypeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isValid() {
        // Null text counts as empty, which always fails because the Luhn check needs at least one
        // digit.
        String number = getText() == null ? "" : getText().toString();
        // Example: "4111111111111111" has 16 digits, matching VISA, and its Luhn sum is 30 (8 from
        // the undoubled ones, 22 from the doubled digits including 4 doubled to 8), so it is
        // valid.
        return number.length() == cardType.getNumberLength() && CardType.isLuhnValid(number);
    }

    @Override
    public String getErrorMessage() {
        return getContext().getString(R.string.invalidCardNumber);
    }
}
