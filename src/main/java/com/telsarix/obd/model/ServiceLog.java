/*
 * Service-history record mapped to the service_log table: getCreateTableSql builds the table,
 * toContentValues supplies the columns for a write, and fromCursor rebuilds a record from a row
 * queried with getColumns. id is the INTEGER PRIMARY KEY and is left out of toContentValues, so on
 * insert the database assigns it, and it comes back only through fromCursor. date is a long kept
 * in an INTEGER column, while time is stored separately as text.
 */
package com.telsarix.obd.model;

import android.content.ContentValues;
import android.database.Cursor;

public class ServiceLog {

    private int id;
    private int serviceType;
    private long date;
    private String time;
    private String location;
    private String stationName;
    private String description;
    private String services;

    /**
     * Every column is looked up by name, so the columns may come in any order, but all eight from
     * getColumns must be present and the cursor must be on a row.
     */
    public static ServiceLog fromCursor(Cursor cursor) {
        ServiceLog l = new ServiceLog();
        l.setId(cursor.getInt(cursor.getColumnIndex("id")));
        l.setServiceType(cursor.getInt(cursor.getColumnIndex("service_type")));
        l.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        l.setTime(cursor.getString(cursor.getColumnIndex("time")));
        l.setLocation(cursor.getString(cursor.getColumnIndex("location")));
        l.setStationName(cursor.getString(cursor.getColumnIndex("station_name")));
        l.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        l.setServices(cursor.getString(cursor.getColumnIndex("services")));
        return l;
    }

    public static String[] getColumns() {
        String[] columns = {
                "id", "service_type", "date", "time", "location", "station_name", "description", "services"
        };
        return columns;
    }

    /**
     * Builds CREATE TABLE service_log (id INTEGER PRIMARY KEY, service_type INTEGER, date INTEGER,
     * time TEXT, location TEXT, station_name TEXT, description TEXT, services TEXT); any column
     * renamed here must also change in getColumns, fromCursor and toContentValues. There is no IF
     * NOT EXISTS, so running it against an existing table fails.
     */
    public static String getCreateTableSql() {
        StringBuilder b = new StringBuilder();
        b.append("CREATE TABLE ");
        b.append("service_log").append(" (");
        b.append("id").append(" ").append("INTEGER").append(" ").append("PRIMARY KEY").append(", ");
        b.append("service_type").append(" ").append("INTEGER").append(", ");
        b.append("date").append(" ").append("INTEGER").append(", ");
        b.append("time").append(" ").append("TEXT").append(", ");
        b.append("location").append(" ").append("TEXT").append(", ");
        b.append("station_name").append(" ").append("TEXT").append(", ");
        b.append("description").append(" ").append("TEXT").append(", ");
        b.append("services").append(" ").append("TEXT").append(")");
        return b.toString();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * id is left out, so an insert with these values lets the key be generated, and an update with
     * them leaves the row's id unchanged.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("service_type", serviceType);
        values.put("date", date);
        values.put("time", time);
        values.put("location", location);
        values.put("station_name", stationName);
        values.put("description", description);
        values.put("services", services);
        return values;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public int getId() {
        return id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public long getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getLocation() {
        return location;
    }

    public String getStationName() {
        return stationName;
    }

    public String getDescription() {
        return description;
    }

    public String getServices() {
        return services;
    }
}
