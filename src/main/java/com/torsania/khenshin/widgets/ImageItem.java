/*
 * Holds an image URL for one adapter row, names the layout used for that row and loads the URL
 * into the row's icon view.
 */
package com.torsania.khenshin.widgets;

import android.content.Context;
import android.widget.ImageView;

import com.torsania.khenshin.AsyncRemoteImageViewLoader;
import com.torsania.khenshin.R;

public class ImageItem {
	String url;

	public String getUrl() {
		return url;
	}

	public ImageItem(String url) {
		this.url = url;
	}

	/**
	 * ImageArrayAdapter compares this with the id of a recycled view to decide whether it can be
	 * reused.
	 */
	int getLayoutResId() {
		return R.layout.image_display_drop_view;
	}

	public void fillViewIcon(Context context, ImageView iconView) {
		AsyncRemoteImageViewLoader.downloadSimpleImage(context, iconView,
				getUrl());
	}
}
