/*
 * Shows a remote or inline challenge image as a tappable keypad whose taps drive JavaScript in the
 * automaton's web client, and keeps the page's resulting feedback text in a masked field. The
 * setters fill the image address, referer, label and the two scripts before the view is built.
 * onCreateView loads the image and installs the touch handler, and onSaveInstanceState and
 * onCreate carry those strings across recreation. Each tap runs clickCode with the tap position,
 * then feedbackCode, and the string result replaces the field text, which getValue reports.
 */
package com.torsania.khenshin.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.torsania.khenshin.AsyncRemoteImageViewLoader;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.KhenshinActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;

public class ImageKeyboardCell extends AbstractCell {
	private static final String TAG = ImageKeyboardCell.class.getSimpleName();

	/**
	 * Either a "data:" URL whose base64 image bytes follow its last comma, or a remote address
	 * fetched with the web view's cookies; onCreateView needs it set.
	 */
	private String imageUrl;
	private String refererUrl;
	private String label;
	ImageView imageView;
	/**
	 * Script template; ":percentage_x:" and ":percentage_y:" are replaced with the tap position
	 * before it runs.
	 */
	private String clickCode;
	/**
	 * Script run after each click script finishes; its string result becomes the field text.
	 */
	private String feedbackCode;
	private EditText feedbackField;

	public String getClickCode() {
		return clickCode;
	}

	public void setClickCode(String clickCode) {
		this.clickCode = clickCode;
	}

	public String getFeedbackCode() {
		return feedbackCode;
	}

	public void setFeedbackCode(String feedbackCode) {
		this.feedbackCode = feedbackCode;
	}

	@Override
	public boolean isFocused() {
		return false;
	}

	@Override
	public View getFieldView() {
		return feedbackField;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setRefererUrl(String refererUrl) {
		this.refererUrl = refererUrl;
	}

	@Override
	public void clean() {
		feedbackField.setText("");
	}

	@Override
	public boolean requestFocus() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the strings saved by onSaveInstanceState under the same keys; with no bundle,
		// the values given through the setters stay.
		if (savedInstanceState != null) {
			this.imageUrl = savedInstanceState.getString("imageUrl");
			this.refererUrl = savedInstanceState.getString("refererUrl");
			this.label = savedInstanceState.getString("label");
			this.clickCode = savedInstanceState.getString("clickCode");
			this.feedbackCode = savedInstanceState.getString("feedbackCode");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.image_keyboard, container, false);

		imageView = root.findViewById(R.id.imageKeyboard);
		feedbackField = root.findViewById(R.id.feedback);

		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LogWrapper.d(TAG, "width " + imageView.getWidth());
				LogWrapper.d(TAG, "x " + event.getX());

				LogWrapper.d(TAG, "height " + imageView.getHeight());
				LogWrapper.d(TAG, "y " + event.getY());
				// Positions become whole percentages of the view size by truncation: a tap at
				// x=150 on a 300-pixel-wide image gives 50, and a tap at x=299 gives 99.
				double perc_x = 100.0 * event.getX() / imageView.getWidth();
				double perc_y = 100.0 * event.getY() / imageView.getHeight();
				String code = clickCode.replace(":percentage_x:", "" + (int) perc_x).replace(":percentage_y:", "" + (int) perc_y);

				// The host must be a KhenshinActivity with a current task, since the script runs
				// in that task's automaton web client.
				KhenshinActivity activity = (KhenshinActivity) getLifecycleActivity();
				activity.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(code, false, new JavaScriptResult(this.getClass().getName()) {
					@Override
					public void onResult() {
						// feedbackCode runs only after the click script reports back, so the page
						// has already reacted to the tap when its feedback is read.
						KhenshinActivity activity = (KhenshinActivity) getLifecycleActivity();
						activity.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(feedbackCode, false, new JavaScriptResult(this.getClass().getName()) {
							@Override
							public void onResult() {
								feedbackField.setText(getStringResult());
							}
						});
					}
				});

				// Returning false leaves the event to the view's own touch handling.
				return false;
			}
		});

		LogWrapper.d(TAG, "Downloading for challenge " + this.imageUrl);
		// Inline data is decoded here on the calling thread.
		if (imageUrl.startsWith("data:")) {
			String base64Data = imageUrl.substring(imageUrl.lastIndexOf(",") + 1);

			byte[] decodedString = Base64.decode(base64Data, Base64.DEFAULT);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			imageView.setImageBitmap(decodedByte);
		} else {
			// The web view's cookies for this address go with the referer to the downloader, so
			// the image request carries the same cookies as the page.
			String cookies = CookieManager.getInstance().getCookie(this.imageUrl);
			AsyncRemoteImageViewLoader.downloadComplexImage(this.getContext(), this.imageView, this.imageUrl, cookies, this.refererUrl);
		}

		feedbackField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		feedbackField.setHint(this.label);
		feedbackField.setGravity(Gravity.START);

		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("imageUrl", imageUrl);
		outState.putString("refererUrl", refererUrl);
		outState.putString("label", label);
		outState.putString("clickCode", clickCode);
		outState.putString("feedbackCode", feedbackCode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public String[] getValue() {
		// Always one element holding the field text, possibly empty.
		String[] ret = new String[1];
		ret[0] = feedbackField.getText().toString();
		return ret;
	}

	@Override
	public String validationError() {
		return null;
	}

	@Override
	public void addText(CharSequence text) {
		this.feedbackField.append(text);
	}

	@Override
	public void backSpace() {
		// Removes the last character whatever the cursor position, then puts the cursor at the
		// end; on an empty field only the cursor moves.
		EditText editText = this.feedbackField;
		CharSequence currentValue = editText.getText();
		if (currentValue.length() > 0) {
			editText.setText(currentValue.subSequence(0, currentValue.length() - 1));
		}
		editText.setSelection(editText.getText().length());
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
