/*
 * The items of one grid of the expiry dialog (months or years): it marks the selected item, greys
 * out and ignores the disabled ones and reports clicks on the others to its listener.
 */
package com.torsania.khenshin.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ExpirationDateItemAdapter extends ArrayAdapter<String> {

    private final ExpirationDateDialogTheme theme;
    private AdapterView.OnItemClickListener listener;
    /**
     * Holds positions, not item values; empty at first, so nothing is disabled.
     */
    private List<Integer> disabled = new ArrayList<>();
    /**
     * -1 matches no position, so no item is highlighted until one is chosen.
     */
    private int selected = -1;

    public ExpirationDateItemAdapter(Context context, ExpirationDateDialogTheme theme, List<String> objects) {
        super(context, android.R.layout.simple_list_item_1, objects);
        this.theme = theme;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setDisabled(List<Integer> disabled) {
        this.disabled = disabled;
        notifyDataSetChanged();
    }

    /**
     * Does not check the disabled list, so a disabled position can be selected this way; it then
     * gets the highlight background but grey text.
     */
    public void setSelected(int position) {
        this.selected = position;
        notifyDataSetChanged();
    }

    /**
     * Every colour, state and listener is set again on each call because a recycled convertView
     * still carries those of the position it last showed.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setGravity(Gravity.CENTER);
        int text = theme == ExpirationDateDialogTheme.LIGHT ? Color.BLACK : Color.WHITE;
        boolean isDisabled = disabled.contains(position);
        view.setEnabled(!isDisabled);
        // Precedence: disabled gives grey, then selected gives white, else black on a LIGHT theme
        // and white on DARK.
        view.setTextColor(isDisabled ? Color.GRAY : position == selected ? Color.WHITE : text);
        view.setBackgroundColor(position == selected ? Color.rgb(0x1e, 0x6f, 0xd9) : Color.TRANSPARENT);
        // The click reads the disabled field at click time, so a later setDisabled takes effect
        // without a redraw; the parent is cast to AdapterView for the listener, and the item id is
        // the one the adapter gives for that position.
        view.setOnClickListener(v -> {
            if (!disabled.contains(position)) {
                selected = position;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemClick((AdapterView<?>) parent, v, position, getItemId(position));
                }
            }
        });
        return view;
    }
}
