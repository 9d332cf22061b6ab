/*
 * Reads and writes JavascriptLibVersion rows in SQLite, using the table and column names from
 * KhenshinDBContract. findById builds an object from the matching row, insert writes all three
 * columns, and update rewrites both code columns of the row with the same id. The caller supplies
 * the open database.
 */
package com.torsania.khenshin.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class JavascriptLibVersionDao {
    public static JavascriptLibVersion findById(String id, SQLiteDatabase db) {
        Cursor cursor = db.query(
                KhenshinDBContract.JavascriptLibVersionEntry.TABLE_NAME,   // The table to query
                new String[]{KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_ID, KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_CODE, KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_CODE_MIN},             // The array of columns to return (pass null to get all)
                KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_ID+ " = ?",              // The columns for the WHERE clause
                new String[]{id},          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        JavascriptLibVersion ret = null;
        // Only the first matching row is read; with no match ret stays null, so callers must
        // handle a null result.
        if(cursor.moveToNext()){
            // The id comes from the argument rather than the cursor, though the query also returns
            // it.
            ret = new JavascriptLibVersion(id);
            // Columns are looked up by name, so the order of the projection above does not matter.
            ret.code = cursor.getString(cursor.getColumnIndex(KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_CODE));
            ret.codeMin = cursor.getString(cursor.getColumnIndex(KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_CODE_MIN));
        }
        cursor.close();
        return ret;

    }

    public static void insert(JavascriptLibVersion javascriptLibVersion, SQLiteDatabase db){

        ContentValues values = new ContentValues();
        values.put(KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_ID, javascriptLibVersion.id);
        values.put(KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_CODE, javascriptLibVersion.code);
        values.put(KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_CODE_MIN, javascriptLibVersion.codeMin);
        db.insert(KhenshinDBContract.JavascriptLibVersionEntry.TABLE_NAME, null, values);

    }
    public static void update(JavascriptLibVersion javascriptLibVersion, SQLiteDatabase db){

        // The id is not put in the values: it only selects the row, and update never changes it.
        // If no row has that id, no row is changed.
        ContentValues values = new ContentValues();
        values.put(KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_CODE, javascriptLibVersion.code);
        values.put(KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_CODE_MIN, javascriptLibVersion.codeMin);

        db.update(KhenshinDBContract.JavascriptLibVersionEntry.TABLE_NAME,
                values,
                KhenshinDBContract.JavascriptLibVersionEntry.COLUMN_NAME_ID+ " = ?",
                new String[]{javascriptLibVersion.id});

    }

}
