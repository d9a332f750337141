/*
 * Defines the schema of the app's local SQLite database as SQL strings and builds or migrates it
 * through Android's SQLiteOpenHelper callbacks. The platform calls onCreate when the file does not
 * exist yet and onUpgrade when the stored version is lower than DATABASE_VERSION, and both paths
 * run the same CREATE statements in the same order. A device table sits at the centre, with
 * settings, widget and log tables pointing at it through device_id, while app_settings holds one
 * seeded row. closeDB lets callers shut the connection the helper holds.
 */
package com.selvitra.thermostat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "com.selvitra.thermostat.db";
    /**
     * Raising this value makes the platform call onUpgrade with the stored version, so each new
     * step must be added there as another "oldVersion < N" check.
     */
    public static final int DATABASE_VERSION = 6;

    /**
     * Stores the size bounds of one widget instance, all starting at 0 until written, next to the
     * device it shows.
     */
    public static final String CREATE_WIDGET_BIG_SETTINGS =
        "CREATE TABLE IF NOT EXISTS widget_big_settings ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "widget_id INTEGER NOT NULL, " +
            "device_id INTEGER NOT NULL, " +
            "min_width INTEGER NOT NULL DEFAULT 0, " +
            "min_height INTEGER NOT NULL DEFAULT 0, " +
            "max_width INTEGER NOT NULL DEFAULT 0, " +
            "max_height INTEGER NOT NULL DEFAULT 0, " +
            "FOREIGN KEY(device_id) REFERENCES device(id) " +
        ")";

    public static final String CREATE_WIDGET_LIGHT_SETTINGS =
        "CREATE TABLE IF NOT EXISTS widget_light_settings ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "widget_id INTEGER NOT NULL, " +
            "device_id INTEGER NOT NULL, " +
            "FOREIGN KEY(device_id) REFERENCES device(id) " +
        ")";

    /**
     * Holds per-device options stored as INT flags that start enabled (1).
     */
    public static final String CREATE_DEVICE_SETTINGS =
        "CREATE TABLE IF NOT EXISTS device_settings ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "device_id INTEGER NOT NULL, " +
            "send_data_to_server INT DEFAULT 1, " +
            "auto_update INT DEFAULT 1," +
            "FOREIGN KEY(device_id) REFERENCES device(id) " +
        ")";

    /**
     * The -1 and 0 defaults mark weather and location values that have not been fetched yet; the
     * table is meant to hold just the single row that INSERT_APP_SETTINGS seeds.
     */
    public static final String CREATE_APP_SETTINGS =
        "CREATE TABLE IF NOT EXISTS app_settings ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "latitude REAL DEFAULT -1, " +
            "longitude REAL DEFAULT -1, " +
            "weather_code INT NOT NULL DEFAULT -1," +
            "sunrise INT NOT NULL DEFAULT -1, " +
            "sunset INT NOT NULL DEFAULT -1, " +
            "random INT NOT NULL DEFAULT 0, " +
            "weather_icon TEXT NOT NULL DEFAULT '02d', " +
            "last_ts INTEGER NOT NULL DEFAULT 0" +
        ")";

    /**
     * The many timestamp columns default to 0, so a new device reads as never synced until a value
     * is written.
     */
    public static final String CREATE_DEVICE_TABLE =
        "CREATE TABLE IF NOT EXISTS device ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "serial_number TEXT NOT NULL, " +
            "univocal_token TEXT NOT NULL DEFAULT '', " +
            "type INTEGER NOT NULL DEFAULT 0, " +
            "name TEXT NOT NULL, " +
            "address TEXT, " +
            "ble_name TEXT, " +
            "ble_pin INTEGER, " +
            "ssid TEXT, " +
            "wifi_pin INTEGER, " +
            "list_position INTEGER DEFAULT 1, " +
            "last_get_log_timestamp INTEGER NOT NULL DEFAULT 0, " +
            "scheduler1_name TEXT, " +
            "scheduler2_name TEXT, " +
            "scheduler3_name TEXT, " +
            "scheduler4_name TEXT ," +
            "last_seen INTEGER NOT NULL DEFAULT 0, " +
            "local_broker_address TEXT NOT NULL DEFAULT '', " +
            "server_token TEXT NOT NULL DEFAULT '', " +
            "server_token_expire INTEGER NOT NULL DEFAULT 0, " +
            "local_token TEXT NOT NULL DEFAULT '', " +
            "local_token_expire INTEGER NOT NULL DEFAULT 0," +
            "fw_version TEXT NOT NULL DEFAULT '0.0', " +
            "last_get_fw_version_timestamp INTEGER NOT NULL DEFAULT 0, " +
            "last_check_update_timestamp INTEGER NOT NULL DEFAULT 0, " +
            "last_get_schedulers_timestamp INTEGER NOT NULL DEFAULT 0 " +
        ")";

    /**
     * logs and portal_logs share the same column list, so a change to one usually has to be made
     * to the other as well.
     */
    public static final String CREATE_DEVICE_LOGS =
        "CREATE TABLE IF NOT EXISTS logs( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "device_id INTEGER NOT NULL, " +
            "timestamp INTEGER NOT NULL, " +
            "t_wall REAL NOT NULL DEFAULT 0, " +
            "t_ambient REAL NOT NULL DEFAULT 0, " +
            "t_set REAL NOT NULL DEFAULT 0, " +
            "humidity INTEGER NOT NULL DEFAULT 0, " +
            "battery_level INTEGER NOT NULL DEFAULT 0, " +
            "season INTEGER NOT NULL DEFAULT 0, " +
            "mode INTEGER NOT NULL DEFAULT 0, " +
            "scheduler INTEGER NOT NULL DEFAULT 0, " +
            "output INTEGER NOT NULL DEFAULT 0, " +
            "low_battery INTEGER NOT NULL DEFAULT '', " +
            "pairing INTEGER NOT NULL DEFAULT 0, " +
            "eco INTEGER NOT NULL DEFAULT 0, " +
            "attention INTEGER NOT NULL DEFAULT 0, " +
            "dispatched INTEGER NOT NULL DEFAULT 0, " +
            "FOREIGN KEY(device_id) REFERENCES device(id) " +
        ")";

    public static final String CREATE_PORTAL_LOGS =
        "CREATE TABLE IF NOT EXISTS portal_logs( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "device_id INTEGER NOT NULL, " +
            "timestamp INTEGER NOT NULL, " +
            "t_wall REAL NOT NULL DEFAULT 0, " +
            "t_ambient REAL NOT NULL DEFAULT 0, " +
            "t_set REAL NOT NULL DEFAULT 0, " +
            "humidity INTEGER NOT NULL DEFAULT 0, " +
            "battery_level INTEGER NOT NULL DEFAULT 0, " +
            "season INTEGER NOT NULL DEFAULT 0, " +
            "mode INTEGER NOT NULL DEFAULT 0, " +
            "scheduler INTEGER NOT NULL DEFAULT 0, " +
            "output INTEGER NOT NULL DEFAULT 0, " +
            "low_battery INTEGER NOT NULL DEFAULT '', " +
            "pairing INTEGER NOT NULL DEFAULT 0, " +
            "eco INTEGER NOT NULL DEFAULT 0, " +
            "attention INTEGER NOT NULL DEFAULT 0, " +
            "dispatched INTEGER NOT NULL DEFAULT 0, " +
            "FOREIGN KEY(device_id) REFERENCES device(id) " +
        ")";

    /**
     * Values are positional and must follow the column order of CREATE_APP_SETTINGS: id 1,
     * latitude and longitude NULL, weather_code, sunrise and sunset -1, random 0, weather_icon
     * '02d', last_ts 0. Adding a column to app_settings without adding a value here makes this
     * insert fail. The explicit NULLs override the -1 defaults, so a fresh row has NULL
     * coordinates.
     */
    public static final String INSERT_APP_SETTINGS = "INSERT INTO app_settings VALUES (1, NULL, NULL, -1, -1, -1, 0, '02d', 0)";

    /**
     * Each ALTER gives its NOT NULL column a default, which SQLite requires when adding such a
     * column to a table that may already hold rows; the default also matches the one in the
     * matching CREATE statement.
     */
    public static final String ADD_T_SET_COLUMN = "ALTER TABLE logs ADD COLUMN t_set REAL NOT NULL DEFAULT 0";

    public static final String ADD_LAST_SEEN_COLUMN = "ALTER TABLE device ADD COLUMN last_seen INTEGER NOT NULL DEFAULT 0";

    public static final String ADD_UNIVOCAL_TOKEN = "ALTER TABLE device ADD COLUMN univocal_token TEXT NOT NULL DEFAULT ''";

    public static final String ADD_LOCAL_BROKER_ADDRESS = "ALTER TABLE device ADD COLUMN local_broker_address TEXT NOT NULL DEFAULT ''";

    public static final String ADD_SERVER_TOKEN = "ALTER TABLE device ADD COLUMN server_token TEXT NOT NULL DEFAULT ''";

    public static final String ADD_SERVER_TOKEN_EXPIRE = "ALTER TABLE device ADD COLUMN server_token_expire INTEGER NOT NULL DEFAULT 0";

    public static final String ADD_LOCAL_TOKEN = "ALTER TABLE device ADD COLUMN local_token TEXT NOT NULL DEFAULT ''";

    public static final String ADD_LOCAL_TOKEN_EXPIRE = "ALTER TABLE device ADD COLUMN local_token_expire INTEGER NOT NULL DEFAULT 0";

    public static final String ADD_FW_VERSION = "ALTER TABLE device ADD COLUMN fw_version TEXT NOT NULL DEFAULT '0.0'";

    public static final String ADD_FW_VERSION_TIMESTAMP = "ALTER TABLE device ADD COLUMN last_get_fw_version_timestamp INTEGER NOT NULL DEFAULT 0";

    public static final String ADD_LAST_CHECK_UPDATE_TIMESTAMP = "ALTER TABLE device ADD COLUMN last_check_update_timestamp INTEGER NOT NULL DEFAULT 0";

    public static final String ADD_LAST_GET_SCHEDULERS_TIMESTAMP = "ALTER TABLE device ADD COLUMN last_get_schedulers_timestamp INTEGER NOT NULL DEFAULT 0";

    public static final String ADD_WEATHER_ICON = "ALTER TABLE app_settings ADD COLUMN weather_icon TEXT NOT NULL DEFAULT '02d'";

    public static final String ADD_WEATHER_LAST_TS = "ALTER TABLE app_settings ADD COLUMN last_ts INTEGER NOT NULL DEFAULT 0";

    /**
     * A null cursor factory makes the platform use its default cursors; the database file is not
     * opened here but on the first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // app_settings is created and seeded at once so the single settings row exists before any
        // other code reads it.
        db.execSQL(CREATE_APP_SETTINGS);

        db.execSQL(INSERT_APP_SETTINGS);

        // device is created before the tables whose foreign keys reference it.
        db.execSQL(CREATE_DEVICE_TABLE);

        db.execSQL(CREATE_DEVICE_SETTINGS);

        db.execSQL(CREATE_DEVICE_LOGS);

        db.execSQL(CREATE_PORTAL_LOGS);

        db.execSQL(CREATE_WIDGET_LIGHT_SETTINGS);

        db.execSQL(CREATE_WIDGET_BIG_SETTINGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 2 are not migrated: every table is dropped and rebuilt at
        // the current schema, which discards all stored devices, logs and settings. The rebuilt
        // tables already contain every later column, so none of the ALTER steps below run on this
        // path.
        if (oldVersion < 2) {
            // Tables that reference device are dropped first and device last.
            db.execSQL("DROP TABLE IF EXISTS widget_big_settings");
            db.execSQL("DROP TABLE IF EXISTS widget_light_settings");
            db.execSQL("DROP TABLE IF EXISTS device_settings");
            db.execSQL("DROP TABLE IF EXISTS app_settings");
            db.execSQL("DROP TABLE IF EXISTS portal_logs");
            db.execSQL("DROP TABLE IF EXISTS logs");
            db.execSQL("DROP TABLE IF EXISTS device");

            // Repeats onCreate step for step so a rebuilt database matches a freshly installed
            // one.
            db.execSQL(CREATE_APP_SETTINGS);
            db.execSQL(INSERT_APP_SETTINGS);
            db.execSQL(CREATE_DEVICE_TABLE);
            db.execSQL(CREATE_DEVICE_SETTINGS);
            db.execSQL(CREATE_DEVICE_LOGS);
            db.execSQL(CREATE_PORTAL_LOGS);
            db.execSQL(CREATE_WIDGET_LIGHT_SETTINGS);
            db.execSQL(CREATE_WIDGET_BIG_SETTINGS);
        } else {
            // The checks are independent and cumulative, so an upgrade applies every step newer
            // than the stored version. For example, from version 3 the checks for 4, 5 and 6 run,
            // adding last_get_schedulers_timestamp, weather_icon and last_ts, while a database
            // already at version 5 only receives last_ts.
            if (oldVersion < 3) db.execSQL(ADD_LAST_CHECK_UPDATE_TIMESTAMP);
            if (oldVersion < 4) db.execSQL(ADD_LAST_GET_SCHEDULERS_TIMESTAMP);
            if (oldVersion < 5) db.execSQL(ADD_WEATHER_ICON);
            if (oldVersion < 6) db.execSQL(ADD_WEATHER_LAST_TS);
        }
    }

    /**
     * Obtains the helper's database, which opens it if it is not open yet, and closes it only when
     * it is actually open. Callers that need the database afterwards must fetch it again through
     * the helper.
     */
    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
}
