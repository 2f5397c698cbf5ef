/*
 * Generic data-access base over one shared SQLite file, "zeo.db": each subclass supplies a table
 * name and a ContentValues mapping, and insert and query run against the static connection. open
 * and close keep a static count shared by all instances, so the first open creates the connection
 * and only the close that balances the last open releases it. Every insert or query must run
 * between open and close, because the connection stays null until the first open. DbHelper builds
 * the schema through SchemaManager when the file is first created and sends downgrades through the
 * upgrade path.
 */
package com.telsarix.obd.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class BaseDao<T> {
    /**
     * Both fields are static, so every subclass and instance shares one helper and one connection.
     */
    public static DbHelper helper = null;
    public static SQLiteDatabase database = null;
    /**
     * Number of open calls not yet matched by close, counted across all instances.
     */
    private static int openCount = 0;

    private static final String TAG = BaseDao.class.getSimpleName();
    public final Context context;

    public BaseDao(Context con) {
        this.context = con;
    }

    protected abstract ContentValues toContentValues(T item);

    /**
     * Default query method shared by all sub classes. Override for special
     * cases
     * 
     * @param tableName
     *            - Table name associated with the derived class
     * @param colNames
     *            - All columns to display for each row
     * @param where
     *            - Selection boundaries
     * @param orderBy
     *            - Order rows by a column name
     * @return Cursor
     */
    public Cursor query(String tableName, String[] colNames, String where, String orderBy) {

        Cursor cursor = null;
        try {
            // distinct is true, so duplicate rows collapse; where is passed without selection
            // args, so any values must already be in the string, and there is no grouping or
            // limit.
            cursor = database.query(true, tableName, colNames, where, null, null, null, orderBy, null);
        }
        catch (Exception e) {
            Log.e(TAG, tableName + " Query method() FAILED");
            Log.e(TAG, e.getLocalizedMessage());
            cursor = null;
        }

        return cursor;
    }

    protected abstract String getTableName();

    public long insert(T item) {
        // -1 stays the result when item, its values or the table name is null;
        // SQLiteDatabase.insert also returns -1 when the insert fails, otherwise the new row id.
        long insertedKey = -1;
        if (item != null) {
            ContentValues contentValues = toContentValues(item);
            if (contentValues != null) {
                String tableName = getTableName();
                if (tableName != null) {
                    insertedKey = database.insert(tableName, null, contentValues);
                    Log.i(TAG, tableName + " insert successful");
                }
                else {
                    Log.i(TAG, "Table Name can not be null---------> Insert operation unsuccessful");
                }
            }
            else {
                Log.i(TAG, "Content values can not be null---------> Insert operation unsuccessful");
            }
        }
        return insertedKey;
    }

    public BaseDao<T> open() {
        // Only the first outstanding open builds the helper and connection; for open, open, close
        // the count ends at 1 and the connection stays open until a second close brings it to 0.
        if (openCount == 0) {
            if (helper == null) {
                helper = new DbHelper(this.context);
            }

            // A connection that was closed elsewhere is reopened here rather than reused.
            if (database == null || !database.isOpen()) {
                database = helper.getWritableDatabase();
            }
        }

        openCount++;
        return this;
    }

    public void close() {
        --openCount;

        // The helper object stays non-null after closing, so the next open reuses it and
        // getWritableDatabase reopens the file.
        if (openCount == 0) {
            database.close();
            helper.close();
        }
    }

    public static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(final Context con) {
            // Version 1 is the newVersion value handed to the upgrade and downgrade callbacks.
            super(con, "zeo.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqDb) {
            // SQLiteOpenHelper calls this only when the file does not exist yet; SchemaManager
            // returns 1 when the service_log table was created.
            Log.i(TAG, "Database Not Available\n"
                    + "\t\t\t->Database creation started. Version: 1");
            SchemaManager schemaManager = new SchemaManager();
            if (schemaManager.createServiceLogTable(sqDb) == 1) {
                Log.i(TAG, "Database creation successful");
            }
            else {
                Log.i(TAG, "Database creation failed");
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion,
                                int newVersion) {
            // Downgrades reuse the upgrade switch, which is keyed on the target version.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqDb, int oldVersion, int newVersion) {
            Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            SchemaManager schemaManager = new SchemaManager();
            // The branch is picked by the target version alone, so moving from 1 to 3 runs only
            // the version-3 case.
            switch (newVersion) {
                case 2:
                    if (schemaManager.dropTables(sqDb) == 1) {
                        if (schemaManager.createServiceLogTable(sqDb) == 1) {
                        }
                        else {
                            Log.i(TAG, "Database creation successful");
                        }
                    }
                    else {
                        Log.e(TAG, "Database drop failed");
                    }
                    break;
                case 3:
                    schemaManager.migrateToVersion3(sqDb);
                    break;
                default:
                    break;
            }
        }
    }
}
