/*
 * Reads the copied diagnostic-code file "dtc.db" with the same static, reference-counted open and
 * close scheme as BaseDao, but with its own counter, helper and connection. findOne runs a
 * distinct query over the Dtc table with bound arguments and maps the first row through
 * Dtc.fromCursor. If open runs before the file has been copied, the helper creates an empty
 * database whose onCreate only logs, so the copy has to come first.
 */
package com.telsarix.obd.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telsarix.obd.model.Dtc;

public class DtcDatabase {

    public static DtcDbHelper helper = null;
    public static SQLiteDatabase database = null;
    /**
     * Separate from BaseDao's counter, so opening one database leaves the other untouched.
     */
    private static int openCount = 0;
    private static final String TAG = DtcDatabase.class.getSimpleName();
    public final Context context;

    public DtcDatabase(Context con) {
        this.context = con;
    }

    public Cursor query(String tableName, String[] columns, String where, String[] whereArgs) {
        Cursor cursor = null;
        try {
            // whereArgs fill the ? placeholders in where, in order; no ordering is applied, so
            // which matching row comes first is up to SQLite.
            cursor = database.query(true, tableName, columns, where, whereArgs, null, null, null, null);
        } catch (Exception e) {
            Log.e(TAG, tableName + " Query method() FAILED");
            Log.e(TAG, e.getLocalizedMessage());
            cursor = null;
        }
        return cursor;
    }

    public DtcDatabase open() {
        // Only the first outstanding open builds the helper and connection; later calls just raise
        // the count.
        if (openCount == 0) {
            if (helper == null) {
                helper = new DtcDbHelper(this.context);
            }

            if (database == null || !database.isOpen()) {
                database = helper.getWritableDatabase();
            }
        }

        openCount++;
        return this;
    }

    /**
     * Returns the first matching row, or null when the query fails or matches nothing. The where
     * clause's ? placeholders are bound to whereArgs.
     */
    public Dtc findOne(String where, String[] whereArgs) {
        Dtc ret = null;
        Cursor cursor = query(Dtc.getTableName(), Dtc.getColumns(), where, whereArgs);
        if (cursor != null) {
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read, even when several rows match.
                ret = Dtc.fromCursor(cursor);
                cursor.close();

            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    public void close() {
        --openCount;
        // The connection is released only when every open has been matched by a close.
        if (openCount == 0) {
            database.close();
            helper.close();
        }
    }

    public static class DtcDbHelper extends SQLiteOpenHelper {

        public DtcDbHelper(final Context con) {
            // Same file name and version 1 as DatabaseFileHelper, and all callbacks are empty, so
            // nothing here changes the copied schema.
            super(con, DatabaseFileHelper.fileName, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqDb) {

            Log.i("DTCDB", "onCreate");

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion,
                                int newVersion) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase sqDb, int oldVersion, int newVersion) {

        }
    }

}
