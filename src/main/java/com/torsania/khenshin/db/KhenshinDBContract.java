/*
 * Gathers the SQLite table and column names for the javascript library store; the private
 * constructor keeps it from being instantiated.
 */
package com.torsania.khenshin.db;

import android.provider.BaseColumns;

public class KhenshinDBContract {

    private KhenshinDBContract() {
    }

    public static class JavascriptLibVersionEntry implements BaseColumns {
        public static final String TABLE_NAME = "javascript_lib_version";
        public static final String COLUMN_NAME_ID = "id";

        public static final String COLUMN_NAME_CODE = "code";
        public static final String COLUMN_NAME_CODE_MIN = "code_min";


    }



}
