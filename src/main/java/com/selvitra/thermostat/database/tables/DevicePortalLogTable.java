/*
 * Keeps a second copy of device readings in portal_logs, a queue of rows for sending to a server.
 * insert adds only entries newer than the device's latest portal log. getNotDispatched returns
 * that device's unsent rows unless its device_settings turn sending off, update writes flags back
 * by id, and cleaner empties the device's queue. Unlike the logs table, the output column is
 * neither read nor written here, and each public method closes the database before it returns.
 */
package com.selvitra.thermostat.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvitra.thermostat.database.BaseTable;
import com.selvitra.thermostat.elements.DeviceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicePortalLogTable extends BaseTable {
    public DevicePortalLogTable(Context context) {
        super(context);
    }

    /**
     * Return a DeviceLog object filled with the data of cursor
     *
     * @param cursor SQLite cursor of logs
     * @return DeviceLog object of the row pointed by cursor
     */
    private DeviceLog extractDeviceLogFromCursor(Cursor cursor) {

        DeviceLog deviceLog = new DeviceLog();

        if (cursor.getCount() > 0) {
            deviceLog.id = cursor.getInt(cursor.getColumnIndex("id"));
            deviceLog.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            deviceLog.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            deviceLog.t_wall = cursor.getFloat(cursor.getColumnIndex("t_wall"));
            deviceLog.t_ambient = cursor.getFloat(cursor.getColumnIndex("t_ambient"));
            deviceLog.t_set = cursor.getFloat(cursor.getColumnIndex("t_set"));
            deviceLog.humidity = cursor.getInt(cursor.getColumnIndex("humidity"));
            deviceLog.battery_level = cursor.getInt(cursor.getColumnIndex("battery_level"));
            deviceLog.season = cursor.getInt(cursor.getColumnIndex("season"));
            deviceLog.eco = cursor.getInt(cursor.getColumnIndex("eco"));
            deviceLog.mode = cursor.getInt(cursor.getColumnIndex("mode"));
            deviceLog.scheduler = cursor.getInt(cursor.getColumnIndex("scheduler"));
            deviceLog.low_battery = cursor.getInt(cursor.getColumnIndex("low_battery"));
            deviceLog.pairing = cursor.getInt(cursor.getColumnIndex("pairing"));
            deviceLog.attention = cursor.getInt(cursor.getColumnIndex("attention"));
            deviceLog.dispatched = cursor.getInt(cursor.getColumnIndex("dispatched"));
        }

        return deviceLog;
    }

    public List<DeviceLog> getNotDispatched(int device_id) {
        List<DeviceLog> logList = new ArrayList<>();

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // device_settings is checked first so that a device with sending turned off yields no rows
        // at all.
        String queryDeviceSettings = "SELECT send_data_to_server FROM device_settings WHERE device_id = ?";
        Cursor settingsCursor = db.rawQuery(queryDeviceSettings, new String[]{device_id + ""});
        // Any settings row with send_data_to_server equal to 0 ends the call with an empty list.
        // When the device has no settings row the loop is skipped and the logs are read as if
        // sending were on.
        if (settingsCursor.moveToFirst()) {
            do {
                int send_data_to_server = settingsCursor.getInt(settingsCursor.getColumnIndex("send_data_to_server"));
                if (send_data_to_server == 0) {
                    closeDatabase();
                    return logList;
                }
            } while (settingsCursor.moveToNext());
        }

        // The IN clause holds a single bound placeholder, so it matches exactly this device id,
        // and dispatched is bound as the string "0".
        Cursor logCursor = db.rawQuery(
                "SELECT * FROM portal_logs WHERE dispatched = ? AND device_id IN (?)",
                new String[]{"0", ""+device_id}
        );

        if (logCursor.moveToFirst()) {
            do {
                DeviceLog deviceLog = extractDeviceLogFromCursor(logCursor);
                logList.add(deviceLog);
            } while (logCursor.moveToNext());
        }

        closeDatabase();
        return logList;
    }

    /**
     * Insert the logs newer than the last stored portal log of device
     *
     * @param deviceId id of device to put logs
     * @param logs list of logs to insert
     * @return the given list of logs
     */
    public List<DeviceLog> insert(int deviceId, List<DeviceLog> logs){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Without LIMIT every timestamp of the device is fetched, but descending order puts the
        // largest first and only that row is read.
        Cursor lastTimeStampCursor =  db.rawQuery(
                "SELECT timestamp FROM portal_logs WHERE device_id = ? ORDER BY timestamp DESC",
                new String[]{ deviceId+"" }
        );
        // Stays 0 when the queue holds nothing for the device, for example after cleaner, so all
        // entries with positive timestamps are inserted again.
        long lastTimestamp = 0;
        if (lastTimeStampCursor.moveToFirst()&& lastTimeStampCursor.getCount()>0) {
            lastTimestamp = lastTimeStampCursor.getLong(lastTimeStampCursor.getColumnIndex("timestamp"));
        }
        // The database is closed before the values are built and insertTransaction is called.
        closeDatabase();
        ArrayList<ContentValues> values = new ArrayList<>();
        for (DeviceLog log: logs) {
            // This is the same cut as for logs: entries with a timestamp at or below the newest
            // stored one are dropped, while the full input list is still returned.
            if( lastTimestamp>=log.timestamp )
                continue;
            ContentValues deviceLogValue = new ContentValues();
            deviceLogValue.put("device_id",      log.device_id);
            deviceLogValue.put("timestamp",      log.timestamp);
            deviceLogValue.put("t_wall",         log.t_wall);
            deviceLogValue.put("t_set",          log.t_set);
            deviceLogValue.put("t_ambient",      log.t_ambient);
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

            values.add(deviceLogValue);
        }

        insertTransaction("portal_logs", values);
        return logs;
    }

    /**
     * Update logs detail
     *
     * @param logsList list of logs to update
     */
    public void update(List<DeviceLog> logsList){

        // Rows are matched by the log's id, so the objects should come from getNotDispatched or
        // another read of portal_logs, since ids read from the logs table need not match rows
        // here.
        for (DeviceLog log: logsList) {
            ContentValues values = new ContentValues();
            values.put("device_id", log.device_id);
            values.put("timestamp", log.timestamp);
            values.put("t_wall", log.t_wall);
            values.put("t_set", log.t_set);
            values.put("t_ambient", log.t_ambient);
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

            Map<String, String> where = new HashMap<>();
            where.put("id", String.valueOf(log.id));

            update("portal_logs", values, where);
        }
        closeDatabase();
    }

    /**
     * Deletes every portal log of the device regardless of age or dispatched flag, unlike the logs
     * cleaner, which keeps the last year.
     */
    public void cleaner(int deviceId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String query = "DELETE FROM portal_logs WHERE device_id = ?";
        db.execSQL(query, new String[]{ deviceId+""});
        closeDatabase();
    }
}
