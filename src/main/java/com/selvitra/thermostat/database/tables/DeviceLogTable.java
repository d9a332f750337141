/*
 * Stores thermostat readings per device in the logs table and hands them back as DeviceLog
 * objects. Rows come in through insert, which skips anything not newer than the device's latest
 * stored timestamp. They go out through get, which returns one device oldest first, or
 * getNotDispatched, which returns rows with dispatched = 0 across all devices. Callers change
 * flags such as dispatched by passing the loaded objects back to update, which matches rows by id.
 * cleaner trims rows older than a year for one device, and each public method closes the database
 * before returning.
 */
package com.selvitra.thermostat.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvitra.thermostat.database.BaseTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.DeviceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceLogTable extends BaseTable {
    public DeviceLogTable(Context context){
        super(context);
    }

    /**
     * Return a DeviceLog object filled with the data of cursor
     *
     * @param cursor SQLite cursor of logs
     * @return DeviceLog object of the row pointed by cursor
     */
    private DeviceLog extractDeviceLogFromCursor(Cursor cursor){

        DeviceLog deviceLog = new DeviceLog();

        if( cursor.getCount()>0 ){
            deviceLog.id            = cursor.getInt(cursor.getColumnIndex("id"));
            deviceLog.device_id     = cursor.getInt(cursor.getColumnIndex("device_id"));
            deviceLog.timestamp     = cursor.getLong(cursor.getColumnIndex("timestamp"));
            deviceLog.t_wall        = cursor.getFloat(cursor.getColumnIndex("t_wall"));
            deviceLog.t_ambient     = cursor.getFloat(cursor.getColumnIndex("t_ambient"));
            deviceLog.t_set         = cursor.getFloat(cursor.getColumnIndex("t_set"));
            deviceLog.humidity      = cursor.getInt(cursor.getColumnIndex("humidity"));
            deviceLog.battery_level = cursor.getInt(cursor.getColumnIndex("battery_level"));
            deviceLog.season        = cursor.getInt(cursor.getColumnIndex("season"));
            deviceLog.eco           = cursor.getInt(cursor.getColumnIndex("eco"));
            deviceLog.mode          = cursor.getInt(cursor.getColumnIndex("mode"));
            deviceLog.scheduler     = cursor.getInt(cursor.getColumnIndex("scheduler"));
            deviceLog.low_battery   = cursor.getInt(cursor.getColumnIndex("low_battery"));
            deviceLog.pairing       = cursor.getInt(cursor.getColumnIndex("pairing"));
            deviceLog.attention     = cursor.getInt(cursor.getColumnIndex("attention"));
            deviceLog.dispatched    = cursor.getInt(cursor.getColumnIndex("dispatched"));
            deviceLog.output        = cursor.getInt(cursor.getColumnIndex("output"));
        }

        return deviceLog;
    }

    /**
     * Return all logs of device
     *
     * @param deviceId Id of device to retrieve its logs
     * @return List of logs of device with ID = deviceId
     */
    public List<DeviceLog> get(int deviceId){

        List<DeviceLog> logList = new ArrayList<>();

        // A raw query is used so the result can carry an ORDER BY clause, with the device id bound
        // as a string argument.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        String query = "SELECT * FROM logs WHERE device_id = ? ORDER BY timestamp ASC";
        Cursor cursor = db.rawQuery(query, new String[]{ deviceId+"" });

        // moveToFirst returns false on an empty result, so a device with no logs yields an empty
        // list rather than null.
        if (cursor.moveToFirst()) {
            do {
                DeviceLog deviceLog = extractDeviceLogFromCursor(cursor);
                logList.add(deviceLog);
            } while (cursor.moveToNext());
        }

        closeDatabase();
        return logList;
    }

    public List<DeviceLog> getNotDispatched(){
        List<DeviceLog> logList = new ArrayList<>();
        String[] selections = new String[]{"*"};

        // There is no device filter, so logs of every device still marked 0 come back together, in
        // whatever order the database yields them.
        Map<String, String> where = new HashMap<>();
        where.put("dispatched", String.valueOf(0));

        Cursor cursor = select("logs", selections, where);
        if (cursor.moveToFirst()) {
            do {

                DeviceLog deviceLog = extractDeviceLogFromCursor(cursor);

                logList.add(deviceLog);

            } while (cursor.moveToNext());
        }

        closeDatabase();
        return logList;
    }

    /**
     * Return the timestamp of last log of device
     *
     * @param deviceId Id of device to retrieve its last log
     * @return long timestamp of last log
     */
    public long getLastTimestamp(int deviceId){

        // Stays 0 when the device has no logs, which lets insert accept every entry with a
        // positive timestamp.
        long ts = 0;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Descending order with LIMIT 1 picks the largest timestamp, which is the newest stored
        // log for the device.
        String query = "SELECT timestamp FROM logs WHERE device_id = ? ORDER BY timestamp DESC LIMIT 1 ";
        Cursor cursor = db.rawQuery(query, new String[]{ deviceId+"" });

        if (cursor.moveToFirst()&& cursor.getCount()>0) {
            ts = cursor.getLong(cursor.getColumnIndex("timestamp"));
        }

        closeDatabase();
        return ts;
    }

    /**
     * Insert the logs newer than the last stored log of device
     *
     * @param deviceId id of device to put logs
     * @param logs list of logs to insert
     * @return the given list of logs
     */
    public List<DeviceLog> insert(int deviceId, List<DeviceLog> logs){

        // getLastTimestamp closes the database before insertTransaction runs, so the lookup and
        // the insert are separate steps.
        long lastTimestamp = getLastTimestamp(deviceId);

        ArrayList<ContentValues> values = new ArrayList<>();
        for (DeviceLog log: logs) {

            // Entries at or before the stored maximum are skipped. With a last timestamp of 1000,
            // logs stamped 990, 1000 and 1010 leave only 1010 to insert. The list is not checked
            // against itself, so repeated timestamps within one call are all kept.
            if( lastTimestamp>=log.timestamp )
                continue;

            // id is not written, so the log object's own id plays no part in an insert.
            ContentValues deviceLogValue = new ContentValues();
            deviceLogValue.put("device_id",      log.device_id);
            deviceLogValue.put("timestamp",      log.timestamp);
            deviceLogValue.put("t_wall",         log.t_wall);
            deviceLogValue.put("t_ambient",      log.t_ambient);
            deviceLogValue.put("t_set",          log.t_set);
            deviceLogValue.put("humidity",       log.humidity);
            deviceLogValue.put("battery_level",  log.battery_level);
            deviceLogValue.put("season",         log.season);
            deviceLogValue.put("eco",            log.eco);
            deviceLogValue.put("mode",           log.mode);
            deviceLogValue.put("scheduler",      log.scheduler);
            deviceLogValue.put("low_battery",    log.low_battery);
            deviceLogValue.put("pairing",        log.pairing);
            deviceLogValue.put("attention",      log.attention);
            deviceLogValue.put("dispatched",     log.dispatched);
            deviceLogValue.put("output",         log.output);

            values.add(deviceLogValue);
        }

        insertTransaction("logs", values);

        // The input list is returned whole, including skipped entries, so it does not show which
        // logs were stored.
        return logs;
    }

    /**
     * Update logs detail
     *
     * @param logsList list of logs to update
     */
    public void update(List<DeviceLog> logsList){

        // Runs one update per log, keyed by its id, and an id with no row matches nothing. The
        // database is closed once after the loop, and an empty list still reaches closeDatabase.
        for (DeviceLog log: logsList) {
            ContentValues values = new ContentValues();
            values.put("device_id", log.device_id);
            values.put("timestamp", log.timestamp);
            values.put("t_wall", log.t_wall);
            values.put("t_ambient", log.t_ambient);
            values.put("t_set", log.t_set);
            values.put("humidity", log.humidity);
            values.put("battery_level", log.battery_level);
            values.put("season", log.season);
            values.put("eco", log.eco);
            values.put("mode", log.mode);
            values.put("scheduler", log.scheduler);
            values.put("low_battery", log.low_battery);
            values.put("pairing", log.pairing);
            values.put("attention", log.attention);
            values.put("dispatched", log.dispatched);
            values.put("output", log.output);

            Map<String, String> where = new HashMap<>();
            where.put("id", String.valueOf(log.id));

            update("logs", values, where);
        }
        closeDatabase();
    }

    public void cleaner(Device device){

        // Stored timestamps are compared in seconds, hence the division of the millisecond clock
        // by 1000.
        long currentTimestamp = System.currentTimeMillis() / 1000;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The cutoff is now minus 31,536,000 seconds, or 365 days. With now at 1,700,000,000, rows
        // of this device stamped below 1,668,464,000 are deleted, and other devices' logs are
        // untouched.
        String query = "DELETE FROM logs WHERE timestamp < "+(currentTimestamp - (60*60*24*365))+" AND device_id = "+ device.id;
        db.execSQL(query);
        closeDatabase();
    }

}
