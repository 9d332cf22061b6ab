/*
 * Holds a table of rows and cells and turns it into Android views. buildRows adds one horizontal
 * row layout per DataRow to a given vertical layout. Each row gets a text view per plain cell and
 * a button per cell that has a url, and separators can be placed between rows. bindCell sets each
 * view's HTML text, colors, app font, weight, size and alignment from the cell's string fields,
 * compared against the constants in DataTableCell.
 */
package com.torsania.khenshin.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.torsania.khenshin.KhenshinApplication;
import com.torsania.khenshin.KhenshinInterface;
import com.torsania.khenshin.R;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class DataTable {
    public List<DataRow> rows = new LinkedList<>();
    /**
     * Saved and restored by DataTableCell; nothing in buildRows reads it.
     */
    public boolean border = false;
    public boolean drawRowSeparator = false;
    /**
     * Must be a color string that Color.parseColor accepts whenever drawRowSeparator is true.
     */
    public String rowSeparatorColorHex;
    /**
     * Applied directly as the separator's layout height, so it is in pixels.
     */
    public int rowSeparatorHeight;

    static void bindCell(TextView cellView, DataCell cell, KhenshinInterface ipr, Context context) {
        // The cell text is parsed as HTML, so tags in it are shown as formatting instead of as
        // literal text.
        cellView.setText(Html.fromHtml(cell.text));
        // fontColor and backgroundColor must be non-null: an empty string keeps the view's
        // default, and any other value must be a color string that Color.parseColor accepts.
        if (!cell.fontColor.isEmpty())
            cellView.setTextColor(Color.parseColor(cell.fontColor));
        if (!cell.backgroundColor.isEmpty())
            cellView.setBackgroundColor(Color.parseColor(cell.backgroundColor));
        Typeface typeface = cellView.getTypeface();
        // The app's font resource is used only when its id is positive; otherwise the view's
        // current typeface is kept and only its style is changed.
        if (ipr.getFontResourceId() > 0) {
            typeface = ResourcesCompat.getFont(context, ipr.getFontResourceId());
        }

        if (DataTableCell.BOLD.equals(cell.fontWeight)) {
            cellView.setTypeface(typeface, Typeface.BOLD);
        } else {
            cellView.setTypeface(typeface, Typeface.NORMAL);
        }

        // fontSize and align must be non-null, because a switch on a null String throws; values
        // not listed leave the layout's size or gravity as they are.
        switch (cell.fontSize) {
            case DataTableCell.SMALL:
                cellView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.fontSmall));
                break;
            case DataTableCell.NORMAL:
                cellView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.fontNormal));
                break;
            case DataTableCell.LARGE:
                cellView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.fontLarge));
                break;
        }

        switch (cell.align) {
            case DataTableCell.ALIGN_START:
                cellView.setGravity(Gravity.START);
                break;
            case DataTableCell.ALIGN_CENTER:
                cellView.setGravity(Gravity.CENTER);
                break;
            case DataTableCell.ALIGN_END:
                cellView.setGravity(Gravity.END);
                break;
        }
    }

    /**
     * Adds rows to tableLayout without clearing it first, so a caller that rebuilds must remove
     * old views itself. It returns the same layout it was given.
     */
    static LinearLayout buildRows(LayoutInflater li, DataTable dataTable, LinearLayout tableLayout, Context context) {
        for (DataRow dataRow : dataTable.rows) {
            LinearLayout rowLayout = (LinearLayout) li.inflate(R.layout.khenshin_table_row, tableLayout, false);
            for (DataCell cell : dataRow.cells) {
                // The context's application must be a KhenshinApplication, or this cast fails.
                KhenshinInterface ipr = ((KhenshinApplication) context.getApplicationContext()).getKhenshin();
                View cellView;
                // url must be non-null; an empty url gives a plain text cell, and any other value
                // gives a button that opens the url in the modal document viewer.
                if (cell.url.isEmpty()) {
                    cellView = li.inflate(R.layout.khenshin_table_cell, rowLayout, false);
                    TextView textView = (TextView) cellView.findViewById(R.id.text);
                    bindCell(textView, cell, ipr, context);
                } else {
                    cellView = li.inflate(R.layout.khenshin_table_button, rowLayout, false);
                    Button button = (Button) cellView.findViewById(R.id.cellbutton);
                    bindCell(button, cell, ipr, context);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ipr.openModalDocumentViewer(cell.url);
                        }
                    });
                }

                rowLayout.addView(cellView);
            }
            tableLayout.addView(rowLayout);
            // Separators go only between rows, found by comparing against the last row object: 3
            // rows give 2 separators.
            if (dataTable.drawRowSeparator && dataTable.rows.get(dataTable.rows.size() - 1) != dataRow) {
                //Add a separator view
                View view = li.inflate(R.layout.khenshin_table_cell_separator, rowLayout, false);
                view.setBackgroundColor(Color.parseColor(dataTable.rowSeparatorColorHex));
                view.getLayoutParams().height = dataTable.rowSeparatorHeight;
                tableLayout.addView(view);
            }
        }
        return tableLayout;
    }

    public static class DataCell implements Serializable {
        public String text, fontWeight, fontSize, fontColor, align, url;
        /**
         * Unlike the other fields this is private, so it is set only through the constructor and
         * read only inside DataTable.
         */
        private String backgroundColor;

        public DataCell(String text, String fontWeight, String fontSize, String fontColor, String align, String backgroundColor, String url) {
            this.text = text;
            this.fontWeight = fontWeight;
            this.fontSize = fontSize;
            this.fontColor = fontColor;
            this.align = align;
            this.backgroundColor = backgroundColor;
            this.url = url;
        }
    }

    public static class DataRow implements Serializable {
        public List<DataCell> cells;

        public DataRow(List<DataCell> cells) {
            this.cells = cells;
        }
    }
}
