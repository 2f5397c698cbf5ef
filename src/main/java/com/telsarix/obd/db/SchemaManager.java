/*
 * Runs schema statements for the service-log database. createServiceLogTable executes ServiceLog's
 * create SQL and reports 1 on success or -2 when SQLite rejects it, and DbHelper treats only 1 as
 * success.
 */
package com.telsarix.obd.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telsarix.obd.model.ServiceLog;

public class SchemaManager {
    private static final String tag = SchemaManager.class.getSimpleName();

    int migrateToVersion3(SQLiteDatabase sqDb) {
        return 1;
    }

    int createServiceLogTable(SQLiteDatabase sqDb) {
        int ret = 1;
        try {
            sqDb.execSQL(ServiceLog.getCreateTableSql());
            Log.i(tag, "service_log table creation completed");
        }
        catch (SQLException ex) {
            // -2 marks an SQLException from the create statement, while 1 means success.
            ret = -2;
            Log.e(tag, "Database creation failed------->" + ex.getLocalizedMessage());
        }
        return ret;
    }

    int dropTables(SQLiteDatabase sqDb) {
        return 1;
    }

}
