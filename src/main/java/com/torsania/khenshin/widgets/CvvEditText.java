/*
 * The security code field: valid when it has as many digits as the card brand asks for.
 */
package com.torsania.khenshin.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import com.torsania.khenshin.R;

public class CvvEditText extends ErrorEditText {

    private CardType cardType = CardType.UNKNOWN;

    public CvvEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    @Override
    public boolean isValid() {
        String code = getText() == null ? "" : getText().toString();
        return code.matches("[0-9]{" + cardType.getSecurityCodeLength() + "}");
    }

    @Override
    public String getErrorMessage() {
        return getContext().getString(R.string.invalidCvv);
    }
}
