/*
 * Stores size settings for big widgets in widget_big_settings, each row linking a widget id to a
 * device id plus minimum and maximum width and height. Reads copy the cursor's current row through
 * extractWidgetSettingsFromCursor. create inserts a row, updateSettings rewrites only the four
 * size columns for a widget id, and deleteByWidgetID removes that widget's rows. deviceHasWidget
 * answers with a one-row probe query.
 */
package com.selvitra.thermostat.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvitra.thermostat.database.BaseTable;
import com.selvitra.thermostat.widget.big.WidgetBigSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WidgetBigSettingsTable extends BaseTable {

    public WidgetBigSettingsTable(Context context){
        super(context);
    }

    private WidgetBigSettings extractWidgetSettingsFromCursor(Cursor cursor){
        WidgetBigSettings tP = new WidgetBigSettings();

        // An empty result returns a settings object with default field values, which getByWidgetID
        // relies on for unknown widget ids.
        if(cursor.getCount() > 0){
            tP.id            = cursor.getInt(cursor.getColumnIndex("id"));
            tP.deviceID      = cursor.getInt(cursor.getColumnIndex("device_id"));
            tP.widgetID      = cursor.getInt(cursor.getColumnIndex("widget_id"));
            tP.min_width     = cursor.getInt(cursor.getColumnIndex("min_width"));
            tP.min_height    = cursor.getInt(cursor.getColumnIndex("min_height"));
            tP.max_width     = cursor.getInt(cursor.getColumnIndex("max_width"));
            tP.max_height    = cursor.getInt(cursor.getColumnIndex("max_height"));
        }

        return tP;
    }

    public void create(WidgetBigSettings widgetSettings){
        ContentValues dbValues = new ContentValues();

        dbValues.put("device_id",       widgetSettings.deviceID    );
        dbValues.put("widget_id",       widgetSettings.widgetID    );
        dbValues.put("min_width",       widgetSettings.min_width   );
        dbValues.put("min_height",      widgetSettings.min_height  );
        dbValues.put("max_width",       widgetSettings.max_width   );
        dbValues.put("max_height",      widgetSettings.max_height  );

        insert("widget_big_settings", dbValues);
    }

    /**
     * The empty condition map asks for all rows. The result is an empty list when none exist.
     */
    public ArrayList<WidgetBigSettings> get(){
        ArrayList<WidgetBigSettings> widgetSettingsList = new ArrayList<>();

        Cursor result = select("widget_big_settings",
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
     * Collects every big widget bound to one device; a device may have several.
     */
    public ArrayList<WidgetBigSettings> getByDeviceID(int deviceID){
        ArrayList<WidgetBigSettings> widgetSettingsList = new ArrayList<>();

        Cursor result = select("widget_big_settings",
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

    public WidgetBigSettings getByWidgetID(int widgetID){

        Cursor result = select("widget_big_settings",
                new String[] {"*"},
                new HashMap<String, String>(){{
                    put("widget_id", String.valueOf(widgetID));
                }});

        // The moveToFirst result is ignored. For an unknown widget id the count guard in the
        // extractor returns a blank settings object.
        result.moveToFirst();
        WidgetBigSettings widgetSettings = extractWidgetSettingsFromCursor(result);

        closeDatabase();

        return widgetSettings;
    }

    public void deleteByWidgetID(int widgetID){
        Map<String, String> where = new HashMap<>();
        where.put("widget_id", String.valueOf(widgetID));

        delete("widget_big_settings", where);

        closeDatabase();
    }

    /**
     * LIMIT 1 caps the result at one row, so the count is 0 or 1.
     */
    public boolean deviceHasWidget(int deviceID) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor result = db.rawQuery("SELECT id FROM widget_big_settings WHERE device_id = ? LIMIT 1",
                new String[] { deviceID+"" });

        // The count is read before the database and cursor are closed, so it is not affected by
        // the closing that follows.
        int count = result.getCount();

        closeDatabase();
        result.close();

        return count >= 1;
    }

    /**
     * Rewrites only the size columns for the row with the matching widget_id; its device_id and
     * widget_id stay as they are.
     */
    public void updateSettings(WidgetBigSettings widgetSettings) {
        ContentValues dbValues = new ContentValues();

        dbValues.put("min_width",       widgetSettings.min_width   );
        dbValues.put("min_height",      widgetSettings.min_height  );
        dbValues.put("max_width",       widgetSettings.max_width   );
        dbValues.put("max_height",      widgetSettings.max_height  );

        update("widget_big_settings",
                dbValues,
                new HashMap<String , String>(){{
                    put("widget_id", String.valueOf(widgetSettings.widgetID));
                }});

        closeDatabase();
    }
}
