/*
 * Shows a read-only table built from its public DataTable, using the same row-building code as the
 * combo field. The string constants are the values DataTable.bindCell compares against a cell's
 * fontWeight, fontSize and align fields. As a form cell it has no input: its value is an empty
 * array, it always validates, it never takes focus, and its text-editing calls do nothing.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torsania.khenshin.R;

public class DataTableCell extends AbstractCell {
    public static final String BOLD = "bold";

    public static final String SMALL = "small";
    public static final String NORMAL = "normal";
    public static final String LARGE = "large";

    public static final String ALIGN_START = "start";
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_END = "end";

    /**
     * Filled by whoever creates the cell; only its border flag is saved and restored, and its rows
     * are not.
     */
    public DataTable table = new DataTable();

    public DataTableCell() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            this.table.border = savedInstanceState.getBoolean("border");
        }
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout tableLayout = (LinearLayout) li.inflate(R.layout.data_table_field, container, false);
        // Rows are added to a newly inflated layout each time, so they are never duplicated when
        // the view is recreated.
        return DataTable.buildRows(li, table, tableLayout, getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("border", table.border);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String[] getValue() {
        return new String[0]; // No value needed.
    }

    @Override
    public View getFieldView() {
        return null;  // we have no text views to focus.
    }

    @Override
    public String validationError() {
        return null; // Always valid.
    }

    @Override
    public boolean isFocused() {
        return false; // Never focused.
    }

    @Override
    public void clean() {
        // No edit text to clean
    }

    @Override
    public boolean requestFocus() {
        return false; // Cell is never focused.
    }

    @Override
    public void addText(CharSequence text) {
        // No edit text to add text
    }

    @Override
    public void backSpace() {
        // No edit text to remove text
    }
}
