/*
 * Form cell that shows a challenge image and a row of text fields the user fills in from it.
 * Setters supply the image source, field count and length, input mode and length limits before
 * onCreateView, and onCreate restores part of that from saved state. onCreateView loads the image,
 * builds the fields and chains them with FocusChanger. getValue, validationError, focus handling,
 * addText and backSpace all work over the same fields list, so they need onCreateView to have run
 * first.
 */
package com.torsania.khenshin.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsania.khenshin.AsyncRemoteImageViewLoader;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.FormActivity;

import java.util.LinkedList;
import java.util.List;

public class ImageChallengeCell extends AbstractCell {

	private static final String logTag = ImageChallengeCell.class.getSimpleName();

	ImageView challengeImage;
	LinearLayout fieldsContainer;
	
	private List<EditText> fields;

	private String imageUrl;
	private int fieldCount;
	private int fieldLength;
	private boolean numeric;
	private String label;
	private String refererUrl;
	private int minLength;
	private int maxLength;

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setRefererUrl(String url) {
		this.refererUrl = url;
	}

	@Override
	public View getFieldView() {
		return getFocusedField();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the image URL, field count, field length and numeric flag are restored. Label,
		// limits and referer are not part of the saved state.
		if (savedInstanceState != null) {
			this.imageUrl = savedInstanceState.getString("imageUrl");
			this.fieldCount = savedInstanceState.getInt("fieldCount");
			this.fieldLength = savedInstanceState.getInt("fieldLength");
			this.numeric = savedInstanceState.getBoolean("number");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_challenge, container, false);
		challengeImage = (ImageView) view.findViewById(R.id.imageChallenge);

		LogWrapper.d(logTag, "Downloading for challenge " + imageUrl);
		
		// A data URI is decoded in place: everything after its last comma is taken as Base64 image
		// bytes.
		if (imageUrl.startsWith("data:")) {
			String base64 = imageUrl.substring(imageUrl.lastIndexOf(",") + 1);
			byte[] imageAsBytes = Base64.decode(base64, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0,imageAsBytes.length);

			challengeImage.setImageBitmap(bitmap);
		} else {
			// Any other URL is fetched using the WebView cookies stored for that URL, along with
			// the referer.
			AsyncRemoteImageViewLoader.downloadComplexImage(getContext(), challengeImage, imageUrl, CookieManager.getInstance().getCookie(imageUrl), refererUrl);
		}
		
		fieldsContainer = (LinearLayout) view.findViewById(R.id.fieldsContainer);
		
		fields = new LinkedList<EditText>();
		for (int i = 0; i < fieldCount; i++) {
			EditText editText = new EditText(view.getContext());

			if (this.numeric) {
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			}

			if (this.secure) {
				editText.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}

			editText.setGravity(Gravity.CENTER_HORIZONTAL);
			// OR-ing in the no-suggestions flag keeps the number class set above. For non-numeric
			// fields, the flag is added to the EditText's starting input type.
			editText.setInputType(editText.getInputType()
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			editText.setSingleLine();

			fields.add(editText);
		}

		// Every field except the last gets a FocusChanger that targets the next field and receives
		// fieldLength.
		for (int i = 0; i < fields.size() - 1; i++) {
			fields.get(i).addTextChangedListener(
					new FocusChanger(fields.get(i + 1), fieldLength));
		}
		
		// Only the last cell of the form gets a Done action, which asks a FormActivity host to
		// move on. The editor event is always consumed.
		if (last) {
			fields.get(fields.size() - 1).setImeOptions(EditorInfo.IME_ACTION_DONE);
			fields.get(fields.size() - 1).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        if (actionId == EditorInfo.IME_ACTION_DONE && getLifecycleActivity() instanceof FormActivity) {
			            FormActivity a = (FormActivity) getLifecycleActivity();
			            a.next();
			        }
			        return true;
			    }
			});					
		}

		// A single field acts as a plain text input: it takes its hint from label, aligns to the
		// start and is refilled from the saved value.
		if (fieldCount == 1) {
			fields.get(0).setHint(label);
			fields.get(0).setGravity(Gravity.START);
			
			if (getSavedValue() != null) {
				fields.get(0).setText(getSavedValue());
			}
		}

		LinearLayout.LayoutParams params;
		// Multiple fields are sized at 20 dp per expected character, so fieldLength 4 gives 80 dp.
		// Otherwise each field fills the width.
		if (fieldLength > 0 && fieldCount > 1) {
			int pixel = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, fieldLength * 20, getResources()
							.getDisplayMetrics());
			params = new LinearLayout.LayoutParams(pixel,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		} else {
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		// One params object with 2 dp side margins is shared by every field.
		int margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2,
				getResources().getDisplayMetrics());
		params.setMargins(margin, 0, margin, 0);

		for (EditText field : fields) {
			field.setLayoutParams(params);

			fieldsContainer.addView(field);
		}
		
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("imageUrl", imageUrl);
		outState.putInt("fieldCount", fieldCount);
		outState.putInt("fieldLength", fieldLength);
		outState.putBoolean("number", numeric);

		super.onSaveInstanceState(outState);
	}

	@Override
	public String[] getValue() {
		// Returns one string per field in display order, including empty strings.
		String[] result = new String[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			result[i] = fields.get(i).getText().toString();
		}
		return result;
	}

	public void setImageUrl(String code) {
		this.imageUrl = code;
	}

	public void setFieldCount(int count) {
		this.fieldCount = count;
	}

	public void setFieldLength(int length) {
		this.fieldLength = length;
	}

	public void setNumber(boolean number) {
		this.numeric = number;
	}

	@Override
	public String validationError() {
		// Fields are checked in order and the first failure's message is returned. The minimum is
		// tested before the maximum, and an empty field still fails when no minimum is set.
		for (EditText field : fields) {
			String value = field.getText().toString();
			int length = value.length();
			if (minLength > 0 && length < minLength) {
				 return getString(R.string.allFieldsMustBeAtLeastNCharacters, minLength);
			}
			if (maxLength > 0 && length > maxLength) {
				return getString(R.string.allFieldsMustBeAtMostNCharacters, maxLength);
			}
			if (length == 0) {
				return getString(R.string.formValidationError);
			}
		}
		
		return null;
	}
	
	@Override
	public boolean isFocused() {
		for (EditText field : fields) {
			if (field.isFocused()) return true;
		}
		return false;
	}

	@Override
	public void clean() {
		for (EditText field : fields) {
			field.setText("");
		}
	}

	@Override
	public boolean requestFocus() {
		// Focuses the first empty field, or the first field if all of them hold text.
		for (EditText field : fields) {
			if (field.length() == 0) {
				return field.requestFocus();
			}
		}
		return fields.get(0).requestFocus();
	}

	@Override
	public void addText(CharSequence text) {
		getFocusedField().append(text);
	}

	@Override
	public void backSpace() {
		EditText focusedField = getFocusedField();
		CharSequence editable = focusedField.getText();
		// Drops the last character, then puts the cursor back at the end of the remaining text.
		if (editable.length() > 0) {
			focusedField.setText(editable.subSequence(0, editable.length() - 1));
		}
		focusedField.setSelection(focusedField.getText().length());
	}

	/**
	 * Falls back to the first field when none has focus, so addText and backSpace act there.
	 */
	private EditText getFocusedField() {
		for (EditText text : fields) {
			if (text.hasFocus()) {
				return text;
			}
		}
		return fields.get(0);
	}
}
