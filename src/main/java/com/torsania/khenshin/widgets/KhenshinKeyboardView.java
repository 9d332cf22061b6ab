/*
 * Keyboard view that draws two extras over the standard key rendering: a selected-button
 * background on the key whose first code equals pressedKey, and the current decimal separator
 * character on the key with code 8000. KhenshinKeyboard sets both values, and the view only reads
 * them while drawing.
 */
package com.torsania.khenshin.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.torsania.khenshin.R;

public class KhenshinKeyboardView extends KeyboardView {

	private static final int KEYCODE_DECIMAL_SEPARATOR = 8000;

	/**
	 * A space until setDecimalSeparator is called, so the separator key looks blank before then.
	 */
	private char decimalSeparator = ' ';

	private Paint textPaint;
	private int pressedKey;

	public KhenshinKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint = new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(getResources().getDimension(R.dimen.keyboard_font));
		textPaint.setColor(getResources().getColor(R.color.keyboard_font));
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	}

	void setPressedKey(int p) {
		pressedKey = p;
	}

	void setDecimalSeparator(char decimalSep) {
		decimalSeparator = decimalSep;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Keyboard.Key key : getKeyboard().getKeys()) {
			// Only a key's first code is compared; the 0 KhenshinKeyboard uses to clear the
			// highlight matches no key unless one has code 0.
			if (key.codes[0] == pressedKey) {
				Drawable dr = getContext().getResources().getDrawable(R.drawable.keyboard_button_selected);
				dr.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
				dr.draw(canvas);
			}
			if (key.codes[0] == KEYCODE_DECIMAL_SEPARATOR) {
				// The character is centred horizontally on the key, with its baseline 25 pixels
				// below the key's vertical middle.
				canvas.drawText(String.valueOf(decimalSeparator), key.x + key.width / 2, key.y + key.height / 2 + 25, this.textPaint);
			}
		}
	}


}
