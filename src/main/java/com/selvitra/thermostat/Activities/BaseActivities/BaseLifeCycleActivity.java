/*
 * Base activity that locks the screen to portrait, makes sure five background services are
 * started, and binds to ServicesManager so the activity registers itself as that manager's
 * callback client. Every ServicesManagerCallbacks method is implemented empty, so subclasses
 * override only the events they handle, and onServiceManagerReady forwards to the protected
 * onServiceConnected hook. The servicesManager field is set when the binding connects and cleared
 * when it disconnects. onResume and onPause check it before reporting app resume and pause to the
 * manager. When the manager connects after a resume, the connection callback reports the resume
 * itself.
 */
package com.selvitra.thermostat.Activities.BaseActivities;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.DeviceLog;
import com.selvitra.thermostat.elements.DevicePhoneNumber;
import com.selvitra.thermostat.elements.Scheduler.Scheduler;
import com.selvitra.thermostat.misc.BroadcastMessage;
import com.selvitra.thermostat.services.BLE.BluetoothService;
import com.selvitra.thermostat.services.ServicesManager;
import com.selvitra.thermostat.services.connect.ConnectService;
import com.selvitra.thermostat.services.server.ServerService;
import com.selvitra.thermostat.services.widget.WidgetService;

import java.util.List;

import org.json.JSONArray;

public class BaseLifeCycleActivity extends AppCompatActivity implements ServicesManager.ServicesManagerCallbacks {
    /**
     * Static and not final, so any subclass assigning TAG changes the log tag for every activity
     * built on this class.
     */
    protected static String TAG = "BaseLifeCycleActivity";

    ////////////////////////////// CALLBACKS ///////////////////////////////
    protected ServicesManager servicesManager;

    ////////////////////////////// FIREBASE ANALYTICS ///////////////////////////////
    private FirebaseAnalytics mFirebaseAnalytics;

    ////////////////////////////// BROADCAST RECEIVERS ///////////////////////////////
    private BroadcastMessage    mBroadcastMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        ////////////////////////////// SCREEN ROTATION ///////////////////////////////
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ////////////////////////////// BROADCAST RECEIVERS ///////////////////////////////
        mBroadcastMessage = new BroadcastMessage();

        ////////////////////////////// SERVICES ///////////////////////////////
        if(!BaseLifeCycleActivity.this.isMyServiceRunning(ServerService.class))
            BaseLifeCycleActivity.this.startService(new Intent(BaseLifeCycleActivity.this, ServerService.class));

        // Each service is checked and started on its own, so one already running does not stop the
        // others from being started. Skipping running ones avoids delivering another start command
        // to them.
        if(!BaseLifeCycleActivity.this.isMyServiceRunning(BluetoothService.class))
            BaseLifeCycleActivity.this.startService(new Intent(BaseLifeCycleActivity.this, BluetoothService.class));

        if(!BaseLifeCycleActivity.this.isMyServiceRunning(WidgetService.class))
            BaseLifeCycleActivity.this.startService(new Intent(BaseLifeCycleActivity.this, WidgetService.class));

        // Starting ServicesManager, and not only binding to it, means it does not stop when this
        // activity unbinds in onDestroy.
        if(!BaseLifeCycleActivity.this.isMyServiceRunning(ServicesManager.class))
            BaseLifeCycleActivity.this.startService(new Intent(BaseLifeCycleActivity.this, ServicesManager.class));

        if(!BaseLifeCycleActivity.this.isMyServiceRunning(ConnectService.class))
            BaseLifeCycleActivity.this.startService(new Intent(BaseLifeCycleActivity.this, ConnectService.class));

        // Binding is asynchronous: servicesManager stays null until the connection callback below
        // runs, so code in onCreate cannot use it yet.
        this.bindService(new Intent(this, ServicesManager.class), ServicesManagerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Repeats the service checks from onCreate, so services that stopped while the app was in the
     * background are started again on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "BaseLifeCycle() - onResume()");

        ////////////////////////////// SERVICES ///////////////////////////////
        if(!BaseLifeCycleActivity.this.isMyServiceRunning(ServerService.class))
            BaseLifeCycleActivity.this.startService(new Intent(BaseLifeCycleActivity.this, ServerService.class));

        if(!BaseLifeCycleActivity.this.isMyServiceRunning(BluetoothService.class))
            BaseLifeCycleActivity.this.startService(new Intent(BaseLifeCycleActivity.this, BluetoothService.class));

        if(!BaseLifeCycleActivity.this.isMyServiceRunning(WidgetService.class))
            BaseLifeCycleActivity.this.startService(new Intent(BaseLifeCycleActivity.this, WidgetService.class));

        if(!BaseLifeCycleActivity.this.isMyServiceRunning(ServicesManager.class))
            BaseLifeCycleActivity.this.startService(new Intent(BaseLifeCycleActivity.this, ServicesManager.class));

        if(!BaseLifeCycleActivity.this.isMyServiceRunning(ConnectService.class))
            BaseLifeCycleActivity.this.startService(new Intent(BaseLifeCycleActivity.this, ConnectService.class));

        // Null both after a disconnect and while the bind from onCreate has not connected yet, so
        // this bind also runs in that second case.
        if (servicesManager == null) {
            this.bindService(new Intent(this, ServicesManager.class), ServicesManagerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A separate check rather than an else: when the bind has not connected yet, the
        // connection callback sends onAppResume itself once the manager arrives.
        if (servicesManager != null) {
            this.servicesManager.onAppResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If the manager is not connected yet, the pause is not reported to it.
        if (servicesManager != null) {
            this.servicesManager.onAppPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The binding made in onCreate is released even if it has not delivered a manager yet, or
        // the manager has disconnected since.
        unbindService(ServicesManagerServiceConnection);
    }

    ////////////////////////////// METHODS FOR SERVICES MANAGEMENT ///////////////////////////////
    //
    // onServiceConnected
    //
    protected void onServiceConnected() { }

    //
    // onServiceManagerReady
    //
    @Override
    public void onServiceManagerReady() {
        // Only route from the manager's ready callback to subclasses: they override the
        // no-argument onServiceConnected hook, which is distinct from the ServiceConnection method
        // of the same name.
        onServiceConnected();
    }

    //
    // onNetworkConnectionChanged
    //
    @Override
    public void onNetworkConnectionChanged(boolean noConnection, String reason) { }

    //
    // onGetWeather
    //
    @Override
    public void onGetWeather() { }

    //
    // onDfuStart
    //
    @Override
    public void onDfuStart(Device d) { }

    //
    // onDfuStartFail
    //
    @Override
    public void onDfuStartFail(Device d) { }

    //
    // onDeviceConnect
    //
    @Override
    public void onDeviceConnect(Device d) { }

    //
    // onCharacteristicNotification
    //
    @Override
    public void onCharacteristicNotification(Device d) { }

    //
    // onGetName
    //
    @Override
    public void onGetName(Device d, String name) { }

    //
    // onNotGetName
    //
    @Override
    public void onNotGetName(Device d) { }

    //
    // onGetSettings
    //
    @Override
    public void onGetSettings(Device d, String speed, String t_limit, String l_temperature) { }

    //
    // onNotGetSettings
    //
    @Override
    public void onNotGetSettings(Device d) { }

    //
    // onGetPin
    //
    @Override
    public void onGetPin(Device d, boolean pinSet) { }

    //
    // onGetApiKey
    //
    @Override
    public void onGetApiKey(Device d, String apiKey) { }

    //
    // onGetHwVersion
    //
    @Override
    public void onGetHwVersion(Device d, String hwVersion) { }

    //
    // onGetFwVersion
    //
    @Override
    public void onGetFwVersion(Device d, String fwVersion) { }

    //
    // onGetSerialNumber
    //
    @Override
    public void onGetSerialNumber(Device d, String serialNumber) { }

    //
    // onGetModelVersion
    //
    @Override
    public void onGetModelVersion(Device d, String modelVersion) { }

    //
    // onGetLastFirmwareVersion
    //
    @Override
    public void onGetLastFirmwareVersion(Device d, String version, List<String> latestVersions, long downloadID, JSONArray releaseNotes) { }

    //
    // onNotGetModelVersion
    //
    @Override
    public void onNotGetModelVersion(Device d) { }

    //
    // onNotGetLastFirmwareVersion
    //
    @Override
    public void onNotGetLastFirmwareVersion(Device d) { }

    //
    // onTemperatureSet
    //
    @Override
    public void onTemperatureSet(Device d, float new_temp) { }

    //
    // onTemperatureNotSet
    //
    @Override
    public void onTemperatureNotSet(Device d, float new_temp) { }

    //
    // onModeSet
    //
    @Override
    public void onModeSet(Device d, int new_mode) { }

    //
    // onModeNotSet
    //
    @Override
    public void onModeNotSet(Device d, int new_mode) { }

    //
    // onSettingsSet
    //
    @Override
    public void onSettingsSet(Device d, int new_speed, int new_t_limit) { }

    //
    // onSettingsNotSet
    //
    @Override
    public void onSettingsNotSet(Device d, int new_speed, int new_t_limit) { }

    //
    // onSchedulerSet
    //
    @Override
    public void onSchedulerSet(Device d, int index) { }

    //
    // onSchedulerNotSet
    //
    @Override
    public void onSchedulerNotSet(Device d, int index) { }

    //
    // onEcoSet
    //
    @Override
    public void onEcoSet(Device d, int new_t_limit) { }

    //
    // onEcoNotSet
    //
    @Override
    public void onEcoNotSet(Device d, int new_t_limit) { }

    //
    // onSetName
    //
    @Override
    public void onSetName(Device d) { }

    //
    // onNotSetName
    //
    @Override
    public void onNotSetName(Device d) { }


    //
    // onSetPin
    //
    @Override
    public void onSetPin(Device d, boolean newRequestAuth) { }

    //
    // onNotSetPin
    //
    @Override
    public void onNotSetPin(Device d) { }

    //
    // onNotGetPin
    //
    @Override
    public void onNotGetPin(Device d) { }

    //
    // onStartOTAwifi
    //
    @Override
    public void onStartOTAwifi(Device d) { }

    //
    // onNotStartOTAwifi
    //
    @Override
    public void onNotStartOTAwifi(Device d) { }

    //
    // onReadSchedulers
    //
    @Override
    public void onReadSchedulers(Device d, List<Scheduler> data) { }

    //
    // onInvalidReadSchedulers
    //
    @Override
    public void onInvalidReadSchedulers(Device d) { }

    //
    // onNotReadSchedulers
    //
    @Override
    public void onNotReadSchedulers(Device d) { }

    //
    // onSavedSchedulers
    //
    @Override
    public void onSavedSchedulers(Device d) { }

    //
    // onNotSavedSchedulers
    //
    @Override
    public void onNotSavedSchedulers(Device d) { }

    //
    // onFirmwareDownloaded
    //
    @Override
    public void onFirmwareDownloaded(final Device d, String version, byte[] rom) { }

    //
    // onFirmwareNotDownloaded
    //
    @Override
    public void onFirmwareNotDownloaded(final Device d) { }

    //
    // onLowBattery
    //
    @Override
    public void onLowBattery(Device d) { }

    //
    // onNotLowBattery
    //
    @Override
    public void onNotLowBattery(Device d) { }

    //
    // onPartialPacketReceived
    //
    @Override
    public void onPartialPacketReceived(Device d, int addr, int value) { }

    //
    // onPairing
    //
    @Override
    public void onPairing(Device d, boolean success, String hwVersion, String fwVersion, String apiKey, String token) { }

    //
    // onPairing
    //
    @Override
    public void onPairing(Device d) { }

    //
    // onNotPairing
    //
    @Override
    public void onNotPairing(Device d) { }

    //
    // onFactoryResetSuccess
    //
    @Override
    public void onFactoryResetSuccess(Device d) { }

    //
    // onFactoryResetFailed
    //
    @Override
    public void onFactoryResetFailed(Device d) { }

    //
    // onGetLogs
    //
    @Override
    public void onGetLogs(Device d, List<DeviceLog> logs) { }

    //
    // onNotGetLogs
    //
    @Override
    public void onNotGetLogs(Device d) { }

    //
    // onGetGsmSettings
    //
    @Override
    public void onGetGsmSettings(Device d, List<DevicePhoneNumber> phones) { }

    //
    // onNotGetGsmSettings
    //
    @Override
    public void onNotGetGsmSettings(Device d) { }

    //
    // onGsmSettingsSet
    //
    @Override
    public void onGsmSettingsSet(Device d) { }

    //
    // onGsmSettingsNotSet
    //
    @Override
    public void onGsmSettingsNotSet(Device d) { }

    //
    // onDeviceFound
    //
    @Override
    public void onDeviceFound(Device d) { }

    //
    // onOldDeviceFound
    //
    @Override
    public void onOldDeviceFound(Device d) { }


    //
    // onDeviceAvailable
    //
    @Override
    public void onDeviceAvailable(Device d) { }

    //
    // onDeviceNotAvailable
    //
    @Override
    public void onDeviceNotAvailable(Device d) { }

    //
    // onMeasuresUpdated
    //
    @Override
    public void onMeasuresUpdated(Device d) { }

    ////////////////////////////// ANDROID SERVICES ///////////////////////////////
    //
    // isMyServiceRunning
    //
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Looks for a running service whose component class name equals the given class's fully
        // qualified name. Integer.MAX_VALUE places no cap on the list size, and an empty list
        // gives false.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //
    // onDeviceNameChange
    //
    public void onDeviceNameChange(Device d) { }

    //
    // ServicesManagerServiceConnection
    //
    private ServiceConnection ServicesManagerServiceConnection = new ServiceConnection() {
        // Runs on the main thread after bindService succeeds, either from onCreate or from a
        // rebind in onResume.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "onServiceConnected()");

            // The cast works only when ServicesManager runs in this app's process and returns its
            // local binder; any other binder throws ClassCastException.
            ServicesManager.MyBinder binder = (ServicesManager.MyBinder) iBinder;
            BaseLifeCycleActivity.this.servicesManager = binder.getService();
            // Registration makes this activity the target of all the callback methods above;
            // without it none of the subclass overrides would be called.
            BaseLifeCycleActivity.this.servicesManager.registerClient(BaseLifeCycleActivity.this); //Activity register in the service as client for callbacks!
            
            if (BaseLifeCycleActivity.this.servicesManager != null) {
                // Reports the resume the activity may have already gone through before the
                // connection arrived, when onResume found servicesManager still null.
                BaseLifeCycleActivity.this.servicesManager.onAppResume();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected()");
            // Cleared so that onResume rebinds, and onPause skips the manager until it reconnects.
            BaseLifeCycleActivity.this.servicesManager = null;
        }
    };

    //
    // onNotGetHwVersion
    //
    @Override
    public void onNotGetHwVersion(Device d){

    }
    //
    // onNotGetFwVersion
    //
    @Override
    public void onNotGetFwVersion(Device d){

    }
    //
    // onNotGetSerialNumber
    //
    @Override
    public void onNotGetSerialNumber(Device d){

    }

    //
    // onNotGetApiKey
    //
    @Override
    public void onNotGetApiKey(Device d){

    }
}
