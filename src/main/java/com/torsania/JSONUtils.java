/*
 * Converts a Gson-parsed JSON map into a DataTable. Optional "properties" set the border and row
 * separator, then each entry of "data" becomes a row whose cell maps become DataCells. The get
 * helpers read a key and fall back to a default when it is absent or null. getValidColor also
 * rejects strings Android cannot parse as a color.
 */
package com.torsania;

import android.graphics.Color;

import com.torsania.khenshin.widgets.DataTable;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JSONUtils {
    /**
     * Expects result to hold a "data" list of rows, each a list of cell maps; "properties" may be
     * missing, leaving border and separator fields as DataTable sets them.
     */
    public static DataTable getDataTable(Map result) {
        DataTable dataTable = new DataTable();

        // parse properties
        if (result.get("properties") != null) {
            Map properties = (Map) result.get("properties");
            dataTable.border = getJSONBooleanValue(properties, "border", false);

            // check for row separator property
            if (properties.get("row-separator") != null) {
                LinkedTreeMap rowSeparatorProperties = (LinkedTreeMap) properties.get("row-separator");
                // The mere presence of "row-separator" enables the separator; color and height
                // fall back to #333333 and 1 when not given.
                dataTable.drawRowSeparator = true;
                dataTable.rowSeparatorColorHex = getJSONStringValue(rowSeparatorProperties, "color", "#333333");
                dataTable.rowSeparatorHeight = getJSONIntValue(rowSeparatorProperties, "height", 1);
            }
        }

        // parse table content
        ArrayList data = (ArrayList) result.get("data");

        // for all rows
        for (int rowIndex = 0; rowIndex < data.size(); rowIndex++) {
            // get row
            ArrayList rawRow = (ArrayList) data.get(rowIndex);
            // create row
            List<DataTable.DataCell> dataCellList = new LinkedList<>();

            // for each row content
            for (int cellIndex = 0; cellIndex < rawRow.size(); cellIndex++) {
                DataTable.DataCell dataCell;

                LinkedTreeMap dataCellRaw = (LinkedTreeMap) rawRow.get(cellIndex);

                // Absent cell keys get defaults, and missing or unparsable colors become the empty
                // string rather than null.
                dataCell = new DataTable.DataCell(
                        getJSONStringValue(dataCellRaw, "text", ""),
                        getJSONStringValue(dataCellRaw, "font-weight", "normal"),
                        getJSONStringValue(dataCellRaw, "font-size", "normal"),
                        getValidColor(dataCellRaw, "font-color", ""),
                        getJSONStringValue(dataCellRaw, "align", "start"),
                        getValidColor(dataCellRaw, "background-color", ""),
                        getJSONStringValue(dataCellRaw, "url", "") // never null!
                );
                dataCellList.add(dataCell);
            }

            dataTable.rows.add(
                    new DataTable.DataRow(dataCellList)
            );
        }

        return dataTable;
    }

    private static String getValidColor(LinkedTreeMap dataCellRaw, String key, String def) {
        if (dataCellRaw.get(key) == null)
            return def;

        try {
            // Parsing only validates: the original string, e.g. "#FF0000" or a color name
            // parseColor accepts, is returned, while "#GG0000" yields def.
            Color.parseColor((String) dataCellRaw.get(key));
        } catch (IllegalArgumentException e) {
            // its a unknown color!
            return def;
        }

        return (String) dataCellRaw.get(key);
    }

    public static String getJSONStringValue(Map cell, String key, String defaultVal) {
        return (String) (cell.get(key) != null ? cell.get(key) : defaultVal);
    }

    public static boolean getJSONBooleanValue(Map cell, String key, boolean defaultVal) {
        return (Boolean) (cell.get(key) != null ? cell.get(key) : defaultVal);
    }

    public static int getJSONIntValue(Map cell, String key, int defaultVal) {
        // Gson stores JSON numbers as Double, so a height of 2 arrives as 2.0 and intValue
        // truncates it to 2.
        return cell.get(key) != null ? ((Number) cell.get(key)).intValue() : defaultVal;
    }

}
