/*
 * Stores the link between each light widget and its device in widget_light_settings. Rows are
 * inserted by create, read back through extractWidgetSettingsFromCursor, removed per widget id,
 * and probed per device by deviceHasWidget. Unlike the big widget table, rows hold only ids and
 * have no size columns to update.
 */
package com.selvitra.thermostat.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvitra.thermostat.database.BaseTable;
import com.selvitra.thermostat.widget.light.WidgetLightSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WidgetLightSettingsTable extends BaseTable {

    public WidgetLightSettingsTable(Context context){
        super(context);
    }

    /**
     * Copies id, device_id and widget_id from the cursor's current row. An empty result leaves the
     * defaults in place.
     */
    private WidgetLightSettings extractWidgetSettingsFromCursor(Cursor cursor){
        WidgetLightSettings tP = new WidgetLightSettings();

        if(cursor.getCount() > 0){
            tP.id            = cursor.getInt(cursor.getColumnIndex("id"));
            tP.deviceID      = cursor.getInt(cursor.getColumnIndex("device_id"));
            tP.widgetID      = cursor.getInt(cursor.getColumnIndex("widget_id"));
        }

        return tP;
    }

    public void create(WidgetLightSettings widgetSettings){
        ContentValues dbValues = new ContentValues();

        dbValues.put("device_id",       widgetSettings.deviceID    );
        dbValues.put("widget_id",       widgetSettings.widgetID    );

        insert("widget_light_settings", dbValues);
    }

    public ArrayList<WidgetLightSettings> get(){
        ArrayList<WidgetLightSettings> widgetSettingsList = new ArrayList<>();

        Cursor result = select("widget_light_settings",
                new String[] {"*"},
                new HashMap<>());

        if(result.moveToFirst()){
            do{
                widgetSettingsList.add(extractWidgetSettingsFromCursor(result));
            }
            while(result.moveToNext());
        }

        closeDatabase();

        return widgetSettingsList;
    }

    /**
     * Returns all light widgets bound to one device, or an empty list when it has none.
     */
    public ArrayList<WidgetLightSettings> getByDeviceID(int deviceID){
        ArrayList<WidgetLightSettings> widgetSettingsList = new ArrayList<>();

        Cursor result = select("widget_light_settings",
                new String[] {"*"},
                new HashMap<String, String>(){{
                    put("device_id", String.valueOf(deviceID));
                }});

        if(result.moveToFirst()){
            do{
                widgetSettingsList.add(extractWidgetSettingsFromCursor(result));
            }
            while(result.moveToNext());
        }

        closeDatabase();

        return widgetSettingsList;
    }

    public WidgetLightSettings getByWidgetID(int widgetID){

        Cursor result = select("widget_light_settings",
                new String[] {"*"},
                new HashMap<String, String>(){{
                    put("widget_id", String.valueOf(widgetID));
                }});

        // The cursor is passed straight to the extractor without moveToFirst. Only the empty case
        // is handled by the count guard, which returns a blank settings object.
        WidgetLightSettings widgetSettings = extractWidgetSettingsFromCursor(result);

        closeDatabase();

        return widgetSettings;
    }

    public void deleteByWidgetID(int widgetID){
        Map<String, String> where = new HashMap<>();
        where.put("widget_id", String.valueOf(widgetID));

        delete("widget_light_settings", where);

        closeDatabase();
    }

    /**
     * The query is capped at one row, so true means at least one light widget row references this
     * device.
     */
    public boolean deviceHasWidget(int deviceID) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor result = db.rawQuery("SELECT id FROM widget_light_settings WHERE device_id = ? LIMIT 1",
                new String[] { deviceID+"" });

        int count = result.getCount();

        closeDatabase();
        result.close();

        return count >= 1;
    }
}
