/*
 * Form cell showing a checkbox plus a collapsible section made of a title, a list of HTML items
 * and a bottom text. The public fields must be filled in before onCreateView, which builds the
 * views from them. Tapping the title or either arrow icon shows or hides the section.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;

import java.util.LinkedList;
import java.util.List;

public class HeaderCheckboxCell extends CheckBoxCell {

	public List<String> items = new LinkedList<String>();
	public String itemsCode;
	public String bottomTextCode;
	public String bottomText;
	public String title;
	public Boolean opened;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.khenshin_headercheckbox_field,
				container, false);

		valueField = (CheckBox) view.findViewById(R.id.checkbox);
		valueField.setContentDescription(getCellId());
		if (label != null && !label.isEmpty()) {
			valueField.setText(Html.fromHtml(label));
		}
		Util.setKhenshinTypeFace(app, valueField);

		// A saved value from an earlier instance overrides the configured checked flag. It is
		// parsed as text, so anything other than true, in any case, unchecks the box.
		if (getSavedValue() != null) {
			valueField.setChecked(Boolean.parseBoolean(getSavedValue()));
		} else {
			valueField.setChecked(this.checked);
		}

		TextView titleText = (TextView) view.findViewById(R.id.titleText);
		titleText.setText(Html.fromHtml(title));

		final LinearLayout content = (LinearLayout) view
				.findViewById(R.id.content);

		// Each entry gets one inflated row, in list order. An empty list leaves only the bottom
		// text in the section.
		for (int x = 0; x < items.size(); x++) {
			View scoreView = inflater.inflate(
					R.layout.khenshin_headercheckbox_item, container, false);
			TextView scoreText = (TextView) scoreView
					.findViewById(R.id.itemText);
			scoreText.setText(Html.fromHtml(items.get(x)));
			content.addView(scoreView);

		}

		// The bottom text is always appended last, and its top padding of 15 is in pixels, not dp.
		TextView bottomText = new TextView(content.getContext());
		bottomText.setText(Html.fromHtml(this.bottomText));
		bottomText.setPadding(0, 15, 0, 0);
		content.addView(bottomText);
		
		final ImageView openedIcon = (ImageView) view.findViewById(R.id.image_opened);
		final ImageView closedIcon = (ImageView) view.findViewById(R.id.image_closed);
		
		// Toggles the section and swaps which icon is visible. The starting state comes from the
		// inflated layout.
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (content.getVisibility() == View.VISIBLE) {
					// hide
					content.setVisibility(View.GONE);
					openedIcon.setVisibility(View.GONE);
					closedIcon.setVisibility(View.VISIBLE);
				} else {
					// display
					content.setVisibility(View.VISIBLE);
					closedIcon.setVisibility(View.GONE);
					openedIcon.setVisibility(View.VISIBLE);
				}
			}

		};

		openedIcon.setOnClickListener(listener);
		closedIcon.setOnClickListener(listener);
		titleText.setOnClickListener(listener);
		
		return view;
	}

}
