/*
 * Maps ServiceLog entities to the service_log table through BaseDao, so inserts use the entity's
 * own ContentValues. findOne and findAll pass a raw where clause and order to BaseDao.query and
 * build entities with ServiceLog.fromCursor, and both need the DAO to be open.
 */
package com.telsarix.obd.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telsarix.obd.model.ServiceLog;

import java.util.ArrayList;

public class ServiceLogDao extends BaseDao<ServiceLog> {

    public ServiceLogDao(Context con) {
        super(con);
    }

    @Override
    protected ContentValues toContentValues(ServiceLog entity) {
        // BaseDao.insert checks the item for null before calling here.
        return entity.toContentValues();
    }

    /**
     * Returns the first matching row, or null on a failed query or no match; a cursor with rows
     * is closed once read.
     */
    public ServiceLog findOne(String where, String orderBy) {
        ServiceLog ret = null;
        // where is raw SQL with no bound arguments, and orderBy decides which row comes first.
        Cursor cursor = query(getTableName(), ServiceLog.getColumns(), where, orderBy);
        if (cursor != null) {
            if (cursor != null && cursor.moveToFirst()) {
                ret = ServiceLog.fromCursor(cursor);
                cursor.close();

            }
            else {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    @Override
    protected String getTableName() {
        return "service_log";
    }

    public ArrayList<ServiceLog> findAll(String where, String orderBy) {
        // Null, not an empty list, comes back when the query fails or matches nothing, so callers
        // must check for null.
        ArrayList<ServiceLog> ret = null;
        Cursor cursor = query(getTableName(), ServiceLog.getColumns(), where, orderBy);
        if (cursor != null) {
            if (cursor != null && cursor.moveToFirst()) {
                ret = new ArrayList<ServiceLog>();
                // do-while because moveToFirst already placed the cursor on row 0; moveToNext
                // returns false after the last row.
                do {
                    ServiceLog e = ServiceLog.fromCursor(cursor);
                    ret.add(e);
                } while (cursor.moveToNext());
                cursor.close();

            }
            else {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }

}
