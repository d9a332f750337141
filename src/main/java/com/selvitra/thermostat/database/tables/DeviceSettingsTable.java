/*
 * Maps the per-device row in device_settings, which holds the send_data_to_server and auto_update
 * flags, to a DeviceSettings object. get looks the row up by device id, update writes it back by
 * its own row id, and createDefault inserts a fresh row for a new device. Each closes the database
 * after its query.
 */
package com.selvitra.thermostat.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selvitra.thermostat.database.BaseTable;
import com.selvitra.thermostat.elements.DeviceSettings;

import java.util.HashMap;
import java.util.Map;

public class DeviceSettingsTable extends BaseTable{
    public DeviceSettingsTable(Context context){
        super(context);
    }

    /**
     * Moves to the first row itself, so if several rows share a device id only the first is used.
     * An empty cursor gives a new DeviceSettings with id and flags at their defaults.
     */
    private DeviceSettings extractDeviceSettingsFromCursor(Cursor cursor){

        DeviceSettings deviceSettings = new DeviceSettings();

        if( cursor.getCount()>0 ){
            cursor.moveToFirst();

            deviceSettings.id               = cursor.getInt(cursor.getColumnIndex("id"));
            deviceSettings.device_id        = cursor.getInt(cursor.getColumnIndex("device_id"));
            deviceSettings.sendDataToServer = cursor.getInt(cursor.getColumnIndex("send_data_to_server"));
            deviceSettings.autoUpdate       = cursor.getInt(cursor.getColumnIndex("auto_update"));
        }

        return deviceSettings;
    }

    public DeviceSettings get(int deviceId){

        DeviceSettings deviceSettings;

        String[] selections = new String[]{"*"};

        Map<String, String> where = new HashMap<>();
        where.put("device_id", String.valueOf(deviceId ));

        Cursor cursor = select("device_settings", selections, where);
        deviceSettings = extractDeviceSettingsFromCursor(cursor);

        closeDatabase();
        return deviceSettings;
    }

    public int update(DeviceSettings deviceSettings){

        ContentValues values = new ContentValues();
        values.put("device_id", deviceSettings.device_id);
        values.put("send_data_to_server", deviceSettings.sendDataToServer);
        values.put("auto_update", deviceSettings.autoUpdate);

        // The key is the settings row id, not device_id, so the object should come from get for
        // its id to match a row.
        Map<String, String> where = new HashMap<>();
        where.put("id", String.valueOf(deviceSettings.id ));

        int result = update("device_settings", values, where);
        closeDatabase();
        return result;
    }

    /**
     * Create and insert a default DeviceSettings object associated to device
     *
     * @param device_id id of device to associate to settings
     * @return result of the insert into device_settings
     */
    public int createDefault(int device_id){
        // The flags written are whatever the DeviceSettings class sets by default; only device_id
        // is filled in here.
        DeviceSettings deviceSettings = new DeviceSettings();
        deviceSettings.device_id = device_id;

        ContentValues values = new ContentValues();
        values.put("device_id", deviceSettings.device_id);
        values.put("send_data_to_server", deviceSettings.sendDataToServer);
        values.put("auto_update", deviceSettings.autoUpdate);

        // The long returned by insert is narrowed to int.
        int lastInsertId = (int) insert("device_settings", values);
        closeDatabase();

        return lastInsertId;
    }
}
