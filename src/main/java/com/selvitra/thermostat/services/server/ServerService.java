/*
 * Runs as a long-lived bound Android service that links the app to its remote back end: it fetches
 * the phone's location and the current weather, checks for and downloads device firmware, requests
 * device API keys, and uploads stored device logs. Location and weather work is started by local
 * broadcasts and goes through Google Play location services and a Volley HTTP queue, with results
 * written into the shared AppSettings row. Firmware, API key and log requests are wrapped as
 * MqttAction objects with a numeric type (1 firmware check, 2 download, 3 logs, 4 API key) and
 * handed to MqttActionQueue, which reports back through onMqttActionFinish or onMqttActionFail.
 * Results reach the one registered client through ServerServicesManagerCallbacks, and
 * registerClient must be called before any of those callbacks can fire.
 */
package com.selvitra.thermostat.services.server;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.collection.LongSparseArray;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.selvitra.thermostat.Activities.UpdateFirmware;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.AppSettingsTable;
import com.selvitra.thermostat.database.tables.DevicePortalLogTable;
import com.selvitra.thermostat.database.tables.DeviceSettingsTable;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.AppSettings;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.DeviceLog;
import com.selvitra.thermostat.services.MQTT.MqttAction;
import com.selvitra.thermostat.services.MQTT.MqttActionQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerService
        extends Service
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        MqttActionQueue.MqttActionQueueListener {
    public final String TAG = ServerService.class.getSimpleName();
    private final IBinder mBinder = new MyBinder();
    /**
     * True while a log upload pass is walking through devicesSendDataToPortal; it blocks a second
     * pass from starting and tells the MQTT callbacks whether to move on to the next device.
     */
    private boolean sendingDataToPortal = false;
    private List<Device> devicesSendDataToPortal = new ArrayList<>();
    private List<Device> devicesCheckFwUpgrade = new ArrayList<>();
    /**
     * Maps the id of each automatic firmware-check action to its device, so a finished type 1
     * action can be told apart from one the user asked for; ids stay unique because
     * getLastFirmwareVersion bumps clashing timestamps.
     */
    private LongSparseArray<Device> checkFwUpgradeDevicesActionIds = new LongSparseArray<>();
    /**
     * Position of the device currently being uploaded in devicesSendDataToPortal; it must still
     * point at that device when the type 3 action finishes, because the cleanup step reads it.
     */
    private int indexSendDataToPortal = 0;
    RequestQueue queue;
    private MqttActionQueue mqttActionQueue;
    GoogleApiClient mGoogleApiClient = null;
    LocationRequest mLocationRequest;
    Location mLastLocation = null;
    double mLatitude, mLongitude;
    /**
     * In-memory copy of the settings row; it is replaced from the database in onCreate, changed in
     * place by the location and weather code, and written back whole by updateAppSettingsDB.
     */
    AppSettings appSettings = new AppSettings();
    private static final String OPEN_WEATHER_API_KEY = "YOUR_OPENWEATHER_API_KEY";
    /**
     * The base URL can be overridden with the JVM system property thermostat.weather.url; the path
     * and query string are appended to it in getWeather.
     */
    private static final String OPEN_WEATHER_URL = System.getProperty("thermostat.weather.url", "http://api.openweathermap.org");
    public static final String NOTIFICATION_CHANNEL_ID = "Xilon notification channel";
    private ServerServicesManagerCallbacks servicesManager = null;
    private Context mContext;

    @Override
    public void onCreate(){
        Log.i(TAG, "onCreate() - Create Server Service");
        // The receiver and the Volley queue below use mContext, so it is set first.
        mContext = this;
        queue = Volley.newRequestQueue(this);
        IntentFilter filter = new IntentFilter("com.selvitra.thermostat.broadcast.message.action.get.location");
        filter.addAction("com.selvitra.thermostat.broadcast.message.action.get.weather");
        filter.addAction("com.selvitra.thermostat.broadcast.message.action.send.logs.to.portal");
        filter.addAction("com.selvitra.thermostat.broadcast.message.action.ble.new.device.notification.connect");
        // The receiver is not exported, so these four actions are only delivered when they come
        // from this app.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Settings are read before any broadcast can trigger getWeather, which checks the stored
        // coordinates.
        appSettings = new AppSettingsTable(mContext).get();
        mqttActionQueue = new MqttActionQueue();
        // The service listens for every queued action, so all MQTT results pass through
        // onMqttActionFinish and onMqttActionFail.
        mqttActionQueue.setMqttActionQueueListener(this);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // The receiver registered in onCreate is removed here so it does not outlive the service.
        if(mReceiver != null)
            this.unregisterReceiver(mReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand() - Start Server Service as STICKY");
        // START_STICKY asks the system to recreate the service after it has been killed, without
        // redelivering the intent.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Bound clients cast the returned IBinder to this class and call getService to reach the
     * running instance directly, then call registerClient on it.
     */
    public class MyBinder extends Binder {
        public ServerService getService() {
            return ServerService.this;
        }
    }

    /**
     * Implementation of BroadcastReceiver Callback
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string selects one of four jobs; any other action is ignored because no
            // branch matches.
            if(intent.getAction().equals("com.selvitra.thermostat.broadcast.message.action.get.location")){
                Log.d(TAG, "onReceive() - Receive location request");
                // The client is built once and kept; later location requests only reconnect it,
                // and onConnected then reads the location.
                if (mGoogleApiClient == null) {
                    mGoogleApiClient = new GoogleApiClient.Builder(context)
                            .addConnectionCallbacks(ServerService.this)
                            .addOnConnectionFailedListener(ServerService.this)
                            .addApi(LocationServices.API)
                            .build();
                    mGoogleApiClient.connect();
                } else {
                    mGoogleApiClient.connect();
                }
            } else if(intent.getAction().equals("com.selvitra.thermostat.broadcast.message.action.get.weather")){
                Log.d(TAG, "onReceive() - Receive weather request");
                getWeather();
            } else if(intent.getAction().equals("com.selvitra.thermostat.broadcast.message.action.send.logs.to.portal")){
                Log.d(TAG, "onReceive() - Receive send logs to portal request");
                sendDataToPortal();
            } else if(intent.getAction().equals("com.selvitra.thermostat.broadcast.message.action.ble.new.device.notification.connect")){
                Log.d(TAG, "onReceive() - Receive check FW from notification");
                // Both extras must be present, and a device_id of 0 (the default when the extra
                // cannot be read as an int) ends handling without opening anything.
                if(intent.hasExtra("device_id") && intent.hasExtra("fw_version")){
                    int device_id = intent.getIntExtra("device_id",0);
                    String fw_version = intent.getStringExtra("fw_version");
                    if(device_id == 0)
                        return;
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The notification id is the digits 777 followed by the device id, matching
                    // showDeviceFwUpgradeNotification; for example device 12 gives the string
                    // 77712 and the id 77712, so tapping the notification removes it.
                    notificationManager.cancel(Integer.parseInt("777"+device_id));

                    Intent startIntent = new Intent(mContext, UpdateFirmware.class);
                    startIntent.putExtra("device_id", device_id);
                    startIntent.putExtra("fw_version", fw_version);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // NEW_TASK is needed because the activity is started from a service context,
                    // not from an activity.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startIntent);
                }
            }
        }
    };

    /**
     * Methods for location service
     **/
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected()");
        // Without coarse location permission nothing is read and the client stays connected, so
        // the stored coordinates are left as they were.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The last known fix is used if there is one; this path saves the coordinates but does
            // not fetch the weather.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
            if (mLastLocation != null) {
                mLatitude = mLastLocation.getLatitude();
                mLongitude = mLastLocation.getLongitude();
                Log.d(TAG, "onConnected() - latitude: "+mLatitude);
                Log.d(TAG, "onConnected() - longitude: "+mLongitude);
                appSettings.latitude = mLatitude;
                appSettings.longitude = mLongitude;
                updateAppSettingsDB();
                if(mGoogleApiClient != null)
                    mGoogleApiClient.disconnect();
            } else {
                Log.e(TAG, "onConnected() - LastLocation is NULL");
                // With no cached fix, periodic updates are requested, and the first one arrives in
                // onLocationChanged.
                startLocationUpdates();
            }
        } else {
            Log.e(TAG, "onConnected() - ACCESS_COARSE_LOCATION permission not found");
        }
    }

    private void updateAppSettingsDB(){
        // A new table object is created on each write; the whole appSettings object is stored, so
        // any field changed in memory is saved with it.
        new AppSettingsTable(mContext).update(appSettings);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    protected void startLocationUpdates() {
        // Low-power updates every 10 seconds, or as often as every 2 seconds when other apps get
        // fixes; they stop when onLocationChanged disconnects the client.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setInterval(10 * 1000).setFastestInterval(2 * 1000);
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Called for the first update after startLocationUpdates; it saves the coordinates,
        // disconnects so updates stop after one fix, then fetches the weather for the new
        // position.
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        Log.d(TAG, "onConnected() - latitude: "+mLatitude);
        Log.d(TAG, "onConnected() - longitude: "+mLongitude);
        appSettings.latitude = mLatitude;
        appSettings.longitude = mLongitude;
        updateAppSettingsDB();
        if(mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        updateAppSettingsDB();
        getWeather();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Get Weather
     */
    private void getWeather(){
        // Coordinates of -1 and -1 mean no position is wanted; the code stores weather_code -1 and
        // a fixed icon code, then returns without any HTTP request.
        if(appSettings.longitude == -1 && appSettings.latitude == -1){
            appSettings.weather_code = -1;
            appSettings.weather_icon = "02d";
            updateAppSettingsDB();
            return;
        }
        // A coordinate of exactly 0 is replaced with a fixed value before the request; the
        // replacement is also kept in appSettings and saved if the request succeeds.
        if(appSettings.latitude == 0){
            appSettings.latitude = 45;
        }
        if(appSettings.longitude == 0){
            appSettings.longitude = 11;
        }
        // The query uses the OpenWeatherMap current-weather endpoint with latitude, longitude and
        // appid; for example 45.0 and 11.0 give lat=45.0&lon=11.0.
        String url =OPEN_WEATHER_URL+"/data/2.5/weather?lat="+String.valueOf(appSettings.latitude)+"&lon="+String.valueOf(appSettings.longitude)+"&appid="+ OPEN_WEATHER_API_KEY;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing weather or sys key throws JSONException, which is logged
                            // and leaves the database unchanged.
                            JSONArray weather = response.getJSONArray("weather");
                            // Only the first weather entry is read; an empty array returns before
                            // sunrise, sunset or anything else is saved.
                            if(weather!= null && weather.length() != 0){
                                appSettings.weather_code = ((JSONObject) weather.get(0)).getInt("id");
                                appSettings.weather_icon = ((JSONObject) weather.get(0)).getString("icon");
                                Log.d(TAG, "getWeather() - code: "+appSettings.weather_code);
                                Log.d(TAG, "getWeather() - icon: "+appSettings.weather_icon);
                            } else {
                                return;
                            }
                            JSONObject sys = response.getJSONObject("sys");
                            appSettings.sunrise = sys.getLong("sunrise");
                            appSettings.sunset = sys.getLong("sunset");
                            Log.d(TAG, "getWeather() - sunrise: "+appSettings.sunrise);
                            Log.d(TAG, "getWeather() - sunset: "+appSettings.sunset);
                            long now = System.currentTimeMillis();
                            // The random value is renewed at most once per 900,000 ms (15
                            // minutes); for example with last_ts at 1,000,000 a response at
                            // 1,500,000 keeps the old value and one at 1,900,001 draws a new value
                            // from 0 to 99.
                            if(appSettings.last_ts+(60*15*1000) < now) {
                                Random rn = new Random();
                                appSettings.random = rn.nextInt(100);
                                appSettings.last_ts = now;
                            }
                            updateAppSettingsDB();
                            // The client is notified only after the database write, so it reads
                            // the new values.
                            if(servicesManager!=null)
                                servicesManager.onServerGetWeather();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "getWeather() - error");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; stored weather values stay as they
                // were.
                Log.e(TAG, "onErrorResponse() - fail to get weather "+ error.toString());
            }
        });
        // Volley sends the request on its own threads and delivers the listener calls on the main
        // thread.
        queue.add(request);
    }

    public interface ServerServicesManagerCallbacks{
        /**
         * Each request has a success and a failure callback, except weather, which only reports
         * success.
         */
        void onServerGetLastFirmwareVersion(Device device, String version, List<String> description, long dimension, JSONArray files);
        void onServerNotGetLastFirmwareVersion(Device device);
        void onServerFirmwareDownloaded(Device device, String fw_version, byte[] file);
        void onServerFirmwareNotDownloaded(Device device);
        void onServerGetWeather();
        void onServerGetApiKey(Device device, String api_key);
        void onServerNotGetApiKey(Device device);
    }

    public void registerClient(ServerService.ServerServicesManagerCallbacks callback) {
        // Only one client is held; a later call replaces the earlier one, and while it is null
        // most results are dropped.
        servicesManager = callback;
    }

    @Override
    public void onMqttActionFinish(MqttAction mqttAction) {
        Log.i(TAG, "onMqttActionFinish()");
        // The action type selects how the reply packet is parsed; any type other than 1 to 4 is
        // ignored.
        switch (mqttAction.type){
            case 1: // check last firmware version
                // All of case 1, including the automatic-check bookkeeping and notification, runs
                // only when a client is registered.
                if(servicesManager != null) {
                    String version;
                    long dimension;
                    List<String> description = new ArrayList<>();
                    JSONArray files = new JSONArray();
                    // A reply missing version, dimension or description is treated as a failure;
                    // files is optional and defaults to an empty array.
                    try {
                        version = mqttAction.packet.getString("version");
                        dimension = mqttAction.packet.getLong("dimension");
                        JSONArray jsonArray = mqttAction.packet.getJSONArray("description");
                        for(int i=0;i<jsonArray.length();i++)
                            description.add(jsonArray.getString(i));
                        if(mqttAction.packet.has("files"))
                            files = mqttAction.packet.getJSONArray("files");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "onMqttActionFinish() - catch a JSON exception");
                        onMqttActionFail(mqttAction);
                        return;
                    }
                    // An action id found in the automatic map came from checkFwUpgrade or a
                    // connect event: it is removed and, if the server version is newer, a
                    // notification is shown instead of calling the client.
                    int index = checkFwUpgradeDevicesActionIds.indexOfKey(mqttAction.id);
                    if(index>-1) {
                        checkFwUpgradeDevicesActionIds.removeAt(index);
                        if (compareFwString(mqttAction.device.fwVersion, version) > 0)
                            showDeviceFwUpgradeNotification(mqttAction.device, version);
                    } else {
                        servicesManager.onServerGetLastFirmwareVersion(mqttAction.device, version, description, dimension, files);
                    }
                }
                break;
            case 2: // download firmware
                if(servicesManager != null){
                    String version;
                    byte[] file_byte;
                    try {
                        version = mqttAction.packet.getString("version");
                        JSONObject file = mqttAction.packet.getJSONObject("file");
                        JSONArray data = file.getJSONArray("data");
                        // Each number in the data array becomes one byte; values above 127 wrap,
                        // for example 200 becomes -56 and 255 becomes -1.
                        file_byte = new byte[data.length()];
                        for (int i=0;i<data.length();i++){
                            file_byte[i] = (byte)data.getInt(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "onMqttActionFinish() - catch a JSON exception");
                        onMqttActionFail(mqttAction);
                        return;
                    }
                    servicesManager.onServerFirmwareDownloaded(mqttAction.device, version, file_byte);
                }
                break;
            case 3: // send logs to portal
                // The current device's stored logs are cleaned before the index is advanced,
                // because the cleanup reads the device at indexSendDataToPortal.
                sendDataToPortalCleanDatabaseForDevice();
                if(sendingDataToPortal) {
                    indexSendDataToPortal = indexSendDataToPortal + 1;
                    sendDataToPortalForDevice();
                }
                break;
            case 4: // ask api key
                if(servicesManager != null) {
                    String api_key;
                    try {
                        // The client callback sits inside the try, so a missing api_key reports
                        // failure through onMqttActionFail instead.
                        api_key = mqttAction.packet.getString("api_key");
                        servicesManager.onServerGetApiKey(mqttAction.device, api_key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "onMqttActionFinish() - catch a JSON exception");
                        onMqttActionFail(mqttAction);
                    }
                }
                break;
        }
    }

    @Override
    public void onMqttActionFail(MqttAction mqttAction) {
        Log.e(TAG, "onMqttActionFail()");
        switch (mqttAction.type){
            case 1: // check last firmware version
                // The automatic-check entry is removed whether or not a client is registered, so a
                // failed id does not stay in the map.
                int index = checkFwUpgradeDevicesActionIds.indexOfKey(mqttAction.id);
                if(index>=0) {
                    checkFwUpgradeDevicesActionIds.removeAt(index);
                }
                if(servicesManager != null) {
                    servicesManager.onServerNotGetLastFirmwareVersion(mqttAction.device);
                }
                break;
            case 2: // download firmware
                if(servicesManager != null)
                    servicesManager.onServerFirmwareNotDownloaded(mqttAction.device);
                break;
            case 3: // send logs to portal
                // On a failed upload the device is skipped without cleaning, so its logs stay in
                // the table, and the pass moves on to the next device.
                if(sendingDataToPortal){
                    indexSendDataToPortal = indexSendDataToPortal + 1;
                    sendDataToPortalForDevice();
                }
                break;
            case 4: // ask api key
                if(servicesManager != null)
                    servicesManager.onServerNotGetApiKey(mqttAction.device);
                break;
        }
    }

    private void getLastFirmwareVersion(Device device, boolean is_auto_update){
        // The current time in milliseconds is the action id; for example three automatic checks
        // started in millisecond 1000 get ids 1000, 1001 and 1002.
        long now = System.currentTimeMillis();
        if(is_auto_update){
            // Only automatic checks are stored in the map, so only they need an id that is not
            // already a key.
            while(checkFwUpgradeDevicesActionIds.indexOfKey(now) >= 0)
                now++;
            checkFwUpgradeDevicesActionIds.append(now, device);
        }
        MqttAction mqttAction = new MqttAction(mContext, now, device, 1);
        try {
            // The firmware-check request carries an empty JSON object; the device goes to the
            // server as part of the MqttAction itself.
            JSONObject json = new JSONObject("{}");
            mqttAction.packet = json;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getLastFirmwareVersion() - JSON exception");
            onMqttActionFail(mqttAction);
            return;
        }
        mqttActionQueue.add(mqttAction);
    }

    public void getLastFirmwareVersion(Device device){
        getLastFirmwareVersion(device, false);
    }

    /**
     * The regenerate flag is sent in the packet; the reply arrives through onServerGetApiKey or
     * onServerNotGetApiKey.
     */
    public void getApiKey(Device device, boolean regenerate){
        long now = System.currentTimeMillis();
        MqttAction mqttAction = new MqttAction(mContext, now, device, 4);
        try {
            JSONObject json = new JSONObject("{}");
            json.put("regenerate", regenerate);
            mqttAction.packet = json;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getApiKey() - JSON exception");
            onMqttActionFail(mqttAction);
            return;
        }
        mqttActionQueue.add(mqttAction);
    }

    public void onBluetoothAvailable(Device device){
        // Checks are throttled to one per 21,600,000 ms (6 hours); for example a device checked at
        // time T is skipped until after T plus 6 hours.
        if(device.lastCheckUpdateTimestamp+(6*60*60*1000) > System.currentTimeMillis()) {
            return;
        }
        // The timestamp is updated and saved even when automatic update is off, so the 6-hour wait
        // applies either way.
        device.lastCheckUpdateTimestamp = System.currentTimeMillis();
        if(new DeviceSettingsTable(mContext).get(device.id).autoUpdate == 1)
            getLastFirmwareVersion(device, true);
        new DeviceTable(mContext).updateById(device);
    }

    public void onConnectAvailable(Device device){
        // Same flow as onBluetoothAvailable: a 6-hour throttle, then an automatic check if the
        // device's settings enable it.
        if(device.lastCheckUpdateTimestamp+(6*60*60*1000) > System.currentTimeMillis()) {
            return;
        }
        device.lastCheckUpdateTimestamp = System.currentTimeMillis();
        if(new DeviceSettingsTable(mContext).get(device.id).autoUpdate == 1)
            getLastFirmwareVersion(device, true);
        new DeviceTable(mContext).updateById(device);
    }

    // returns 1 if fw_version2 is newer, -1 if older or unparsable, 0 otherwise
    private int compareFwString(String fw_version1, String fw_version2){
        // Parts are compared as integers from left to right; for example 1.2 against 1.10 returns
        // +1 because 2 is less than 10, and 1.2 against 1.2.1 returns +1 because the missing third
        // part counts as 0. Anything that cannot be parsed, including a null string, returns -1.
        int next1;
        int next2;
        try {
            String[] vals1 = fw_version1.split("\\.");
            String[] vals2 = fw_version2.split("\\.");
            int min = Math.min(vals1.length, vals2.length);
            int i;
            for (i = 0; i < min; i++) {
                if (Integer.valueOf(vals1[i]) > Integer.valueOf(vals2[i]))
                    return -1;
                if (Integer.valueOf(vals1[i]) < Integer.valueOf(vals2[i]))
                    return +1;
            }
            // only the first part past the common length is compared, a missing part counts as 0
            next1 = i < vals1.length ? Integer.valueOf(vals1[i]) : 0;
            next2 = i < vals2.length ? Integer.valueOf(vals2[i]) : 0;
        } catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "compareFwString() - catch an error");
            return -1;
        }
        if(next1 > next2)
            return -1;
        else if(next1 < next2)
            return +1;
        else
            return 0;
    }

    public void downloadFirmware(Device device, String version){
        long now = System.currentTimeMillis();
        // The download request names the wanted version; the reply's file data is turned into
        // bytes in onMqttActionFinish.
        MqttAction mqttAction = new MqttAction(mContext, now, device, 2);
        try {
            JSONObject json = new JSONObject("{}");
            json.put("version", version);
            mqttAction.packet = json;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "downloadFirmware() - JSON exception");
            onMqttActionFail(mqttAction);
            return;
        }
        mqttActionQueue.add(mqttAction);
    }

    public void sendDataToPortal(){
        // Only one upload pass runs at a time; a request that arrives during a pass is ignored,
        // not queued.
        if(sendingDataToPortal)
            return;
        sendingDataToPortal = true;
        // The device list is taken once when the pass starts; devices added later are uploaded on
        // the next pass.
        devicesSendDataToPortal = new DeviceTable(getApplicationContext()).getAllBluetooth();
        indexSendDataToPortal = 0;
        sendDataToPortalForDevice();
    }

    public void checkFwUpgrade(){
        devicesCheckFwUpgrade = new DeviceTable(getApplicationContext()).getAllAutoUpdate();
        // Clearing the map means results for older automatic checks still in flight are treated as
        // user requests and passed to the client.
        checkFwUpgradeDevicesActionIds.clear();
        for(Device device:devicesCheckFwUpgrade)
            getLastFirmwareVersion(device, true);
    }

    private void sendDataToPortalForDevice(){
        // Reaching the end of the list resets all upload state, which lets a new pass begin.
        if(indexSendDataToPortal>=devicesSendDataToPortal.size()){
            sendingDataToPortal = false;
            devicesSendDataToPortal.clear();
            indexSendDataToPortal = 0;
            return;
        }
        Device device = devicesSendDataToPortal.get(indexSendDataToPortal);
        List<DeviceLog> logs = new DevicePortalLogTable(getApplicationContext()).getNotDispatched(device.id);
        // Devices with no pending logs are skipped at once by calling this method again, so a long
        // run of empty devices makes a deep chain of calls.
        if(logs.size() == 0){
            indexSendDataToPortal = indexSendDataToPortal + 1;
            sendDataToPortalForDevice();
            return;
        }
        TimeZone timeZone = TimeZone.getDefault();
        // The zone offset at the current moment, in seconds; for example a zone 2 hours ahead
        // gives 7,200,000 ms and so 7200 is subtracted from each log timestamp.
        int offset = timeZone.getOffset(new Date().getTime())/1000;
        long now = System.currentTimeMillis();
        // Only one type 3 action is queued at a time; the next device is handled only after this
        // one finishes or fails.
        MqttAction mqttAction = new MqttAction(mContext, now, device, 3);
        try {
            JSONObject json = new JSONObject("{}");
            JSONArray jsonArray = new JSONArray();
            for(DeviceLog log : logs){
                JSONObject jsonLog = new JSONObject("{}");
                jsonLog.put("timestamp", log.timestamp-offset);
                jsonLog.put("t_wall", log.t_wall);
                jsonLog.put("t_ambient", log.t_ambient);
                jsonLog.put("humidity", log.humidity);
                jsonLog.put("battery_level", log.battery_level);
                jsonLog.put("season", log.season);
                jsonLog.put("mode", log.mode);
                jsonLog.put("scheduler", log.scheduler);
                jsonLog.put("output", log.output);
                jsonLog.put("low_battery", log.low_battery);
                jsonLog.put("pairing", log.pairing);
                jsonLog.put("eco", log.eco);
                jsonLog.put("attention", log.attention);
                jsonLog.put("t_set", log.t_set);
                jsonArray.put(jsonLog);
            }
            json.put("logs", jsonArray);
            mqttAction.packet = json;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "sendDataToPortalForDevice() - JSON exception");
            onMqttActionFail(mqttAction);
            return;
        }
        mqttActionQueue.add(mqttAction);
    }

    private void showDeviceFwUpgradeNotification(Device device, String fw_version) {
        // On API 26 and later a notification is shown only if its channel exists, so the channel
        // is created before posting.
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = "Xilon notification channel";
            String description = "Xilon notification channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setVibrationPattern(new long[]{500, 500});
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        // The extra lights, vibration and priority settings apply on versions before API 26, where
        // no channel is used.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_icon_xilon_download)
                        .setContentTitle(getResources().getString(R.string.new_fw_available))
                        .setContentText(device.name+" "+fw_version)
                        .setLights(0xFF0066FF, 1000, 1000)
                        .setVibrate(new long[]{500, 500})
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
        Bundle bundle = new Bundle();
        bundle.putInt("device_id", device.id);
        // The tap extras carry the device id and the device's stored fwVersion, which mReceiver
        // forwards to UpdateFirmware.
        bundle.putString("fw_version", device.fwVersion);
        Intent intent = new Intent();
        intent.setAction("com.selvitra.thermostat.broadcast.message.action.ble.new.device.notification.connect");
        intent.putExtras(bundle);
        // The request code is the same 777-prefixed id as the notification, so each device has its
        // own PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of an earlier one for
        // that device.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), Integer.parseInt("777"+device.id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Integer.parseInt("777"+device.id), notificationBuilder.build());
    }

    private void sendDataToPortalCleanDatabaseForDevice(){
        // Uses the current upload index, so it must be called before onMqttActionFinish advances
        // indexSendDataToPortal.
        Device device = devicesSendDataToPortal.get(indexSendDataToPortal);
        new DevicePortalLogTable(getApplicationContext()).cleaner(device.id);
    }
}
