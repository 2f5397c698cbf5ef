/*
 * Fault-code record built from rows of the fault table: fromCursor reads the code and desc columns
 * that getColumns lists, while status is never read from the cursor and stays 0 unless setStatus
 * is called.
 */
package com.telsarix.obd.model;

import android.database.Cursor;

public class Dtc {
    private String code;
    private String description;
    private int status;

    public Dtc() {

    }

    /**
     * The cursor must already be on a row, and its projection must include code and desc, as one
     * queried with getColumns does.
     */
    public static Dtc fromCursor(Cursor cursor) {
        Dtc d = new Dtc();
        d.setCode(cursor.getString(cursor.getColumnIndex("code")));
        d.setDescription(cursor.getString(cursor.getColumnIndex("desc")));
        return d;
    }

    public static String getTableName() {
        return "fault";
    }

    public static String[] getColumns() {
        String[] columns = {
                "code", "desc"
        };
        return columns;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "Dtc{" +
                "mDtcCode='" + code + '\'' +
                ", mDescription='" + description + '\'' +
                '}';
    }
}
