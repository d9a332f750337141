/*
 * Runs as a long-lived Android service that binds the Bluetooth, server, connect and widget
 * services and relays between them and one registered activity. Public API calls are packed into
 * bytes or plain values and routed by device.type: 0 and 2 go to the Bluetooth service, 1 to the
 * connect service, and demo devices are answered locally. Worker callbacks decode raw bytes, save
 * some results to the device and log tables, and forward outcomes to the activity and, for live
 * readings, to the widget service. A broadcast receiver and two debounced handlers turn screen and
 * app-visibility changes into calls on the Bluetooth and connect services.
 */
package com.selvitra.thermostat.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.selvitra.thermostat.Activities.DashboardActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.DeviceLogTable;
import com.selvitra.thermostat.database.tables.DevicePortalLogTable;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.database.tables.WidgetBigSettingsTable;
import com.selvitra.thermostat.database.tables.WidgetLightSettingsTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.DeviceLog;
import com.selvitra.thermostat.elements.DevicePhoneNumber;
import com.selvitra.thermostat.elements.Scheduler.Scheduler;
import com.selvitra.thermostat.elements.Scheduler.SchedulerDay;
import com.selvitra.thermostat.elements.Scheduler.SchedulerEvent;
import com.selvitra.thermostat.services.BLE.BluetoothService;
import com.selvitra.thermostat.services.connect.ConnectService;
import com.selvitra.thermostat.services.server.ServerService;
import com.selvitra.thermostat.services.widget.WidgetService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

/**
 * Implements all four worker callback interfaces, so each bound service registers this same
 * instance as its client and reports back here, while the activity sees only the narrower
 * ServicesManagerCallbacks interface.
 */
public class ServicesManager extends Service implements BluetoothService.BluetoothServicesManagerCallbacks, ServerService.ServerServicesManagerCallbacks, WidgetService.WidgetServicesManagerCallbacks, ConnectService.ConnectServicesManagerCallbacks {
    public final String TAG = "ServicesManager";

    /**
     * Serves as the channel id, the channel's user-visible name and its description when
     * notifyLowBattery creates the low-battery channel, and again as the channel id on the
     * notification builder.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "Xilon notification channel";

    /**
     * Visibility state last applied by appStateChangeRunnable; the runnable compares it with
     * newAppIsForeground so services get appForeground or appBackground only on a real change.
     */
    private boolean currentAppIsForeground = false;

    protected BluetoothService bluetoothService;
    /**
     * Each of the four connections stores the bound service, registers this manager as its
     * callback client and then checks readiness. The services are bound in onCreate and bound
     * again from onAppResume whenever their field is null.
     */
    private ServiceConnection BluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected() - BLE service");
            BluetoothService.MyBinder myBinder = (BluetoothService.MyBinder) binder;
            bluetoothService = myBinder.getService();
            bluetoothService.registerClient(ServicesManager.this);
            amIReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected()");
            // Nulling the field makes later forwards skip this service and lets onAppResume bind
            // it again.
            bluetoothService = null;
        }
    };

    protected ServerService serverService;
    private ServiceConnection ServerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected() - server service");
            ServerService.MyBinder myBinder = (ServerService.MyBinder) binder;
            serverService = myBinder.getService();
            serverService.registerClient(ServicesManager.this);
            amIReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected()");
            serverService = null;
        }
    };

    protected WidgetService widgetService;
    private ServiceConnection WidgetServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected() - widget service");
            WidgetService.MyBinder myBinder = (WidgetService.MyBinder) binder;
            widgetService = myBinder.getService();
            widgetService.registerClient(ServicesManager.this);
            // Loads the widget with the devices known at this moment, so services not yet
            // connected contribute nothing; reloadDevices pushes a fresh merged list later.
            widgetService.loadDevice(getAllDevices());
            amIReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected() - widget service");
            widgetService = null;
        }
    };

    protected ConnectService connectService;
    private ServiceConnection ConnectServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected() - connect service");
            ConnectService.MyBinder myBinder = (ConnectService.MyBinder) binder;
            connectService = myBinder.getService();
            connectService.registerClient(ServicesManager.this);
            amIReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected()");
            connectService = null;
        }
    };


    /**
     * Returned from onBind; its getService hands callers this instance directly, which works only
     * for clients running in the same process.
     */
    private final IBinder mBinder = new MyBinder();

    /**
     * The single registered client. Every forward checks it for null, so events that arrive with
     * no activity registered are dropped, apart from the widget updates, notifications and
     * database writes done here.
     */
    private ServicesManagerCallbacks activity = null;

    /**
     * Devices whose low-battery notification is showing, matched by id in notifyLowBattery, so
     * each device is notified once until removeLowBatteryNotification takes it out again.
     */
    private List<Device> lowBatteryDevices = new ArrayList<>();

    private Context mContext;
    public class MyBinder extends Binder {
        public ServicesManager getService() {
            return ServicesManager.this;
        }
    }


    /**
     * Screen changes and app visibility changes are both debounced by 5000 ms: each new event
     * cancels the pending runnable and reposts it, so only the last state inside the window
     * reaches the services.
     */
    private static final int SCREEN_STATE_CHANGE_TIMEOUT = 5 * 1000;
    /**
     * Read by screenStateChangeRunnable when it runs, not when it is posted; USER_PRESENT is
     * stored as ACTION_SCREEN_ON so the runnable treats it as screen on.
     */
    private String currentScreenState;
    private Handler appStateChangeHandler;
    private Runnable appStateChangeRunnable;
    private static final int APP_STATE_CHANGE_TIMEOUT = 5 * 1000;
    /**
     * Target visibility written by onAppResume and onAppPause and applied by
     * appStateChangeRunnable after its delay.
     */
    private boolean newAppIsForeground;

    /**
     * Registered in onCreate and unregistered in onDestroy. It writes the screen and app state
     * fields and schedules the runnables on the two handlers.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Demo devices are added only while the Bluetooth service is bound; otherwise this
            // broadcast changes nothing.
            if (intent.getAction().equals("com.selvitra.thermostat.broadcast.message.action.add.demo.device")) {
                Log.d(TAG, "onReceive() - Receive add demo device");
                if (bluetoothService != null) {
                    bluetoothService.addDemoDevice();
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d(TAG, "onReceive() - Screen OFF");
                currentScreenState = Intent.ACTION_SCREEN_OFF;
                // Screen off always waits the full timeout, so a quick off-then-on cycle cancels
                // it before the services ever see screenOff.
                screenStateChangeHandler.removeCallbacks(screenStateChangeRunnable);
                screenStateChangeHandler.postDelayed(screenStateChangeRunnable, SCREEN_STATE_CHANGE_TIMEOUT);
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d(TAG, "onReceive() - Screen ON");
                currentScreenState = Intent.ACTION_SCREEN_ON;
                screenStateChangeHandler.removeCallbacks(screenStateChangeRunnable);

                // Check if we have widget at home screen
                WidgetLightSettingsTable widgetLightSettingsTable =  new WidgetLightSettingsTable(mContext);
                WidgetBigSettingsTable widgetBigSettingsTable = new WidgetBigSettingsTable(mContext);
                // With no light or big widget stored, screen on is debounced like screen off; with
                // at least one widget, the runnable is posted at once so widgets refresh without
                // the 5-second wait.
                if (widgetLightSettingsTable.get().size() == 0 && widgetBigSettingsTable.get().size() == 0)
                    screenStateChangeHandler.postDelayed(screenStateChangeRunnable, SCREEN_STATE_CHANGE_TIMEOUT);
                else
                    screenStateChangeHandler.post(screenStateChangeRunnable);
            }
            else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                Log.d(TAG, "onReceive() - User present");
                // Handled exactly like screen on, which also cancels any pending screen-off.
                currentScreenState = Intent.ACTION_SCREEN_ON;
                screenStateChangeHandler.removeCallbacks(screenStateChangeRunnable);

                // Check if we have widget at home screen
                WidgetLightSettingsTable widgetLightSettingsTable =  new WidgetLightSettingsTable(mContext);
                WidgetBigSettingsTable widgetBigSettingsTable = new WidgetBigSettingsTable(mContext);
                if (widgetLightSettingsTable.get().size() == 0 && widgetBigSettingsTable.get().size() == 0)
                    screenStateChangeHandler.postDelayed(screenStateChangeRunnable, SCREEN_STATE_CHANGE_TIMEOUT);
                else
                    screenStateChangeHandler.post(screenStateChangeRunnable);
            }
            else if (intent.getAction().equals("com.selvitra.thermostat.broadcast.message.action.app")) {
                String state = intent.getStringExtra("com.selvitra.thermostat.broadcast.message.action.app.extra_state");
                // A broadcast without the state extra, or with a state other than the two below,
                // changes nothing.
                if (state == null) {
                    return;
                }
                switch (state) {
                    case "com.selvitra.thermostat.broadcast.message.action.app.on_pause": {
                        onAppPause();
                        break;
                    }
                    case "com.selvitra.thermostat.broadcast.message.action.app.on_resume": {
                        onAppResume();
                        break;
                    }
                }
            }
        }
    };

    /**
     * The default Handler constructor binds to the Looper of the thread creating the service, so
     * both runnables run on that thread.
     */
    private Handler screenStateChangeHandler = new Handler();
    private Runnable screenStateChangeRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only on the last stored state. A missing connect service is logged, while a
            // missing Bluetooth service is skipped without a log.
            if (currentScreenState.equals(Intent.ACTION_SCREEN_OFF)) {
                if (bluetoothService != null) {
                    bluetoothService.screenOff();
                }
                if (connectService != null) {
                    connectService.screenOff();
                }
                else {
                    Log.e(TAG, "screenStateChangeRunnable() - connect service is null SCREEN OFF");
                }
            }
            else {
                if (bluetoothService != null) {
                    bluetoothService.screenOn();
                }
                if (connectService != null) {
                    connectService.screenOn();
                }
                else {
                    Log.d(TAG, "screenStateChangeRunnable() - connect service is null SCREEN ON");
                }
            }
        }
    };

    public ServicesManager() {
        appStateChangeHandler = new Handler();
        appStateChangeRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"onAppStateChangeRunnable");
                Log.d(TAG, "appStateChangeRunnable() - app run in foreground? " + newAppIsForeground);
                Log.d(TAG, "appStateChangeRunnable() - prev app state foreground? " + currentAppIsForeground);
                // Example: pause sets newAppIsForeground false and posts a 5 s delay; a resume
                // within that window cancels it and, since currentAppIsForeground is still true,
                // reposts with the delay; when it finally runs both flags are true and nothing is
                // sent.
                if (currentAppIsForeground != newAppIsForeground) {
                    if (newAppIsForeground) {
                        if (bluetoothService != null) {
                            bluetoothService.appForeground();
                        }
                        if (connectService != null) {
                            connectService.appForeground();
                        }
                        Log.d(TAG, "appStateChangeRunnable() - app FOREGROUND");
                    }
                    else {
                        if (bluetoothService != null) {
                            bluetoothService.appBackground();
                        }
                        if (connectService != null) {
                            connectService.appBackground();
                        }
                        Log.d(TAG, "appStateChangeRunnable() - app BACKGROUND");
                    }
                }
                else {
                    Log.d(TAG, "appStateChangeRunnable() - DO NOTHING");
                }
                // Updated even when both services were null, so a change seen while they were
                // unbound is not replayed later.
                currentAppIsForeground = newAppIsForeground;
            }
        };
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate() - Create Services Manager");

        // Kept for the widget settings table lookups done in the receiver.
        mContext = this;
        try {
            // start services
            bindService(new Intent(this, BluetoothService.class), BluetoothServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, ServerService.class), ServerServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, ConnectService.class), ConnectServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, WidgetService.class), WidgetServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Register broadcast messages listener
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selvitra.thermostat.broadcast.message.action.add.demo.device");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.selvitra.thermostat.broadcast.message.action.app");
        // RECEIVER_NOT_EXPORTED restricts the two custom actions to broadcasts sent from this app;
        // the screen actions are system broadcasts and still arrive.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Reached through widgetServiceAddedWidget; sends screenOn at once so a newly placed widget
     * gets data without waiting for a screen event.
     */
    private void addedWidget() {
        if (bluetoothService != null) {
            bluetoothService.screenOn();
        }
        if (connectService != null) {
            connectService.screenOn();
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds only connections whose service is currently set, unregisters the receiver and
        // then starts ServerService as a started service so it keeps running without this binding.
        // An exception prints its trace and skips the remaining steps.
        try {
            if (bluetoothService != null) {
                unbindService(BluetoothServiceConnection);
            }

            if (serverService != null) {
                unbindService(ServerServiceConnection);
            }

            if (widgetService != null) {
                unbindService(WidgetServiceConnection);
            }

            if (connectService != null) {
                unbindService(ConnectServiceConnection);
            }

            unregisterReceiver(mReceiver);

            startService(new Intent(this, ServerService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand() - Start Services manager as STICKY");
        // START_STICKY asks the system to recreate this service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Calls onServiceManagerReady only when all four services and the activity are present. It is
     * called from each connection and from registerClient, so whichever arrives last triggers it,
     * and it fires again on any later reconnect or new registration.
     */
    private void amIReady() {
        if (bluetoothService == null)
            return;
        if (serverService == null)
            return;
        if (widgetService == null)
            return;
        if (connectService == null)
            return;
        if(activity == null)
            return;

        activity.onServiceManagerReady();
    }

    /**
     * Register Activities which use this service
     * @param activity
     */
    public void registerClient(Activity activity) {
        // The cast throws ClassCastException unless the activity implements
        // ServicesManagerCallbacks; a new registration replaces the previous client.
        this.activity = (ServicesManagerCallbacks)activity;
        amIReady();
    }

    /**
     * Shows a high-priority low-battery notification once per device id; repeated reports for the
     * same id are ignored until the device leaves lowBatteryDevices.
     */
    public void notifyLowBattery(Device device) {
        boolean found = false;
        for (Device d : lowBatteryDevices) {
            if (d.id == device.id) {
                found = true;
                break;
            }
        }
        if (found)
            return;

        lowBatteryDevices.add(device);

        // Create channel to show notification for Android Oreo and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = NOTIFICATION_CHANNEL_ID;
            String description = NOTIFICATION_CHANNEL_ID;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            long[] pattern = {500L, 500L};
            mChannel.setVibrationPattern(pattern);

            // Register the channel with the system.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Compose notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_low_battery)
                .setContentTitle(getResources().getString(R.string.device_low_battery))
                .setContentText(getString(R.string.name) + ": " + device.name)

                .setLights(Color.RED, 1000, 1000)
                .setVibrate(new long[] {500L, 500L})
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // The device id goes into the extras twice, once through the Bundle and once directly,
        // under the same key.
        Intent intent = new Intent(this, DashboardActivity.class);
        Bundle b = new Bundle();
        b.putInt("ID", device.id);
        intent.putExtras(b);
        intent.putExtra("ID", device.id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The request code is the device id, so each device's notification keeps its own
        // PendingIntent and its own ID extra.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), device.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The device id is also the notification id, which lets removeLowBatteryNotification
        // cancel exactly this notification.
        notificationManager.notify(device.id, mBuilder.build());
    }

    private void removeLowBatteryNotification(Device device) {
        // List.remove matches through Device.equals, while notifyLowBattery matches by id; the
        // cancel below uses device.id.
        lowBatteryDevices.remove(device);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(device.id);
    }

    /**
     * Marks the app visible. If it was in background the runnable is posted at once; otherwise it
     * is reposted with the delay, which also cancels a pending switch to background. Any worker
     * service whose field is null is then bound again.
     */
    public void onAppResume() {
        Log.d(TAG, "onAppResume()");

        newAppIsForeground = true;
        appStateChangeHandler.removeCallbacks(appStateChangeRunnable);
        if (!currentAppIsForeground) {
            appStateChangeHandler.post(appStateChangeRunnable);
        }
        else {
            appStateChangeHandler.postDelayed(appStateChangeRunnable, APP_STATE_CHANGE_TIMEOUT);
        }

        try {
            if (bluetoothService == null) {
                Log.d(TAG, "onAppResume() bluetoothService is null...try to bind");
                bindService(new Intent(this, BluetoothService.class), BluetoothServiceConnection, Context.BIND_AUTO_CREATE);
            }
            // start services
            if (serverService == null) {
                Log.d(TAG, "onAppResume() serverService is null...try to bind");
                bindService(new Intent(this, ServerService.class), ServerServiceConnection, Context.BIND_AUTO_CREATE);
            }

            if (connectService == null) {
                Log.d(TAG, "onAppResume() connectService is null...try to bind");
                bindService(new Intent(this, ConnectService.class), ConnectServiceConnection, Context.BIND_AUTO_CREATE);
            }

            if (widgetService == null) {
                Log.d(TAG, "onAppResume() widgetService is null...try to bind");
                bindService(new Intent(this, WidgetService.class), WidgetServiceConnection, Context.BIND_AUTO_CREATE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Background is always applied after the delay, so a pause quickly followed by a resume never
     * reaches the services.
     */
    public void onAppPause() {
        Log.d(TAG, "onAppPause()");
        newAppIsForeground = false;
        appStateChangeHandler.removeCallbacks(appStateChangeRunnable);
        appStateChangeHandler.postDelayed(appStateChangeRunnable, APP_STATE_CHANGE_TIMEOUT);
    }

    private int compareFwString(String fw1, String fw2) {
        int last1;
        int last2;
        try {
            String[] vals1 = fw1.split("\\.");
            String[] vals2 = fw2.split("\\.");
            int i = 0;
            // set index to first non-equal ordinal or length of shortest version string
            while (i < vals1.length && i < vals2.length) {
                if (Integer.valueOf(vals1[i]) > Integer.valueOf(vals2[i])) {
                    return -1;
                } else if (Integer.valueOf(vals1[i]) < Integer.valueOf(vals2[i]))
                    return 1;
                i++;
            }
            // compare first non-equal ordinal number
            if (i < vals1.length)
                last1 = Integer.valueOf(vals1[i]);
            else
                last1 = 0;

            if (i < vals2.length)
                last2 = Integer.valueOf(vals2[i]);
            else
                last2 = 0;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "compareFwString() - catch an error");
            return -1;
        }

        if (last1 > last2)
            return -1;
        else if (last1 < last2)
            return 1;
        return 0;
    }

    // Widget Services
    @Override
    public void widgetServiceSetTemperature(Device device, float temperature) {
        setTemperature(device, temperature);
    }

    @Override
    public void widgetServiceAddedWidget() {
        addedWidget();
    }

    // Server Services
    @Override
    public void onServerNotGetLastFirmwareVersion(Device device) {
        if (activity != null) {
            activity.onNotGetLastFirmwareVersion(device);
        }
    }

    @Override
    public void onServerGetLastFirmwareVersion(Device device, String last, List<String> versions, long size, JSONArray array) {
        if (activity != null) {
            activity.onGetLastFirmwareVersion(device, last, versions, size, array);
        }
    }

    @Override
    public void onServerFirmwareDownloaded(Device device, String name, byte[] bytes) {
        if (activity != null) {
            activity.onFirmwareDownloaded(device, name, bytes);
        }
    }

    @Override
    public void onServerFirmwareNotDownloaded(Device device) {
        if (activity != null) {
            activity.onFirmwareNotDownloaded(device);
        }
    }

    @Override
    public void onServerGetWeather() {
        if (activity != null) {
            activity.onGetWeather();
        }
    }

    @Override
    public void onServerGetApiKey(Device device, String api) {
        if (activity != null) {
            activity.onGetApiKey(device, api);
        }
    }

    @Override
    public void onServerNotGetApiKey(Device device) {
        if (activity != null) {
            activity.onNotGetApiKey(device);
        }
    }


    // Bluetooth Service
    @Override
    public void onBluetoothCharacteristicNotification(Device device) {
        if (activity != null) {
            activity.onCharacteristicNotification(device);
        }
    }

    /**
     * Unavailability also goes to the widget service, while availability in the next method goes
     * only to the activity.
     */
    @Override
    public void onBluetoothDeviceNotAvailable(Device device) {
        if (activity != null) {
            activity.onDeviceNotAvailable(device);
        }

        if (widgetService != null) {
            widgetService.onDeviceNotAvailable(device);
        }
    }

    @Override
    public void onBluetoothDeviceAvailable(Device device) {
        if (activity != null) {
            activity.onDeviceAvailable(device);
        }
    }

    /**
     * Advertising updates feed both the activity and the widget service, so widgets keep updating
     * with no activity registered.
     */
    @Override
    public void onBluetoothParseAdvertising(Device device) {
        Log.d(TAG, "parse advertise " + device.address);

        if (activity != null) {
            activity.onMeasuresUpdated(device);
        }

        if (widgetService != null) {
            widgetService.onDeviceUpdate(device);
        }
    }

    @Override
    public void onBluetoothLowBattery(Device device) {
        // The notification is raised first, so the alert appears even when no activity is
        // registered.
        notifyLowBattery(device);
        if (activity != null) {
            activity.onLowBattery(device);
        }
    }

    @Override
    public void onBluetoothNotLowBattery(Device device) {
        // Clears both the tracking entry and the shown notification before the activity is told.
        removeLowBatteryNotification(device);
        if (activity != null) {
            activity.onNotLowBattery(device);
        }
    }

    @Override
    public void onBluetoothFoundDevice(String name, String address) {
        // Builds a transient Device from scan results with type 0; it is only handed to the
        // activity, not stored.
        Device device = new Device();
        device.name = name;
        device.address = address;
        device.type = 0;
        if (activity != null) {
            activity.onDeviceFound(device);
        }
    }

    @Override
    public void onBluetoothSetSetPoint(Device device, byte[] bytes) {
        // The set point travels in half degrees: a byte of 43 gives 43 / 2.0 = 21.5.
        float t_set = bytes[0] / 2.0f;
        if (activity != null) {
            activity.onTemperatureSet(device, t_set);
        }
        if (widgetService != null) {
            widgetService.onTemperatureSet(device, t_set);
        }
    }

    @Override
    public void onBluetoothNotSetSetPoint(Device device, byte[] bytes) {
        float t_set = bytes[0] / 2.0f;
        if (activity != null) {
            activity.onTemperatureNotSet(device, t_set);
        }
        if (widgetService != null) {
            widgetService.onTemperatureNotSet(device);
        }
    }

    @Override
    public void onBluetoothSetSettings(Device device, byte[] bytesSeason, byte[] bytesLanguage) {
        // Season is bit 0 of the flag byte, and language is the whole first byte of its array read
        // unsigned.
        int season = bytesSeason[0] & 0x01;

        int language = bytesLanguage[0] & 0xFF;

        if (activity != null) {
            activity.onSettingsSet(device, season, language);
        }
    }

    @Override
    public void onBluetoothNotSetSettings(Device device, byte[] bytesSeason, byte[] bytesLanguage) {
        int season = bytesSeason[0] & 0x01;

        int language = bytesLanguage[0] & 0xFF;

        if (activity != null) {
            activity.onSettingsNotSet(device, season, language);
        }
    }

    @Override
    public void onBluetoothSetGsmSettings(Device device, byte[] bytesSeason) {
        if (activity != null) {
            activity.onGsmSettingsSet(device);
        }
    }

    @Override
    public void onBluetoothNotSetGsmSettings(Device device, byte[] bytesSeason) {
        if (activity != null) {
            activity.onGsmSettingsNotSet(device);
        }
    }

    @Override
    public void onBluetoothSetEco(Device device, byte[] bytes) {
        // Eco is bit 1 of the flag byte packed by setEco and setSettings.
        int eco = (bytes[0] >> 1) & 0x01;

        if (activity != null) {
            activity.onEcoSet(device, eco);
        }
    }

    @Override
    public void onBluetoothNotSetEco(Device device, byte[] bytes) {
        int eco = (bytes[0] >> 1) & 0x01;

        if (activity != null) {
            activity.onEcoNotSet(device, eco);
        }
    }

    @Override
    public void onBluetoothSetMode(Device device, byte[] bytes) {
        // Mode is bits 3 and 4 of the flag byte: for 0x18 both bits are set, giving 1 | (1 << 1) =
        // 3.
        int mode = (bytes[0] >> 3) & 0x01;
        mode |= ((bytes[0] >> 4) & 0x01) << 1;

        if (activity != null) {
            activity.onModeSet(device, mode);
        }
    }
    @Override
    public void onBluetoothNotSetMode(Device device, byte[] bytes) {
        int mode = (bytes[0] >> 3) & 0x01;
        mode |= ((bytes[0] >> 4) & 0x01) << 1;

        if (activity != null) {
            activity.onModeNotSet(device, mode);
        }
    }

    @Override
    public void onBluetoothSetScheduler(Device device, byte[] bytes) {
        // Scheduler is bits 5 and 6 of the flag byte: 0x20 gives 1, 0x40 gives 2 and 0x60 gives 3.
        int scheduler = (bytes[0] >> 5) & 0x01;
        scheduler |= ((bytes[0] >> 6) & 0x01) << 1;

        if (activity != null) {
            activity.onSchedulerSet(device, scheduler);
        }
    }

    @Override
    public void onBluetoothNotSetScheduler(Device device, byte[] bytes) {
        int scheduler = (bytes[0] >> 5) & 0x01;
        scheduler |= ((bytes[0] >> 6) & 0x01) << 1;

        if (activity != null) {
            activity.onSchedulerNotSet(device, scheduler);
        }
    }

    @Override
    public void onBluetoothDfuStart(Device device) {
        if (activity != null) {
            activity.onDfuStart(device);
        }
    }

    @Override
    public void onBluetoothDfuStartFail(Device device) {
        if (activity != null) {
            activity.onDfuStartFail(device);
        }
    }

    @Override
    public void onBluetoothReadSchedulers(Device device, byte[] bytes) {
        // A null payload and a null parse result both count as a failed read, while an
        // InvalidSchedulersException is reported separately as an invalid read.
        if (bytes == null) {
            if (activity != null) {
                activity.onNotReadSchedulers(device);
            }
        }
        else {
            try {
                List<Scheduler> schedulers = device.parseSchedulers(bytes);
                if (schedulers == null) {
                    if (activity != null) {
                        activity.onNotReadSchedulers(device);
                    }
                }
                else {
                    // Assumes at least four schedulers; their names are copied into the device and
                    // saved with a millisecond timestamp before the activity hears of the result.
                    device.scheduler1_name = schedulers.get(0).getName();
                    device.scheduler2_name = schedulers.get(1).getName();
                    device.scheduler3_name = schedulers.get(2).getName();
                    device.scheduler4_name = schedulers.get(3).getName();
                    device.lastGetSchedulersTimestamp = System.currentTimeMillis();
                    new DeviceTable(getApplicationContext()).updateById(device);

                    if (activity != null) {
                        activity.onReadSchedulers(device, schedulers);
                    }
                }
            }
            catch (Scheduler.InvalidSchedulersException e) {
                if (activity != null) {
                    activity.onInvalidReadSchedulers(device);
                }
            }
        }
    }

    @Override
    public void onBluetoothNotReadSchedulers(Device device) {
        if (activity != null) {
            activity.onNotReadSchedulers(device);
        }
    }

    @Override
    public void onBluetoothNotSavedSchedulers(Device device) {
        if (activity != null) {
            activity.onNotSavedSchedulers(device);
        }
    }

    @Override
    public void onBluetoothSavedSchedulers(Device device, byte[] bytes) {
        if (activity != null) {
            activity.onSavedSchedulers(device);
        }
    }

    @Override
    public void onBluetoothGetName(Device device, byte[] bytes) {
        // Decoded with the platform default charset, the same way as the serial number, version
        // and model strings below.
        String name = new String(bytes);
        if (activity != null) {
            activity.onGetName(device, name);
        }
    }

    @Override
    public void onBluetoothGetNameFail(Device device) {
        if (activity != null) {
            activity.onNotGetName(device);
        }
    }

    @Override
    public void onBluetoothGetSerialNumber(Device device, byte[] bytes) {
        String sn = new String(bytes);
        if (activity != null) {
            activity.onGetSerialNumber(device, sn);
        }
    }
    @Override
    public void onBluetoothGetSerialNumberFail(Device device) {
        if (activity != null) {
            activity.onNotGetSerialNumber(device);
        }
    }

    @Override
    public void onBluetoothGetFwVersion(Device device, byte[] bytes) {
        String version = new String(bytes);
        if (activity != null) {
            activity.onGetFwVersion(device, version);
        }
    }
    @Override
    public void onBluetoothGetFwVersionFail(Device device) {
        if (activity != null) {
            activity.onNotGetFwVersion(device);
        }
    }

    @Override
    public void onBluetoothGetHwVersion(Device device, byte[] bytes) {
        String version = new String(bytes);
        if (activity != null) {
            activity.onGetHwVersion(device, version);
        }
    }
    @Override
    public void onBluetoothGetHwVersionFail(Device device) {
        if (activity != null) {
            activity.onNotGetHwVersion(device);
        }
    }

    @Override
    public void onBluetoothGetModelVersion(Device device, byte[] bytes) {
        String model = new String(bytes);
        if (activity != null) {
            activity.onGetModelVersion(device, model);
        }
    }
    @Override
    public void onBluetoothGetModelVersionFail(Device device) {
        if (activity != null) {
            activity.onNotGetModelVersion(device);
        }
    }

    @Override
    public void onBluetoothNotGetPin(Device device) {
        if (activity != null) {
            activity.onNotGetPin(device);
        }
    }

    @Override
    public void onBluetoothGetPin(Device device, byte[] bytes) {
        boolean isDefaultPin = false;
        // Both PIN bytes at 0xFF mark the default PIN; any other pair means a custom PIN is set.
        if (((bytes[0] & 0xFF) == 255) && ((bytes[1] & 0xFF) == 255)) {
            isDefaultPin = true;
        }

        if (activity != null) {
            activity.onGetPin(device, isDefaultPin);
        }
    }

    @Override
    public void onBluetoothNotSetPin(Device device) {
        if (activity != null) {
            activity.onNotSetPin(device);
        }
    }

    @Override
    public void onBluetoothSetPin(Device device, byte[] bytes) {
        boolean isDefaultPin = false;
        if (((bytes[0] & 0xFF) == 255) && ((bytes[1] & 0xFF) == 255)) {
            isDefaultPin = true;
        }

        if (activity != null) {
            activity.onSetPin(device, isDefaultPin);
        }
    }

    @Override
    public void onBluetoothNotSetName(Device device) {
        if (activity != null) {
            activity.onNotSetName(device);
        }
    }

    @Override
    public void onBluetoothSetName(Device device) {
        if (activity != null) {
            activity.onSetName(device);
        }
    }

    @Override
    public void onBluetoothPairing(Device device, byte[] pin, byte[] key, byte[] name, byte[] sn, byte[] model) {
        // The pin array needs at least two bytes; name, serial and model arrive raw and are
        // decoded as text.
        boolean isDefaultPin = false;
        if (((pin[0] & 0xFF) == 255) && ((pin[1] & 0xFF) == 255))
            isDefaultPin = true;

        // Parse Name
        String _name = new String(name);

        // Parse SN
        String _sn = new String(sn);


        // Parse Model
        String _model = new String(model);

        // Parse Key
        String _key = "";
        // Only a 20-byte key is accepted, formatted as 40 lowercase hex digits; any other length
        // leaves the key empty, and the pairing is then reported as failed.
        if (key.length == 20) {
            for (int i = 0; i < 20; i++) {
                _key += String.format("%02x", key[i]);
            }
        }

        if (_key.equals("")) {
            if (activity != null) {
                activity.onNotPairing(device);
            }
        }
        else {
            if (activity != null) {
                activity.onPairing(device, isDefaultPin, _key, _name, _sn, _model);
            }
        }
    }

    @Override
    public void onBluetoothNotPairing(Device device) {
        if (activity != null) {
            activity.onNotPairing(device);
        }
    }


    @Override
    public void onBluetoothGetSettings(Device device, byte[] fwVersion, byte[] hwVersion, byte[] model, byte[] settings) {
        // Any of the four arrays being null is reported as a failed settings read.
        if ((fwVersion != null && hwVersion != null && model != null && settings != null)) {
            String fwVer = new String(fwVersion);
            String hwVer = new String(hwVersion);
            String mo = new String(model);

            // compareFwString returns a negative number when its first argument is the higher
            // version. So this branch runs when the version just read is 0.0.5 or later: "1.2"
            // against "0.0.5" gives -1 and parses, while "0.0.4" gives 1 and skips. A
            // non-numeric version also gives -1, so the raw settings are parsed then too. The
            // newly read version is stored further down.
            if (compareFwString(fwVer, "0.0.5") <= 0) {
                StringBuilder builder = new StringBuilder();
                for (byte b : settings) {
                    builder.append(String.format("%02x", b));
                }
                Log.d(TAG, "settings: " + builder.toString());

                // bytes up to index 12 are read below
                if (settings.length < 13) {
                    if (activity != null) {
                        activity.onNotGetSettings(device);
                    }
                    return;
                }

                // The offset is one byte where values above 127 are negative: 254 gives (255 -
                // 254) * -1 = -1. setSettings writes -1 as 254, so both directions match.
                device.offset_temp = settings[0] & 0xFF;
                if (device.offset_temp > 127)
                    device.offset_temp = (255 - device.offset_temp) * -1;

                device.hysteresis = settings[1] & 0xFF;

                device.delay = settings[2] & 0xFF;

                device.brightness_level = settings[3] & 0xFF;
                Log.d(TAG, "brightness: " + device.brightness_level);

                // Byte 4 and bytes 6 to 9 are not read here.
                device.language = settings[5] & 0xFF;

                String color = "";
                color += String.format("%02x", settings[10] & 0xFF);
                color += String.format("%02x", settings[11] & 0xFF);
                color += String.format("%02x", settings[12] & 0xFF);
                Log.d(TAG, "color: " + color);
                // Bytes 10 to 12 are red, green and blue: ff, 80, 00 form "ff8000", which parses
                // to 0xFF8000, the same layout setSettings splits back into three bytes.
                device.temp_color = Integer.parseInt(color, 16) ;


                Log.d(TAG, "offset_temp: " + device.offset_temp);
                Log.d(TAG, "hysteresis: " + device.hysteresis);
                Log.d(TAG, "delay: " + device.delay);
                Log.d(TAG, "brightness_level: " + device.brightness_level);
                Log.d(TAG, "language: " + device.language);
            }

            // The activity hears of the settings before the new version is saved; a settings block
            // shorter than 13 bytes returns earlier and saves no version.
            if (activity != null) {
                activity.onGetSettings(device, fwVer, hwVer, mo);
            }

            // The version just read is saved with a millisecond timestamp before the server
            // service is told the device is reachable.
            device.fwVersion = fwVer;
            device.getLastFwVersionTimestamp = System.currentTimeMillis();
            new DeviceTable(getApplicationContext()).updateById(device);

            if (serverService != null) {
                serverService.onBluetoothAvailable(device);
            }
        }
        else {
            if (activity != null) {
                activity.onNotGetSettings(device);
            }
        }
    }

    @Override
    public void onBluetoothNotGetSettings(Device device) {
        if (activity != null) {
            activity.onNotGetSettings(device);
        }
    }

    @Override
    public void onBluetoothGetGsmSettings(Device device, byte[] bytes) {
        // The GSM block is ten 19-byte slots, 190 bytes in all; any other length is reported as a
        // failed read.
        if (bytes.length != 190) {
            Log.e(TAG, "onBluetoothGetGsmSettings() - bytes length != 190");
            if (activity != null) {
                activity.onNotGetGsmSettings(device);
            }
        }
        else {

            List<DevicePhoneNumber> devicePhoneNumbers = new ArrayList<>();
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            byte[] tmp = new byte[19];
            for (int i = 0; i < 10; i++) {
                buffer.get(tmp, 0, 19);
                // A zero first byte marks an unused slot, matching the zero fill that
                // setGsmSettings leaves.
                if (tmp[0] == 0) // skip empty phone number
                    continue;
                String iso = new String(tmp);
                try {

                    // With an empty default region the text must carry its own country code; slots
                    // that fail to parse are logged and left out of the result list.
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(iso, "");
                    DevicePhoneNumber number = new DevicePhoneNumber();
                    // Split back into the prefix and national number fields that setGsmSettings
                    // joins into one slot.
                    number.number = phoneNumber.getNationalNumber() + "";
                    number.prefix = "+" + Integer.toString(phoneNumber.getCountryCode());
                    devicePhoneNumbers.add(number);

                    Log.d(TAG, "onBluetoothGetGsmSettings() - Phone number: " + number.prefix + number.number);

                } catch (NumberParseException e) {
                    Log.e(TAG, "NumberParseException was thrown: " + e.toString());
                }
            }

            if (activity != null) {
                activity.onGetGsmSettings(device, devicePhoneNumbers);
            }
        }
    }

    @Override
    public void onBluetoothNotGetGsmSettings(Device device) {
        if (activity != null) {
            activity.onNotGetGsmSettings(device);
        }
    }


    @Override
    public void onBluetoothGetLogs(Device device, byte[] bytes) {
        List<DeviceLog> deviceLogs = device.parseLogs(bytes);
        // A null result from parseLogs counts as a failed read.
        if (deviceLogs == null) {
            if (activity != null) {
                activity.onNotGetLogs(device);
            }
        }
        else {
            DeviceLogTable deviceLogTable = new DeviceLogTable(getApplicationContext());
            // The table is read before the insert below, so lastLogTimestamp and the stored list
            // reflect earlier fetches only; just the entries newer than that timestamp are
            // appended to the list shown to the activity.
            long lastLogTimestamp = deviceLogTable.getLastTimestamp(device.id);
            List<DeviceLog> deviceLogsAll = deviceLogTable.get(device.id);
            for (DeviceLog deviceLog : deviceLogs) {
                if (lastLogTimestamp < deviceLog.timestamp) {
                    deviceLogsAll.add(deviceLog);
                }
            }

            DeviceTable deviceTable = new DeviceTable(getApplicationContext());
            // Stored in seconds, unlike the millisecond timestamps used for schedulers and
            // firmware versions.
            device.lastGetLogTimestamp = System.currentTimeMillis() / 1000;
            deviceTable.updateById(device);

            if (activity != null) {
                activity.onGetLogs(device, deviceLogsAll);
            }

            // insert receives the whole parsed list, not only the entries newer than
            // lastLogTimestamp, and cleaner runs afterwards.
            deviceLogTable.insert(device.id, deviceLogs);
            deviceLogTable.cleaner(device);

            // save log on db of Portal Logs
            if (device.type == 0 || device.type == 2) {
                DevicePortalLogTable devicePortalLogTable = new DevicePortalLogTable(getApplicationContext());
                devicePortalLogTable.insert(device.id, deviceLogs);
            }

            // Enqueue state on Portal
            if (serverService != null) {
                serverService.sendDataToPortal();
            }
        }
    }

    @Override
    public void onBluetoothNotGetLogs(Device device) {
        if (activity != null) {
            activity.onNotGetLogs(device);
        }
    }

    @Override
    public void onBluetoothFactoryResetSuccess(Device device) {
        if (activity != null) {
            activity.onFactoryResetSuccess(device);
        }
    }

    @Override
    public void onBluetoothFactoryResetFailed(Device device) {
        if (activity != null) {
            activity.onFactoryResetFailed(device);
        }
    }

    // Connect Services
    @Override
    public void onNewConnectDeviceFound(Device device) {
        // New connect devices reuse the same onDeviceFound callback as Bluetooth scan results.
        if (activity != null) {
            activity.onDeviceFound(device);
        }
    }

    @Override
    public void onOldConnectDeviceFound(Device device) {
        if (activity != null) {
            activity.onOldDeviceFound(device);
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean notConnected, String ssid) {
        if (activity != null) {
            activity.onNetworkConnectionChanged(notConnected, ssid);
        }
    }

    @Override
    public void onConnectPairing(Device device) {
        if (activity != null) {
            activity.onPairing(device);
        }
    }

    @Override
    public void onConnectNotPairing(Device device) {
        if (activity != null) {
            activity.onNotPairing(device);
        }
    }


    @Override
    public void onConnectParseMeasurements(Device device) {
        // Connect measurements reach the activity and the widget service exactly like Bluetooth
        // advertising updates.
        if (activity != null) {
            activity.onMeasuresUpdated(device);
        }
        else {
            Log.d(TAG, "onConnectParseMeasurements() - activity is null");
        }

        if (widgetService != null) {
            widgetService.onDeviceUpdate(device);
        }
    }

    @Override
    public void onConnectLowBattery(Device device) {
        notifyLowBattery(device);
        if (activity != null) {
            activity.onLowBattery(device);
        }
    }

    @Override
    public void onConnectNotLowBattery(Device device) {
        removeLowBatteryNotification(device);
        if (activity != null) {
            activity.onNotLowBattery(device);
        }
    }

    @Override
    public void onConnectDeviceAvailable(Device device) {
        if (activity != null) {
            activity.onDeviceAvailable(device);
        }
    }

    @Override
    public void onConnectDeviceNotAvailable(Device device) {
        if (activity != null) {
            activity.onDeviceNotAvailable(device);
        }

        if (widgetService != null) {
            widgetService.onDeviceNotAvailable(device);
        }
    }

    @Override
    public void onConnectNotSetSetPoint(Device device, float t_set) {
        // Connect devices report the set point already as a float, so no half-degree decoding is
        // needed.
        if (activity != null) {
            activity.onTemperatureNotSet(device, t_set);
        }

        if (widgetService != null) {
            widgetService.onTemperatureNotSet(device);
        }
    }

    @Override
    public void onConnectSetSetPoint(Device device, float t_set) {
        if (activity != null) {
            activity.onTemperatureSet(device, t_set);
        }

        if (widgetService != null) {
            widgetService.onTemperatureSet(device, t_set);
        }
    }

    @Override
    public void onConnectSetMode(Device device, int mode) {
        if (activity != null) {
            activity.onModeSet(device, mode);
        }
    }

    @Override
    public void onConnectNotSetMode(Device device, int mode) {
        if (activity != null) {
            activity.onModeNotSet(device, mode);
        }
    }

    @Override
    public void onConnectSetEco(Device device, int eco) {
        if (activity != null) {
            activity.onEcoSet(device, eco);
        }
    }

    @Override
    public void onConnectNotSetEco(Device device, int eco) {
        if (activity != null) {
            activity.onEcoNotSet(device, eco);
        }
    }

    @Override
    public void onConnectSetScheduler(Device device, int scheduler) {
        if (activity != null) {
            activity.onSchedulerSet(device, scheduler);
        }
    }

    @Override
    public void onConnectNotSetScheduler(Device device, int scheduler) {
        if (activity != null) {
            activity.onSchedulerNotSet(device, scheduler);
        }
    }

    @Override
    public void onConnectSetName(Device device) {
        if (activity != null) {
            activity.onSetName(device);
        }
    }

    @Override
    public void onConnectNotSetName(Device device) {
        if (activity != null) {
            activity.onNotSetName(device);
        }
    }


    @Override
    public void onConnectReadSchedulers(Device device, byte[] bytes) {

        // Gives the same outcomes as onBluetoothReadSchedulers, but the payload is passed to
        // parseSchedulers without a null check first.
        List<Scheduler> schedulers = null;
        try {
            schedulers = device.parseSchedulers(bytes);
        }
        catch (Scheduler.InvalidSchedulersException e) {
            if (activity != null) {
                activity.onInvalidReadSchedulers(device);
            }
            return;
        }

        if (schedulers == null) {
            if (activity != null) {
                activity.onNotReadSchedulers(device);
            }
            return;
        }

        device.scheduler1_name = schedulers.get(0).getName();
        device.scheduler2_name = schedulers.get(1).getName();
        device.scheduler3_name = schedulers.get(2).getName();
        device.scheduler4_name = schedulers.get(3).getName();
        device.lastGetSchedulersTimestamp = System.currentTimeMillis();
        new DeviceTable(getApplicationContext()).updateById(device);

        if (activity != null) {
            activity.onReadSchedulers(device, schedulers);
        }

    }

    @Override
    public void onConnectNotReadSchedulers(Device device) {
        if (activity != null) {
            activity.onNotReadSchedulers(device);
        }
    }

    @Override
    public void onConnectSavedSchedulers(Device device) {
        if (activity != null) {
            activity.onSavedSchedulers(device);
        }
    }

    @Override
    public void onConnectNotSavedSchedulers(Device device) {
        if (activity != null) {
            activity.onNotSavedSchedulers(device);
        }
    }


    @Override
    public void onConnectGetSettings(Device device, String fwVer, String hwVer, String model) {
        // Connect devices deliver settings already decoded; the version is saved and the server
        // service told in the same way as for Bluetooth.
        if (activity != null) {
            activity.onGetSettings(device, fwVer, hwVer, model);
        }

        device.fwVersion = fwVer;
        device.getLastFwVersionTimestamp = System.currentTimeMillis();
        new DeviceTable(getApplicationContext()).updateById(device);

        if (serverService != null) {
            serverService.onConnectAvailable(device);
        }
    }

    @Override
    public void onConnectNotGetSettings(Device device) {
        if (activity != null) {
            activity.onNotGetSettings(device);
        }
    }

    @Override
    public void onConnectSetSettings(Device device, int season, int language) {
        if (activity != null) {
            activity.onSettingsSet(device, season, language);
        }
    }

    @Override
    public void onConnectNotSetSettings(Device device, int season, int language) {
        if (activity != null) {
            activity.onSettingsNotSet(device, season, language);
        }
    }

    @Override
    public void onConnectGetLogs(Device device, List<DeviceLog> logs) {
        // Merges logs like onBluetoothGetLogs, but writes no portal logs and does not ask the
        // server service to send.
        if (logs == null) {
            if (activity != null) {
                activity.onNotGetLogs(device);
            }
        }
        else {
            DeviceLogTable deviceLogTable = new DeviceLogTable(getApplicationContext());
            long lastLogTimestamp = deviceLogTable.getLastTimestamp(device.id);
            List<DeviceLog> deviceLogsAll = deviceLogTable.get(device.id);
            for (DeviceLog deviceLog : logs) {
                if (lastLogTimestamp < deviceLog.timestamp) {
                    deviceLogsAll.add(deviceLog);
                }
            }

            new DeviceTable(getApplicationContext());
            device.lastGetLogTimestamp = System.currentTimeMillis() / 1000;

            if (activity != null) {
                activity.onGetLogs(device, deviceLogsAll);
            }

            deviceLogTable.insert(device.id, logs);
            deviceLogTable.cleaner(device);
        }
    }

    @Override
    public void onConnectNotGetLogs(Device device) {
        if (activity != null) {
            activity.onNotGetLogs(device);
        }
    }

    @Override
    public void onConnectPartialPacketReceived(Device device, int partial, int total) {
        if (activity != null) {
            activity.onPartialPacketReceived(device, partial, total);
        }
    }

    @Override
    public void onConnectNotStartOTAwifi(Device device) {
        if (activity != null) {
            activity.onNotStartOTAwifi(device);
        }
    }

    @Override
    public void onConnectStartOTAwifi(Device device) {
        if (activity != null) {
            activity.onStartOTAwifi(device);
        }
    }

    @Override
    public void onConnectDeviceConnect(Device device) {
        if (activity != null) {
            activity.onDeviceConnect(device);
        }
    }


    ///////////////////////////////////////////////////////// API

    public Device getDeviceById(int id) {
        // Bluetooth devices are looked up first, and a hit of type 0 or 2 also asks the Bluetooth
        // service to prompt for Bluetooth to be turned on. Otherwise the connect service is tried;
        // null comes back when neither knows the id or neither is bound.
        Device found = null;
        if (bluetoothService != null) {
            found = bluetoothService.getDeviceById(id);
            if (found != null) {
                if (found.type == 0 || found.type == 2) {
                    bluetoothService.askToTurnOnBluetooth();
                }
                return found;
            }
        }

        if (connectService != null) {
            found = connectService.getDeviceById(id);
        }

        return found;
    }

    public List<Device> getAllDevices() {
        // Merges both services' devices and orders them by listPosition, then by name where
        // positions tie, so tied devices need non-null names. A service not yet bound contributes
        // nothing.
        List<Device> devices = new ArrayList<>();

        if (bluetoothService != null) {
            devices.addAll(bluetoothService.getAllDevices());
        }

        if (connectService != null) {
            devices.addAll(connectService.getAllDevices());
        }

        Collections.sort(devices, new Comparator<Device>() {
            @Override
            public int compare(Device o1, Device o2) {
                if (o1.listPosition > o2.listPosition) {
                    return 1;
                }
                else if (o1.listPosition < o2.listPosition) {
                    return -1;
                }
                else {
                    return o1.name.compareTo(o2.name);
                }
            }
        });
        return devices;
    }

    public void reloadDevices() {
        // Both services reload before the merged list is built, so the widget receives the fresh
        // devices.
        if (bluetoothService != null) {
            bluetoothService.loadDevices();
        }

        if (connectService != null) {
            connectService.loadDevices();
        }

        if (widgetService != null) {
            List<Device> allDevices = getAllDevices();
            widgetService.loadDevice(allDevices);
        }
    }


    public void findBleDeviceStart() {
        // These pass-throughs call the services without a null check, so they must only be used
        // after onServiceManagerReady.
        bluetoothService.findDeviceStart();
    }

    public void findBleDeviceStop() {
        bluetoothService.findDeviceStop();
    }

    public void findConnectDeviceStart() {
        // Passing false here and true in findConnectPairingDeviceStart is the only difference
        // between the two searches.
        connectService.startSearchDevicesOnNetwork(false);
    }

    public void findConnectPairingDeviceStart() {
        connectService.startSearchDevicesOnNetwork(true);
    }

    public void findConnectDeviceStop() {
        connectService.stopSearchDevicesOnNetwork();
    }

    public String getCurrentSSID() {
        return connectService.getCurrentSSID();
    }

    public void pairing(Device device, int pin) {
        // The PIN is split low byte first for Bluetooth: 1234 = 0x04D2 becomes [0xD2, 0x04].
        // Connect devices get the int unchanged, and other types get nothing.
        byte[] pinBytes = new byte[2];
        pinBytes[0] = (byte)pin;
        pinBytes[1] = (byte)(pin >> 8);

        switch (device.type) {
            case 0:
            case 2:
                bluetoothService.pairing(device, pinBytes);
                break;

            case 1:
                connectService.pairing(device, pin);
                break;
        }
    }

    public void setPin(Device device, int pin) {
        byte[] pinBytes = new byte[2];
        pinBytes[0] = (byte)pin;
        pinBytes[1] = (byte)(pin >> 8);

        // Only types 0 and 2 handle PINs here; calls for other types do nothing.
        switch (device.type) {
            case 0:
            case 2:
                bluetoothService.setPin(device, pinBytes);
                break;
        }
    }

    public void getPin(Device device) {
        switch (device.type) {
            case 0:
            case 2:
                bluetoothService.getPin(device);
                break;
        }
    }

    public void setTemperature(Device device, float t_set) {
        // Demo handling needs a registered activity; a demo device with no activity falls through
        // to the real send path.
        if (device.demo && activity != null) {
            device.t_set = t_set;
            device.output = 0;
            // The demo output is 1 only when the new set point is above the ambient reading.
            if (device.t_set > device.t_ambient) {
                device.output = 1;
            }
            activity.onTemperatureSet(device, t_set);
        }
        else {
            byte[] t = new byte[1];
            // Encoded in half degrees: 21.5 becomes 43, and because the cast truncates, 21.7 gives
            // 43.4 and also becomes 43.
            int half_temp = (int)(t_set * 2);
            t[0] = (byte)((half_temp) & 0xFF);
            switch (device.type) {
                case 0:
                case 2:
                    bluetoothService.setSetPoint(device, t);
                    break;

                case 1:
                    connectService.setSetPoint(device, t_set);
                    break;
            }
        }
    }

    public void setName(Device device, String name) {
        if (device.demo && activity != null) {
            device.name = name;
            activity.onSetName(device);
        }
        else {
            // Bluetooth gets the name's bytes in the platform default charset, while connect
            // devices get the String itself.
            byte[] data = name.getBytes();
            switch (device.type) {
                case 0:
                case 2:
                    bluetoothService.setName(device, data);
                    break;

                case 1:
                    connectService.setName(device, name);
                    break;
            }
        }
    }

    public void setSettings(Device device, int season, int language, int eco) {
        // Defaults: mode 0, brightness 5, lock 0, hysteresis 0, offset 0, delay 0 and color
        // 0xFFFFFF.
        setSettings(device, season, language, eco, 0, 5, 0, 0, 0,  0, 0xFFFFFF);
    }

    public void setSettings(Device device, int season, int language, int eco, int mode, int brightness, int lock, int hysteresis, int offset_temp, int delay, int temp_color) {
        if (device.demo && activity != null) {
            // The demo path only stores season and language.
            device.season = season;
            device.language = language;
            activity.onSettingsSet(device, season, language);
        }
        else {
            byte[] bytesSeason = new byte[2];
            // Flag byte layout: season bit 0, eco bit 1, lock bit 2, mode bits 3-4, scheduler bits
            // 5-6. Eco and mode come from the device fields, not the arguments. Example: season 1,
            // eco 1, lock 0, mode 2, scheduler 1 gives 1 + 2 + 0 + 16 + 32 = 0x33.
            bytesSeason[0] = (byte) ((season | (device.eco << 1) | (lock << 2) | (device.mode << 3) | (device.scheduler << 5)) & 0xFF);
            bytesSeason[1] = 0;

            byte[] bytesLanguage = new byte[2];
            bytesLanguage[0] = (byte) (language & 0xFF);
            // Each setting goes out as a two-byte array: the value, then a fixed second byte that
            // differs per setting.
            bytesLanguage[1] = (byte) 0xF5;

            byte[] bytesOffsetTemp = new byte[2];
            Log.d(TAG, "offsetTemp: " + offset_temp);
            int offset_temp_converted = offset_temp;
            // Negative offsets are shifted by 255 into one byte: -1 becomes 254 and -3 becomes
            // 252, which onBluetoothGetSettings turns back into -1 and -3.
            if (offset_temp_converted < 0) {
                offset_temp_converted += 255;
            }
            Log.d(TAG, "offsetTemp: " + offset_temp_converted);
            bytesOffsetTemp[0] = (byte) (offset_temp_converted & 0xFF);
            bytesOffsetTemp[1] = (byte) 0xF0;

            byte[] bytesHystersis = new byte[2];
            bytesHystersis[0] = (byte) (hysteresis & 0xFF);
            bytesHystersis[1] = (byte) 0xF1;

            byte[] bytesDelay = new byte[2];
            bytesDelay[0] = (byte) (delay & 0xFF);
            bytesDelay[1] = (byte) 0xF2;

            byte[] bytesBrightness = new byte[2];
            bytesBrightness[0] = (byte) (brightness & 0xFF);
            bytesBrightness[1] = (byte) 0xF3;

            int temp_color_converted = temp_color;
            // Only the low 24 bits are kept: 0xFF8000 splits into red 0xFF, green 0x80 and blue
            // 0x00.
            temp_color_converted &= 0xFFFFFF;
            byte[] bytesRed = new byte[2];
            bytesRed[0] = (byte)((temp_color_converted >> 16) & 0xFF);
            bytesRed[1] = (byte)0xFA;

            byte[] bytesGreen = new byte[2];
            bytesGreen[0] = (byte)((temp_color_converted >> 8) & 0xFF);
            bytesGreen[1] = (byte)0xFB;

            byte[] bytesBlue = new byte[2];
            bytesBlue[0] = (byte)((temp_color_converted) & 0xFF);
            bytesBlue[1] = (byte)0xFC;

            String color = "";
            color += String.format("%02x", bytesRed[0] & 0xFF);
            color += String.format("%02x", bytesGreen[0] & 0xFF);
            color += String.format("%02x", bytesBlue[0] & 0xFF);
            Log.d(TAG, "color ble: " + color);

            switch (device.type) {
                case 0:
                case 2:
                    bluetoothService.setSettings(device, bytesSeason, bytesLanguage, bytesOffsetTemp, bytesHystersis, bytesDelay, bytesBrightness, bytesRed, bytesGreen, bytesBlue);
                    break;

                case 1:
                    // Connect devices get the raw int arguments, including the eco and mode passed
                    // in.
                    connectService.setSettings(device, season, language, eco, mode, brightness, lock, hysteresis, offset_temp, delay, temp_color);
                    break;
            }
        }
    }

    public void setGsmSettings(Device device, List<DevicePhoneNumber> devicePhoneNumbers) {
        // Builds the 190-byte block read back in onBluetoothGetGsmSettings: each number takes a
        // 19-byte slot of prefix and number in ASCII, zero padding up to 18 bytes, then a zero
        // terminator. The list must hold at most ten numbers of at most 18 ASCII bytes each to
        // stay inside its slot and the array.
        byte[] bytes = new byte[190];
        int offset = 0;
        for (DevicePhoneNumber devicePhoneNumber : devicePhoneNumbers) {
            String prefix = devicePhoneNumber.prefix;
            String number = devicePhoneNumber.number;

            System.arraycopy(prefix.getBytes(StandardCharsets.US_ASCII), 0, bytes, offset, prefix.getBytes(StandardCharsets.US_ASCII).length);
            offset += prefix.getBytes(StandardCharsets.US_ASCII).length;
            System.arraycopy(number.getBytes(StandardCharsets.US_ASCII), 0, bytes, offset, number.getBytes(StandardCharsets.US_ASCII).length);
            offset += number.getBytes(StandardCharsets.US_ASCII).length;

            // Example: "+39" and "3331234567" take 13 bytes, leaving 5 pad bytes plus the
            // terminator, 19 in all.
            int freeSpace = 18 - (prefix.getBytes(StandardCharsets.US_ASCII).length + number.getBytes(StandardCharsets.US_ASCII).length);

            for (int i = 0; i < freeSpace; i++) {
                bytes[offset] = 0;
                offset++;
            }

            // Add terminator byte
            bytes[offset] = 0;
            offset++;
        }

        // Only type 2 sends GSM settings, the same split that getGsmSettings uses.
        switch (device.type) {
            case 0:
                break;

            case 2:
                bluetoothService.setGsmSettings(device, bytes);
                break;

            case 1:
                break;
        }
    }

    public void setEco(Device device, int eco) {
        if (device.demo && activity != null) {
            device.eco = eco;
            activity.onEcoSet(device, eco);
        }
        else {
            byte[] bytes = new byte[2];
            // The eco argument replaces bit 1 while every other bit is taken from the device, so
            // the device's flag fields must be current.
            bytes[0] = (byte) ((device.season | (eco << 1) | (device.lock << 2) | (device.mode << 3) | (device.scheduler << 5)) & 0xFF);
            bytes[1] = 0;
            switch (device.type) {
                case 0:
                case 2:
                    bluetoothService.setEco(device, bytes);
                    break;

                case 1:
                    connectService.setEco(device, eco);
                    break;
            }
        }
    }

    public void factoryReset(Device device) {
        if (device.demo && activity != null) {
            activity.onFactoryResetSuccess(device);
        }
        else {
            // The reset command is a zero value with a fixed second byte; type 1 devices get
            // nothing sent and no callback.
            byte[] bytes = new byte[2];
            bytes[0] = 0;
            bytes[1] = (byte) 0xEF;
            switch (device.type) {
                case 0:
                case 2:
                    bluetoothService.factoryReset(device, bytes);
                    break;

                case 1:
                    break;
            }
        }
    }

    public void setMode(Device device, int mode) {
        if (device.demo && activity != null) {
            device.mode = mode;
            activity.onModeSet(device, mode);
        }
        else {

        byte[] bytes = new byte[2];
        // The new mode fills bits 3-4, so it must be 0 to 3 to stay clear of the scheduler bits.
        bytes[0] = (byte)((device.season | (device.eco << 1) | (device.lock << 2) | (mode << 3) | (device.scheduler << 5)) & 0xFF);
        bytes[1] = 0;
            switch (device.type) {
                case 0:
                case 2:
                    bluetoothService.setMode(device, bytes);
                    break;

                case 1:
                    connectService.setMode(device, mode);
                    break;
            }
        }
    }

    public void setScheduler(Device device, int scheduler) {
        if (device.demo && activity != null) {
            device.scheduler = scheduler;
            activity.onSchedulerSet(device, scheduler);
        }
        else {
            byte[] bytes = new byte[2];
            // Scheduler must be 0 to 3 to fit bits 5-6; a value of 2 sets 0x40.
            bytes[0] = (byte) ((device.season | (device.eco << 1) | (device.lock << 2) | (device.mode << 3) | (scheduler << 5)) & 0xFF);
            bytes[1] = 0;
            switch (device.type) {
                case 0:
                case 2:
                    bluetoothService.setScheduler(device, bytes);
                    break;

                case 1:
                    connectService.setScheduler(device, scheduler);
                    break;
            }
        }
    }

    public void startDfu(Device device) {
        switch (device.type) {
            case 0:
            case 2:
                bluetoothService.startDfu(device);
                break;

            case 1:
                break;
        }
    }

    public void getSchedulers(Device device) {
        if (device.demo && activity != null) {
            // Demo devices get four schedulers numbered 1 to 4, named from the device, with days 0
            // to 6 each holding the same four events: 07:00 at 21.5, 09:15 at 18.0, 17:45 at 21.5
            // and 23:30 at 18.0.
            List<Scheduler> schedulers = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                String name;
                if (i == 0) {
                    name = device.scheduler1_name;
                }
                else if (i == 1) {
                    name = device.scheduler2_name;
                }
                else if (i == 2) {
                    name = device.scheduler3_name;
                }
                else {
                    name = device.scheduler4_name;
                }
                Scheduler scheduler = new Scheduler(i + 1, device.id, name);
                for (int j = 0; j < 7; j++) {
                    SchedulerDay schedulerDay = scheduler.getDay(j);
                    SchedulerEvent schedulerEvent = new SchedulerEvent();
                    schedulerEvent.temperature = 21.5f;
                    schedulerEvent.hour = 7;
                    schedulerEvent.minute = 0;
                    schedulerDay.addEvent(schedulerEvent);
                    schedulerEvent = new SchedulerEvent();
                    schedulerEvent.temperature = 18.0f;
                    schedulerEvent.hour = 9;
                    schedulerEvent.minute = 15;
                    schedulerDay.addEvent(schedulerEvent);
                    schedulerEvent = new SchedulerEvent();
                    schedulerEvent.temperature = 21.5f;
                    schedulerEvent.hour = 17;
                    schedulerEvent.minute = 45;
                    schedulerDay.addEvent(schedulerEvent);
                    schedulerEvent = new SchedulerEvent();
                    schedulerEvent.temperature = 18.0f;
                    schedulerEvent.hour = 23;
                    schedulerEvent.minute = 30;
                    schedulerDay.addEvent(schedulerEvent);
                }
                schedulers.add(scheduler);
            }
            activity.onReadSchedulers(device, schedulers);
        }
        else {
            switch (device.type) {
                case 0:
                case 2:
                    bluetoothService.getSchedulers(device);
                    break;

                case 1:
                    connectService.getSchedulers(device);
                    break;
            }
        }
    }

    public void saveSchedulers(Device device, List<Scheduler> schedulers) {
        if (device.demo && activity != null) {
            // The list must hold at least four schedulers, whose names are read from the first
            // four. Bluetooth receives packed bytes, connect devices the list itself.
            device.scheduler1_name = schedulers.get(0).getName();
            device.scheduler2_name = schedulers.get(1).getName();
            device.scheduler3_name = schedulers.get(2).getName();
            device.scheduler4_name = schedulers.get(3).getName();
            activity.onSavedSchedulers(device);
        }
        else {

            byte[] bytes = device.packSchedulers(schedulers);
            switch (device.type) {
                case 0:
                case 2:
                    bluetoothService.setSchedulers(device, bytes);
                    break;

                case 1:
                    connectService.setSchedulers(device, schedulers);
                    break;
            }
        }
    }

    public void getName(Device device) {
        if (device.demo && activity != null) {
            activity.onGetName(device, device.name);
        }
        else {
            switch (device.type) {
                case 0:
                case 2:
                    bluetoothService.getName(device);
                    break;

                case 1:
            }
        }
    }

    public void getSerialNumber(Device device) {
        // Serial number, firmware, hardware and model reads go out only for types 0 and 2; other
        // types send nothing and get no callback.
        switch (device.type) {
            case 0:
            case 2:
                bluetoothService.getSerialNumber(device);
                break;

            case 1:
                break;
        }
    }

    public void getFwVersion(Device device) {
        switch (device.type) {
            case 0:
            case 2:
                bluetoothService.getFwVersion(device);
                break;

            case 1:
                break;
        }
    }

    public void getHwVersion(Device device) {
        switch (device.type) {
            case 0:
            case 2:
                bluetoothService.getHwVersion(device);
                break;

            case 1:
                break;
        }
    }

    public void getModel(Device device) {
        switch (device.type) {
            case 0:
            case 2:
                bluetoothService.getModel(device);
                break;

            case 1:
                break;
        }
    }

    public void getSettings(Device device) {
        if (device.demo && activity != null) {
            // Demo devices answer with fixed firmware, hardware and model strings.
            activity.onGetSettings(device, "1.0.0", "2", "XILON-T100");
        }
        else {
            switch (device.type) {
                case 0:
                case 2:
                    bluetoothService.getSettings(device);
                    break;

                case 1:
                    connectService.getSettings(device);
                    break;
            }
        }
    }

    public void getGsmSettings(Device device) {
        switch (device.type) {
            case 0:
                break;

            case 2:
                bluetoothService.getGsmSettings(device);
                break;

            case 1:
                break;
        }
    }

    public void getLogs(Device device) {
        switch (device.type) {
            case 0:
            case 2:
                bluetoothService.getLogs(device);
                break;

            case 1:
                connectService.getLogs(device);
                break;
        }
    }

    public void getLastFirmwareVersion(Device device) {
        if (device.demo && activity != null) {
            // Demo devices receive a fixed version with empty version and release lists, followed
            // by a demo settings reply; other devices query the server service, which must be
            // bound.
            List<String> versions = new ArrayList<>();
            JSONArray body = new JSONArray();
            activity.onGetLastFirmwareVersion(device, "1.0", versions, 3065, body);
            activity.onGetSettings(device, "1.0", "2", "XILON-T100");
        }
        else {
            serverService.getLastFirmwareVersion(device);
        }
    }

    public void getApiKey(Device device, boolean b) {
        serverService.getApiKey(device, b);
    }

    public void downloadFirmware(Device device, String firmwareUrl) {
        serverService.downloadFirmware(device, firmwareUrl);
    }

    public void startOTAwifi(Device device, String fileName, JSONArray body) {
        // Wi-Fi OTA goes out only for type 1, and only the device and body are passed on.
        switch (device.type) {
            case 0:
            case 2:
                break;

            case 1:
                connectService.startOTAwifi(device, body);
                break;
        }
    }


    /**
     * Contract the registered activity implements. Each event reaches it only while it is
     * registered, and most operations report back as a success and failure pair.
     */
    public interface ServicesManagerCallbacks {
        void onServiceManagerReady();
        void onGetLastFirmwareVersion(Device device, String version, List<String> versions, long timestampLastGetVersion, JSONArray releaseInfo);
        void onNotGetLastFirmwareVersion(Device device);
        void onGetWeather();
        void onGetApiKey(Device device, String api);
        void onNotGetApiKey(Device device);
        void onDeviceAvailable(Device device);
        void onDeviceNotAvailable(Device device);
        void onMeasuresUpdated(Device device);

        void onLowBattery(Device device);
        void onNotLowBattery(Device device);

        void onFirmwareDownloaded(Device device, String fileName, byte[] bytes);
        void onFirmwareNotDownloaded(Device device);

        void onDeviceFound(Device device);
        void onOldDeviceFound(Device device);

        void onNetworkConnectionChanged(boolean notConnected, String ssid);

        void onPairing(Device device, boolean isDefaultPin, String key, String name, String sn, String model);
        void onPairing(Device device);
        void onNotPairing(Device device);

        void onTemperatureSet(Device device, float t_set);
        void onTemperatureNotSet(Device device, float t_set);

        void onGetPin(Device device, boolean isDefaultPin);
        void onNotGetPin(Device device);
        void onSetPin(Device device, boolean isDefaultPin);
        void onNotSetPin(Device device);

        void onGetName(Device device, String name);
        void onNotGetName(Device device);
        void onSetName(Device device);
        void onNotSetName(Device device);

        void onGetSerialNumber(Device device, String sn);
        void onNotGetSerialNumber(Device device);

        void onGetFwVersion(Device device, String ver);
        void onNotGetFwVersion(Device device);
        void onGetHwVersion(Device device, String ver);
        void onNotGetHwVersion(Device device);
        void onGetModelVersion(Device device, String ver);
        void onNotGetModelVersion(Device device);

        void onCharacteristicNotification(Device device);

        void onSettingsSet(Device device, int season, int language);
        void onSettingsNotSet(Device device, int season, int language);

        void onGsmSettingsSet(Device device);
        void onGsmSettingsNotSet(Device device);

        void onGetSettings(Device device, String fwVersion, String hwVersion, String model);
        void onNotGetSettings(Device device);

        void onGetGsmSettings(Device device, List<DevicePhoneNumber> devicePhoneNumbers);
        void onNotGetGsmSettings(Device device);

        void onEcoSet(Device device, int eco);
        void onEcoNotSet(Device device, int eco);

        void onModeSet(Device device, int mode);
        void onModeNotSet(Device device, int mode);

        void onSchedulerSet(Device device, int scheduler);
        void onSchedulerNotSet(Device device, int scheduler);

        void onDfuStart(Device device);
        void onDfuStartFail(Device device);

        void onReadSchedulers(Device device, List<Scheduler> schedulers);
        void onInvalidReadSchedulers(Device device);
        void onNotReadSchedulers(Device device);

        void onSavedSchedulers(Device device);
        void onNotSavedSchedulers(Device device);

        void onGetLogs(Device device, List<DeviceLog> deviceLogs);
        void onNotGetLogs(Device device);

        void onFactoryResetSuccess(Device device);
        void onFactoryResetFailed(Device device);

        void onPartialPacketReceived(Device device, int partial, int total);
        void onNotStartOTAwifi(Device device);
        void onStartOTAwifi(Device device);

        void onDeviceConnect(Device device);
    }
}
