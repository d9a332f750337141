/*
 * Reads and writes a single settings record, the row with id 1 of the app_settings table. get
 * selects that row and copies its eight columns into an AppSettings object, and update writes the
 * same eight fields back to that row. Each call closes the database after its one query.
 */
package com.selvitra.thermostat.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selvitra.thermostat.database.BaseTable;
import com.selvitra.thermostat.elements.AppSettings;

import java.util.HashMap;
import java.util.Map;

public class AppSettingsTable extends BaseTable{
    public AppSettingsTable(Context context){
        super(context);
    }

    /**
     * Moves to the first row itself, so only the first match is read. On an empty cursor it
     * returns the freshly constructed AppSettings with whatever defaults its class gives.
     */
    private AppSettings extractAppSettingsFromCursor(Cursor cursor){

        AppSettings appSettings = new AppSettings();

        if( cursor.getCount()>0 ){
            cursor.moveToFirst();

            appSettings.longitude      = cursor.getDouble(cursor.getColumnIndex("longitude"));
            appSettings.latitude       = cursor.getDouble(cursor.getColumnIndex("latitude"));
            appSettings.weather_code   = cursor.getInt(cursor.getColumnIndex("weather_code"));
            appSettings.sunrise        = cursor.getLong(cursor.getColumnIndex("sunrise"));
            appSettings.sunset         = cursor.getLong(cursor.getColumnIndex("sunset"));
            appSettings.random         = cursor.getInt(cursor.getColumnIndex("random"));
            appSettings.weather_icon   = cursor.getString(cursor.getColumnIndex("weather_icon"));
            appSettings.last_ts        = cursor.getLong(cursor.getColumnIndex("last_ts"));
        }

        return appSettings;
    }

    public AppSettings get(){

        AppSettings appSettings;

        String[] selections = new String[]{"*"};

        // The row id is fixed at 1, so the table is treated as holding one record, and get and
        // update must agree on this key.
        Map<String, String> where = new HashMap<>();
        where.put("id", "1");

        Cursor cursor = select("app_settings", selections, where);
        appSettings = extractAppSettingsFromCursor(cursor);

        closeDatabase();
        return appSettings;
    }

    /**
     * Every field is written, so a caller should pass a fully loaded object, for example one
     * returned by get, or unset fields will overwrite the stored columns.
     */
    public int update(AppSettings settings){

        ContentValues values = new ContentValues();
        values.put("longitude",  settings.longitude);
        values.put("latitude",   settings.latitude);
        values.put("weather_code",  settings.weather_code);
        values.put("sunrise",   settings.sunrise);
        values.put("sunset",   settings.sunset);
        values.put("random",   settings.random);
        values.put("weather_icon",   settings.weather_icon);
        values.put("last_ts", settings.last_ts);

        Map<String, String> where = new HashMap<>();
        where.put("id", String.valueOf(1 ));

        int result = update("app_settings", values, where);
        closeDatabase();
        return result;
    }
}
