/*
 * Maps rows of the device table to Device objects and back. Filtered reads use raw queries on
 * mDbHelper; the other reads and all writes use the select, insert, update and delete helpers
 * inherited from BaseTable. Every read funnels through extractDeviceFromCursor, which copies the
 * cursor's current row field by field, and every public method calls closeDatabase once its own
 * table work is done. Single-row lookups never return null: a miss yields a blank Device. create
 * also fills in default scheduler names and the next list position, then asks DeviceSettingsTable
 * for a default settings row keyed by the new id.
 */
package com.selvitra.thermostat.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.BaseTable;
import com.selvitra.thermostat.elements.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own; mDbHelper and mContext are inherited and come from the context handed
 * to the BaseTable constructor.
 */
public class DeviceTable extends BaseTable {

    public DeviceTable(Context context){
        super(context);
    }

    /**
     * Copies the row the cursor currently points at, so callers must position the cursor first.
     * Integer and long columns are read with getInt or getLong to match the Device field types.
     */
    private Device extractDeviceFromCursor(Cursor cursor){
        Device tP = new Device();

        // This checks only that the result has rows, not that the cursor sits on one. An empty
        // result therefore returns a Device with every field at its Java default, which is how the
        // lookups below report "not found".
        if(cursor.getCount() > 0){
            tP.id                           = cursor.getInt(   cursor.getColumnIndex("id"));
            tP.serial_number                = cursor.getString(cursor.getColumnIndex("serial_number"));
            tP.type                         = cursor.getInt(   cursor.getColumnIndex("type"));
            tP.name                         = cursor.getString(cursor.getColumnIndex("name"));
            tP.address                      = cursor.getString(cursor.getColumnIndex("address"));
            tP.ble_name                     = cursor.getString(cursor.getColumnIndex("ble_name"));
            tP.ble_pin                      = cursor.getInt(   cursor.getColumnIndex("ble_pin"));
            tP.ssid                         = cursor.getString(cursor.getColumnIndex("ssid"));
            tP.wifi_pin                     = cursor.getInt(   cursor.getColumnIndex("wifi_pin"));
            tP.listPosition                 = cursor.getInt(   cursor.getColumnIndex("list_position"));
            tP.lastGetLogTimestamp          = cursor.getLong(  cursor.getColumnIndex("last_get_log_timestamp"));
            tP.scheduler1_name              = cursor.getString(cursor.getColumnIndex("scheduler1_name"));
            tP.scheduler2_name              = cursor.getString(cursor.getColumnIndex("scheduler2_name"));
            tP.scheduler3_name              = cursor.getString(cursor.getColumnIndex("scheduler3_name"));
            tP.scheduler4_name              = cursor.getString(cursor.getColumnIndex("scheduler4_name"));
            // last_seen is read back as an int flag; lastSeen() below only ever writes 0 or 1 to
            // it.
            tP.lastSeen                     = cursor.getInt(   cursor.getColumnIndex("last_seen"));
            tP.univocalToken                = cursor.getString(cursor.getColumnIndex("univocal_token"));
            tP.serverToken                  = cursor.getString(cursor.getColumnIndex("server_token"));
            tP.serverTokenExpire            = cursor.getLong(  cursor.getColumnIndex("server_token_expire"));
            tP.localToken                   = cursor.getString(cursor.getColumnIndex("local_token"));
            tP.localTokenExpire             = cursor.getLong(  cursor.getColumnIndex("local_token_expire"));
            tP.localBrokerAddress           = cursor.getString(cursor.getColumnIndex("local_broker_address"));
            tP.fwVersion                    = cursor.getString(cursor.getColumnIndex("fw_version"));
            tP.getLastFwVersionTimestamp    = cursor.getLong(  cursor.getColumnIndex("last_get_fw_version_timestamp"));
            tP.lastCheckUpdateTimestamp     = cursor.getLong(  cursor.getColumnIndex("last_check_update_timestamp"));
            tP.lastGetSchedulersTimestamp   = cursor.getLong(  cursor.getColumnIndex("last_get_schedulers_timestamp"));
        }

        return tP;
    }

    /**
     * Returns every device row in query order, or an empty list when the table is empty, since
     * moveToFirst then returns false and the loop never runs.
     */
    public List<Device> getAll(){
        List<Device> deviceEntityList = new ArrayList<>();

        Cursor result = select(
                "device",
                new String[] {"*"});

        // The do/while extracts the first row before calling moveToNext, so a one-row result still
        // yields one element.
        if(result.moveToFirst()){
            do{
                deviceEntityList.add(extractDeviceFromCursor(result));
            }
            while(result.moveToNext());
        }

        closeDatabase();

        return deviceEntityList;
    }

    /**
     * Selects rows whose type is 0 or 2. The numbers are bound as string arguments, which SQLite
     * compares against the integer column through type affinity.
     */
    public List<Device> getAllBluetooth(){
        List<Device> deviceEntityList = new ArrayList<>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor result = db.rawQuery("SELECT * FROM device WHERE type = ? OR type = ?",
                new String[] { String.valueOf(0),String.valueOf(2)});

        if(result.moveToFirst()){
            do{
                deviceEntityList.add(extractDeviceFromCursor(result));
            }
            while(result.moveToNext());
        }

        closeDatabase();

        return deviceEntityList;
    }

    /**
     * Same pattern as getAllBluetooth, but only rows with type 1.
     */
    public List<Device> getAllConnect(){
        List<Device> deviceEntityList = new ArrayList<>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor result = db.rawQuery("SELECT * FROM device WHERE type = ?",
                new String[] { String.valueOf(1)});

        if(result.moveToFirst()){
            do{
                deviceEntityList.add(extractDeviceFromCursor(result));
            }
            while(result.moveToNext());
        }

        closeDatabase();

        return deviceEntityList;
    }

    public List<Device> getAllAutoUpdate(){
        List<Device> deviceEntityList = new ArrayList<>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // SELECT * over the join returns the columns of both tables. A device appears once for
        // each device_settings row that matches its id and has auto_update = 1, so it is left out
        // when it has no such row.
        Cursor result = db.rawQuery("SELECT * FROM device JOIN device_settings ON device.id = device_settings.device_id WHERE auto_update = 1",
                new String[] {});

        if(result.moveToFirst()){
            do{
                deviceEntityList.add(extractDeviceFromCursor(result));
            }
            while(result.moveToNext());
        }

        closeDatabase();

        return deviceEntityList;
    }

    /**
     * Returns the first row whose name matches, or a blank Device when none does. If several
     * devices share a name, only the first is returned.
     */
    public Device getByName(String name){
        //SELECT * FROM device WHERE name = name
        Device entity;

        String[] columns = new String[] {"*"};
        Map<String, String> where = new HashMap<>();
        where.put("name", name);

        Cursor result = select("device", columns, where);
        // The result of moveToFirst is ignored here. For an empty result the count guard in
        // extractDeviceFromCursor still yields a blank Device.
        result.moveToFirst();

        entity = extractDeviceFromCursor(result);

        closeDatabase();

        return entity;
    }

    public Device getById(int id){
        //SELECT * FROM device WHERE id = id

        Cursor result = select(
                "device",
                new String[] {"*"},
                new HashMap<String, String>(){{
                    put("id", String.valueOf(id));
                }});

        // Starts from a blank Device so that a missing id returns an empty object instead of null.
        Device entity = new Device();

        if(result.moveToFirst()){
            entity = extractDeviceFromCursor(result);
        }

        closeDatabase();

        return entity;
    }

    /**
     * Same miss handling as getById, keyed on the address column.
     */
    public Device getByAddress(String address){
        //SELECT * FROM device WHERE address = address

        Cursor result = select(
                "device",
                new String[] {"*"},
                new HashMap<String, String>(){{
                    put("address", address);
                }});

        Device entity = new Device();

        if(result.moveToFirst()){
            entity = extractDeviceFromCursor(result);
        }

        closeDatabase();

        return entity;
    }

    /**
     * Same miss handling as getById, keyed on the ble_name column.
     */
    public Device getByBleName(String ble_name){
        //SELECT * FROM device WHERE ble_name = ble_name

        Cursor result = select(
                "device",
                new String[] {"*"},
                new HashMap<String, String>(){{
                    put("ble_name", ble_name);
                }});

        Device entity = new Device();

        if(result.moveToFirst()){
            entity = extractDeviceFromCursor(result);
        }

        closeDatabase();

        return entity;
    }

    /**
     * Inserts a new device and returns the value from insert. It mutates the passed Device by
     * overwriting its four scheduler names, so any names the caller set are lost.
     */
    public long create(Device dti){
        // The defaults come from localized string resources, so the stored names depend on the
        // locale active at creation time.
        dti.scheduler1_name = mContext.getString(R.string.scheduler1);
        dti.scheduler2_name = mContext.getString(R.string.scheduler2);
        dti.scheduler3_name = mContext.getString(R.string.scheduler3);
        dti.scheduler4_name = mContext.getString(R.string.scheduler4);

        // Stays 0 only if the count query returns no rows. count(*) always yields one row, so in
        // practice it is the row count.
        int list_position = 0;

        // Get num of elements for set last position
        Cursor max_count_result = select(
                "device",
                new String[] {"count(*) AS list_position"});
        if(max_count_result.getCount() > 0){
            max_count_result.moveToFirst();
            list_position = max_count_result.getInt(
                    max_count_result.getColumnIndex("list_position"));
        }

        ContentValues dbValues = new ContentValues();

        // dti.id is not written, so the row's id is whatever insert assigns. That value is then
        // returned as id.
        dbValues.put("serial_number",                       dti.serial_number);
        dbValues.put("type",                                dti.type);
        dbValues.put("name",                                dti.name);
        dbValues.put("address",                             dti.address);
        dbValues.put("ble_name",                            dti.ble_name);
        dbValues.put("ble_pin",                             dti.ble_pin);
        dbValues.put("ssid",                                dti.ssid);
        dbValues.put("wifi_pin",                            dti.wifi_pin);
        // The computed position is stored rather than dti.listPosition, so a caller-supplied
        // position is ignored on create.
        dbValues.put("list_position",                       list_position);
        dbValues.put("last_get_log_timestamp",              dti.lastGetLogTimestamp);
        dbValues.put("scheduler1_name",                     dti.scheduler1_name);
        dbValues.put("scheduler2_name",                     dti.scheduler2_name);
        dbValues.put("scheduler3_name",                     dti.scheduler3_name);
        dbValues.put("scheduler4_name",                     dti.scheduler4_name);
        dbValues.put("last_seen",                           dti.lastSeen);
        dbValues.put("univocal_token",                      dti.univocalToken);
        dbValues.put("local_broker_address",                dti.localBrokerAddress);
        dbValues.put("local_token",                         dti.localToken);
        dbValues.put("local_token_expire",                  dti.localTokenExpire);
        dbValues.put("server_token",                        dti.serverToken);
        dbValues.put("server_token_expire",                 dti.serverTokenExpire);
        dbValues.put("fw_version",                          dti.fwVersion);
        dbValues.put("last_get_fw_version_timestamp",       dti.getLastFwVersionTimestamp);
        dbValues.put("last_check_update_timestamp",         dti.lastCheckUpdateTimestamp);
        dbValues.put("last_get_schedulers_timestamp",       dti.lastGetSchedulersTimestamp);

        long id = insert("device", dbValues);

        // The device table work is closed before DeviceSettingsTable runs, since that class opens
        // its own access through its own BaseTable instance.
        closeDatabase();

        // create related default settings DeviceSettings
        DeviceSettingsTable deviceSettingsTable = new DeviceSettingsTable(mContext);
        // The long row id is narrowed to int, matching the int id that getById and
        // extractDeviceFromCursor use.
        deviceSettingsTable.createDefault((int) id);

        return id;
    }

    /**
     * Rewrites every column except id for the row whose id equals dti.id, including list_position
     * from the caller. It returns the number of rows changed, so 0 means no row had that id.
     */
    public int updateById(Device dti){
        ContentValues dbValues = new ContentValues();

        dbValues.put("serial_number",                       dti.serial_number);
        dbValues.put("type",                                dti.type);
        dbValues.put("name",                                dti.name);
        dbValues.put("address",                             dti.address);
        dbValues.put("ble_name",                            dti.ble_name);
        dbValues.put("ble_pin",                             dti.ble_pin);
        dbValues.put("ssid",                                dti.ssid);
        dbValues.put("wifi_pin",                            dti.wifi_pin);
        dbValues.put("list_position",                       dti.listPosition);
        dbValues.put("last_get_log_timestamp",              dti.lastGetLogTimestamp);
        dbValues.put("scheduler1_name",                     dti.scheduler1_name);
        dbValues.put("scheduler2_name",                     dti.scheduler2_name);
        dbValues.put("scheduler3_name",                     dti.scheduler3_name);
        dbValues.put("scheduler4_name",                     dti.scheduler4_name);
        dbValues.put("last_seen",                           dti.lastSeen);
        dbValues.put("univocal_token",                      dti.univocalToken);
        dbValues.put("local_broker_address",                dti.localBrokerAddress);
        dbValues.put("local_token",                         dti.localToken);
        dbValues.put("local_token_expire",                  dti.localTokenExpire);
        dbValues.put("server_token",                        dti.serverToken);
        dbValues.put("server_token_expire",                 dti.serverTokenExpire);
        dbValues.put("fw_version",                          dti.fwVersion);
        dbValues.put("last_get_fw_version_timestamp",       dti.getLastFwVersionTimestamp);
        dbValues.put("last_check_update_timestamp",         dti.lastCheckUpdateTimestamp);
        dbValues.put("last_get_schedulers_timestamp",       dti.lastGetSchedulersTimestamp);

        // The id is passed as a string in the condition map, the same form the select-based
        // lookups use.
        int numberOfRowsAffected = update("device",
                dbValues,
                new HashMap<String, String>(){{
                    put("id", String.valueOf(dti.id));
                }});

        closeDatabase();

        return numberOfRowsAffected;
    }

    /**
     * name is the match key and is not in the written values, so this method cannot rename a
     * device. It updates every row that carries the given name and returns how many were changed.
     */
    public int updateByName(Device device){
        ContentValues dbValues = new ContentValues();

        dbValues.put("serial_number",                   device.serial_number);
        dbValues.put("type",                            device.type);
        dbValues.put("address",                         device.address);
        dbValues.put("ble_name",                        device.ble_name);
        dbValues.put("ble_pin",                         device.ble_pin);
        dbValues.put("ssid",                            device.ssid);
        dbValues.put("wifi_pin",                        device.wifi_pin);
        dbValues.put("list_position",                   device.listPosition);
        dbValues.put("last_get_log_timestamp",          device.lastGetLogTimestamp);
        dbValues.put("scheduler1_name",                 device.scheduler1_name);
        dbValues.put("scheduler2_name",                 device.scheduler2_name);
        dbValues.put("scheduler3_name",                 device.scheduler3_name);
        dbValues.put("scheduler4_name",                 device.scheduler4_name);
        dbValues.put("last_seen",                       device.lastSeen);
        dbValues.put("univocal_token",                  device.univocalToken);
        dbValues.put("local_broker_address",            device.localBrokerAddress);
        dbValues.put("local_token",                     device.localToken);
        dbValues.put("local_token_expire",              device.localTokenExpire);
        dbValues.put("server_token",                    device.serverToken);
        dbValues.put("server_token_expire",             device.serverTokenExpire);
        dbValues.put("fw_version",                      device.fwVersion);
        dbValues.put("last_get_fw_version_timestamp",   device.getLastFwVersionTimestamp);
        dbValues.put("last_check_update_timestamp",     device.lastCheckUpdateTimestamp);
        dbValues.put("last_get_schedulers_timestamp",   device.lastGetSchedulersTimestamp);

        int numberOfRowsAffected = update("device",
                dbValues,
                new HashMap<String, String>(){{
                    put("name", device.name);
                }});

        closeDatabase();

        return numberOfRowsAffected;
    }

    /**
     * Removes the row matching device.id; only the id of the passed object is used. It returns the
     * number of rows removed.
     */
    public int deleteById(Device device){
        Map<String, String> where = new HashMap<>();
        where.put("id", String.valueOf(device.id));

        int numberOfRowsAffected = delete("device", where);

        closeDatabase();

        return numberOfRowsAffected;
    }

    /**
     * Removes every row whose name equals device.name and returns how many there were.
     */
    public int deleteByName(Device device){
        Map<String, String> where = new HashMap<>();
        where.put("name", device.name);

        int numberOfRowsAffected = delete("device", where);

        closeDatabase();

        return numberOfRowsAffected;
    }

    /**
     * Makes deviceId the only device flagged with last_seen = 1. It writes 0 with an empty
     * condition map first, then writes 1 for that id.
     */
    public void lastSeen(int deviceId){
        ContentValues dbValues = new ContentValues();
        dbValues.put("last_seen", 0);
        update("device", dbValues, new HashMap<>());

        // put replaces the 0 stored under the same key, so the reused ContentValues now carries
        // only last_seen = 1. Running this write second means the target row ends at 1 even if the
        // first write touched it.
        dbValues.put("last_seen", 1);
        Map<String, String> where = new HashMap<>();
        where.put("id", deviceId + "");
        update("device", dbValues, where);

        closeDatabase();
    }
}
