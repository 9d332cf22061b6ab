/*
 * ArrayAdapter for ImageItem rows, where each item supplies its own row layout and loads its own
 * icon into it.
 */
package com.torsania.khenshin.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.torsania.khenshin.R;

import java.util.List;

public class ImageArrayAdapter<T extends ImageItem> extends ArrayAdapter<T>
{

	public ImageArrayAdapter(Context context, List<T> items)
	{
		super(context, R.layout.khenshin_list_item, items);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		T item = this.getItem(position);

		// A recycled view is reused only when its id equals the item's layout resource id.
		// Otherwise a new row is inflated from that layout.
		View listItem = null;
		// get cell
		if (convertView == null || convertView.getId() != item.getLayoutResId())
			listItem = LayoutInflater.from(getContext()).inflate(item.getLayoutResId(), parent, false);
		else
			listItem = convertView;

		// A layout without this ImageView is returned with no icon loaded.
		ImageView view = (ImageView) listItem.findViewById(R.id.imageDisplayDropIcon);
		if (view != null)
			item.fillViewIcon(getContext(), view);

		return listItem;
	}
}
