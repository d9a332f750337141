/*
 * Runs as a sticky Android service that holds the settings of the light and big widgets next to a
 * device list, and turns widget events into widget updates and temperature requests. Widget
 * actions arrive as broadcasts on a receiver registered in onCreate. Add, remove and resize
 * messages edit the two settings lists, while increase, decrease and open messages drive a
 * per-widget status (0 ambient shown, 1 Tset shown, 2 setting temperature, 3 not available, 4
 * temporary Tset being edited). A bound client gets the service through MyBinder, registers its
 * callbacks, supplies devices with loadDevice and reports device changes, set results and
 * unavailability through the public on... methods. Each path finds the matching widgets by device
 * and status, sends them a WidgetMessage and moves their status on, while the two
 * WidgetLightSettings timeouts call back here to close the loop.
 */
package com.selvitra.thermostat.services.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.selvitra.thermostat.Activities.DashboardActivity;
import com.selvitra.thermostat.database.tables.WidgetBigSettingsTable;
import com.selvitra.thermostat.database.tables.WidgetLightSettingsTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.widget.WidgetMessage;
import com.selvitra.thermostat.widget.big.WidgetBigSettings;
import com.selvitra.thermostat.widget.light.WidgetLightSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements WidgetLightListener so each light widget's Tset and temporary-Tset timeouts report
 * back to this service, which sets itself as listener on every light widget it holds.
 */
public class WidgetService extends Service implements WidgetLightSettings.WidgetLightListener {

    public final String TAG = "WidgetService";
    /**
     * Set to the service itself in onCreate; every WidgetMessage is built with it, so the public
     * update methods and loadDevice rely on onCreate having run first.
     */
    private Context mContext;
    // Binder given to clients
    private final IBinder mBinder = new MyBinder();

    // Allow different components (Fragments, for example) to "register" themselves as a client so they can access the service's public methods through a reference to the service's MyBinder instance;
    // So, in this case, the activity will get a reference to the service itself and can then call public methods of the service;
    private WidgetServicesManagerCallbacks servicesManager = null;

    /**
     * Light widget settings loaded from WidgetLightSettingsTable in onCreate and then changed in
     * place by broadcasts and callbacks; each entry's status field is what the temperature
     * controls switch on.
     */
    private List<WidgetLightSettings> widgetsLightSettings;
    /**
     * Big widget settings loaded in onCreate; in this class their status only moves between 0 and
     * 3, and their size bounds are written back to the table on resize.
     */
    private List<WidgetBigSettings> widgetsBigSettings;
    /**
     * Device list supplied by loadDevice; every widget-to-device lookup scans it by id, so light
     * widget presses do nothing until it holds the widget's device.
     */
    private List<Device> devices;

    /**
     * Callbacks to the single registered client: it is told when a widget of either kind is added,
     * and asked to apply a temperature when a light widget's temporary Tset timeout fires.
     */
    public interface WidgetServicesManagerCallbacks {
        void widgetServiceAddedWidget();
        void widgetServiceSetTemperature(Device device, float tset);
    }

    /**
     * The lists start empty; onCreate loads the placed widgets' settings, while the devices stay
     * empty until loadDevice, so device lookups made before it find nothing and return null.
     */
    public WidgetService() {
        this.widgetsLightSettings = new ArrayList<>();
        this.widgetsBigSettings = new ArrayList<>();
        this.devices = new ArrayList<>();
    }

    /**
     * Loads both settings lists, attaches this service as listener to every light widget so their
     * timeouts reach it, and only then registers the broadcast receiver, so no widget event is
     * handled before the stored widgets are in place.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate() - Create Widget Service");
        this.mContext = this;
        widgetsLightSettings = new WidgetLightSettingsTable(this).get();
        for (WidgetLightSettings widgetLightSettings : widgetsLightSettings) {
            widgetLightSettings.setWidgetLightListener(this);
        }
        widgetsBigSettings = new WidgetBigSettingsTable(this).get();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, mReceiver, new IntentFilter(WidgetMessage.RECEIVER_WIDGET_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Unregisters the receiver that onCreate registered.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }

    /**
     * Neither the intent nor the flags are read, so a restart with a null intent takes the same
     * path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand() - Start Widget Service as STICKY");

        return START_STICKY; // FORCES Service to RESTART If WAS KILLED WHEN DEVICE RUNS OUT OF MEMORY;
    }

    /**
     * Every bind returns the same MyBinder, through which a client reaches this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Local binder that hands bound clients the enclosing service, so they can call registerClient
     * and the public update methods directly.
     */
    public class MyBinder extends Binder {
        public WidgetService getService() {
            return WidgetService.this;
        }
    }

    /**
     * Holds one client only: a later call replaces the earlier one, and passing null silences both
     * callbacks because every use checks servicesManager for null first.
     */
    public void registerClient(WidgetServicesManagerCallbacks servicesManager) {
        this.servicesManager = servicesManager;
    }

    // status -1 matches every status
    private ArrayList<WidgetLightSettings> getWidgetsLightByDeviceID(int deviceID, int status) {
        // Builds a new list in stored order, so callers can change the returned widgets' status
        // without touching widgetsLightSettings itself; an unknown device id yields an empty list,
        // which callers pass on to the senders as is.
        ArrayList<WidgetLightSettings> response = new ArrayList<>();

        for(WidgetLightSettings widgetLightSettings : widgetsLightSettings) {
            if (widgetLightSettings.deviceID != deviceID)
                continue;
            if (status != -1 && widgetLightSettings.status != status)
                continue;
            response.add(widgetLightSettings);
        }

        return response;
    }

    // status -1 matches every status
    private ArrayList<WidgetBigSettings> getWidgetsBigByDeviceID(int deviceID, int status) {
        // Same filter for big widgets; for example deviceID 7 with status 3 keeps only the big
        // widgets of device 7 currently marked not available.
        ArrayList<WidgetBigSettings> response = new ArrayList<>();

        for(WidgetBigSettings widgetBigSettings : widgetsBigSettings) {
            if (widgetBigSettings.deviceID != deviceID)
                continue;
            if (status != -1 && widgetBigSettings.status != status)
                continue;
            response.add(widgetBigSettings);
        }

        return response;
    }

    /**
     * Returns the first light widget with this id, or null, which every caller treats as a signal
     * to drop the event.
     */
    private WidgetLightSettings getWidgetLightByWidgetID(int widgetID) {
        for(WidgetLightSettings widgetLightSettings : widgetsLightSettings) {
            if (widgetLightSettings.widgetID == widgetID)
                return widgetLightSettings;
        }

        return null;
    }

    /**
     * Returns the first big widget with this id, or null; only openDevice uses it.
     */
    private WidgetBigSettings getWidgetBigByWidgetID(int widgetID) {
        for(WidgetBigSettings widgetBigSettings : widgetsBigSettings) {
            if (widgetBigSettings.widgetID == widgetID)
                return widgetBigSettings;
        }

        return null;
    }

    /**
     * Returns the first device with this id, or null while loadDevice has not supplied it, in
     * which case callers send nothing for that widget.
     */
    private Device getDeviceByDeviceID(int deviceID) {
        for(Device device : devices) {
            if (device.id == deviceID)
                return device;
        }

        return null;
    }

    // widgetType: 0 = light widget, 1 = big widget
    private void increaseTemperature(int widgetType, int widgetID) {
        // A press never changes the setpoint at once: the first press from status 0 only reveals
        // the device's current Tset, and only presses while the Tset is shown (1) or being edited
        // (4) step the temporary value; in statuses 2 and 3 the press is ignored.
        WidgetLightSettings  widgetLightSettings;
        switch (widgetType) {
            case 0:
                widgetLightSettings = getWidgetLightByWidgetID(widgetID);
                if (widgetLightSettings == null)
                    return;

                Device device = getDeviceByDeviceID(widgetLightSettings.deviceID);
                if (device == null)
                    return;

                // First press shows Tset and starts the Tset timeout, copying device.t_set into
                // t_set_temporary so later steps start from the real setpoint; for example t_set
                // 21.0 gives temporary 21.0 with no step yet.
                if (widgetLightSettings.status == 0) { //Nothing has been set/pressed...
                    widgetLightSettings.status = 1;
                    widgetLightSettings.startTsetTimeout();
                    widgetLightSettings.t_set_temporary = device.t_set;

                    WidgetMessage widgetMessage = new WidgetMessage(mContext);
                    ArrayList<WidgetLightSettings> list = new ArrayList<>();
                    list.add(widgetLightSettings);
                    widgetMessage.sendLightDeviceUpdateTset(device, list);
                } else if (widgetLightSettings.status == 1 || widgetLightSettings.status == 4) { //Tset received and clicked (setting temporary Tset)
                    // Each further press adds 0.5: from 21.0 the second press gives 21.5 and a
                    // third 22.0. The Tset timeout is stopped so the widget does not fall back to
                    // ambient mid-edit, and the temporary timeout is restarted so the temperature
                    // is requested only once no press restarts it before it fires.
                    widgetLightSettings.t_set_temporary += 0.5F;
                    widgetLightSettings.status = 4; //clicked;
                    widgetLightSettings.stopTsetTimeout();
                    widgetLightSettings.stopTsetTemporaryTimeout();
                    widgetLightSettings.startTsetTemporaryTimeout();

                    WidgetMessage widgetMessage = new WidgetMessage(mContext);
                    ArrayList<WidgetLightSettings> list = new ArrayList<>();
                    list.add(widgetLightSettings);
                    // Only this widget is sent the edited value; the device's own t_set stays as
                    // it was until the client applies the request.
                    widgetMessage.sendLightUpdateToTsetTemporary(device, widgetLightSettings.t_set_temporary, list);
                }

                break;
            // Big widget presses are dropped here, and any other widgetType, such as the -1
            // default from the receiver, matches no case and does nothing.
            case 1:
                /* NO ACTION TO BE PERFORMED */
                break;
        }
    }

    // widgetType: 0 = light widget, 1 = big widget
    private void decreaseTemperature(int widgetType, int widgetID) {
        WidgetLightSettings  widgetLightSettings;
        switch (widgetType) {
            case 0:
                widgetLightSettings = getWidgetLightByWidgetID(widgetID);
                if (widgetLightSettings == null)
                    return;

                Device device = getDeviceByDeviceID(widgetLightSettings.deviceID);
                if (device == null)
                    return;

                if (widgetLightSettings.status == 0) { //Nothing has been set/pressed...
                    widgetLightSettings.status = 1;
                    widgetLightSettings.startTsetTimeout();
                    widgetLightSettings.t_set_temporary = device.t_set;

                    WidgetMessage widgetMessage = new WidgetMessage(mContext);
                    ArrayList<WidgetLightSettings> list = new ArrayList<>();
                    list.add(widgetLightSettings);
                    widgetMessage.sendLightDeviceUpdateTset(device, list);
                } else if (widgetLightSettings.status == 1 || widgetLightSettings.status == 4) { //Tset received and clicked (setting temporary Tset)
                    // Mirror of increaseTemperature stepping down: from a shown Tset of 21.0 the
                    // second press gives 20.5 and a third 20.0, with the same status and timeout
                    // handling.
                    widgetLightSettings.t_set_temporary -= 0.5F;
                    widgetLightSettings.status = 4; //clicked;
                    widgetLightSettings.stopTsetTimeout();
                    widgetLightSettings.stopTsetTemporaryTimeout();
                    widgetLightSettings.startTsetTemporaryTimeout();

                    WidgetMessage widgetMessage = new WidgetMessage(mContext);
                    ArrayList<WidgetLightSettings> list = new ArrayList<>();
                    list.add(widgetLightSettings);
                    widgetMessage.sendLightUpdateToTsetTemporary(device, widgetLightSettings.t_set_temporary, list);
                }

                break;
            // Same drop for big widgets and unknown types as in increaseTemperature.
            case 1:
                /* NO ACTION TO BE PERFORMED */
                break;
        }
    }

    // widgetType: 0 = light widget, 1 = big widget
    private void openDevice(int widgetType, int widgetID) {
        // A tap on a light widget follows the button status steps but never changes
        // t_set_temporary, while a tap on a big widget opens the dashboard for its device.
        WidgetLightSettings  widgetLightSettings;
        WidgetBigSettings widgetBigSettings;

        Device device;
        Intent intent;
        switch (widgetType) {
            case 0:
                widgetLightSettings = getWidgetLightByWidgetID(widgetID);
                if (widgetLightSettings == null)
                    return;

                device = getDeviceByDeviceID(widgetLightSettings.deviceID);
                if (device == null)
                    return;

                if (widgetLightSettings.status == 0) { //Nothing has been set/pressed...
                    widgetLightSettings.status = 1;
                    widgetLightSettings.startTsetTimeout();
                    widgetLightSettings.t_set_temporary = device.t_set;

                    WidgetMessage widgetMessage = new WidgetMessage(mContext);
                    ArrayList<WidgetLightSettings> list = new ArrayList<>();
                    list.add(widgetLightSettings);
                    widgetMessage.sendLightDeviceUpdateTset(device, list);
                } else if (widgetLightSettings.status == 1 || widgetLightSettings.status == 4) { //Tset received and clicked (setting temporary Tset)
                    // From 1 or 4 the tap switches to editing and restarts the temporary timeout,
                    // so the current temporary value, which equals device.t_set if no step was
                    // made, is requested again when it fires.
                    widgetLightSettings.status = 4; //clicked;
                    widgetLightSettings.stopTsetTimeout();
                    widgetLightSettings.stopTsetTemporaryTimeout();
                    widgetLightSettings.startTsetTemporaryTimeout();

                    WidgetMessage widgetMessage = new WidgetMessage(mContext);
                    ArrayList<WidgetLightSettings> list = new ArrayList<>();
                    list.add(widgetLightSettings);
                    widgetMessage.sendLightUpdateToTsetTemporary(device, widgetLightSettings.t_set_temporary, list);
                }

                break;
            case 1:
                // Big widgets need no device lookup, so this works even before loadDevice has run.
                widgetBigSettings = getWidgetBigByWidgetID(widgetID);
                if (widgetBigSettings == null)
                    return;

                intent = new Intent(this, DashboardActivity.class);
                // DashboardActivity receives the widget's device id in the "ID" extra.
                intent.putExtra("ID", widgetBigSettings.deviceID);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }
    }

    /**
     * Called by a light widget when its Tset timeout fires; the status is reset to 0 before the
     * device check, so the widget leaves the Tset state even if its device is unknown, and with a
     * known device it is sent the ambient temperature again.
     */
    @Override
    public void onWidgetLightTsetTimeout(WidgetLightSettings widgetLightSettings) {
        Log.d(TAG, "onWidgetLightTsetTimeout()");
        widgetLightSettings.status = 0;

        Device device = getDeviceByDeviceID(widgetLightSettings.deviceID);
        if (device == null)
            return;

        ArrayList<WidgetLightSettings> list = new ArrayList<>();
        list.add(widgetLightSettings);
        WidgetMessage widgetMessage = new WidgetMessage(mContext);
        widgetMessage.sendLightDeviceUpdateTambient(device, list);
    }

    /**
     * Called when the temporary timeout fires after the last press: the client is asked to apply
     * t_set_temporary, the widget moves to status 2 and is shown the setting state until
     * onTemperatureSet or onTemperatureNotSet resolves it. Without a device or a registered client
     * nothing happens and the status stays as it was.
     */
    @Override
    public void onWidgetLightTsetTemporaryTimeout(WidgetLightSettings widgetLightSettings) {
        Log.d(TAG, "onWidgetLightTsetTemporaryTimeout() - setting temperature...");
        Device device = getDeviceByDeviceID(widgetLightSettings.deviceID);
        if (device == null)
            return;

        if (servicesManager == null)
            return;

        servicesManager.widgetServiceSetTemperature(device, widgetLightSettings.t_set_temporary);
        widgetLightSettings.status = 2; //setting temperature

        WidgetMessage widgetMessage = new WidgetMessage(mContext);
        ArrayList<WidgetLightSettings> list = new ArrayList<>();
        list.add(widgetLightSettings);
        widgetMessage.sendLightUpdateToSettingTemperature(device, list);
    }

    /**
     * Handles every widget broadcast: the "action" extra names the operation, and an operation
     * matching no case falls through the switch and is ignored.
     */
    private final BroadcastReceiver mReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent action is compared with a fixed string here; a broadcast with any other
            // action, or without an "action" extra, is dropped.
            if (!intent.getAction().equals("com.selvitra.xilon.widget.message.receiver.widget.service"))
                return;

            if (!intent.hasExtra("action"))
                return;

            WidgetLightSettings widgetLightSettings;
            WidgetBigSettings widgetBigSettings;
            int widgetID;
            int widgetType;
            switch (intent.getStringExtra("action")) {
                case "com.selvitra.xilon.widget.message.extra.action.add.widget.light":
                    Log.d(TAG, "onReceive() - add light widget");
                    if (!intent.hasExtra("widget_settings"))
                        return;

                    // Adding a widget id already in the list leaves two entries, and lookups by
                    // widget id then return only the first.
                    widgetLightSettings = intent.getParcelableExtra("widget_settings");
                    widgetsLightSettings.add(widgetLightSettings);
                    // The listener must be attached here as in onCreate, or this widget's timeouts
                    // would not reach the service.
                    widgetLightSettings.setWidgetLightListener(WidgetService.this);
                    if (servicesManager != null)
                        servicesManager.widgetServiceAddedWidget();

                    // If the device is already loaded, onDeviceUpdate pushes its current values to
                    // the new widget and also to the device's other widgets in statuses 0, 1 and
                    // 3.
                    Device device = getDeviceByDeviceID(widgetLightSettings.deviceID);
                    if (device != null)
                        onDeviceUpdate(device);

                    break;
                case "com.selvitra.xilon.widget.message.extra.action.remove.widget.light":
                    Log.d(TAG, "onReceive() - remove light widget");
                    if (!intent.hasExtra("widget_id"))
                        return;

                    // The 0 default is not reached since the extra was checked; the loop stops
                    // right after the first removal, so the for-each never continues over the
                    // changed list, and an unknown id removes nothing.
                    widgetID = intent.getIntExtra("widget_id", 0);
                    for (WidgetLightSettings widget : widgetsLightSettings) {
                        if (widget.widgetID == widgetID) {
                            widgetsLightSettings.remove(widget);
                            break;
                        }
                    }

                    break;
                case "com.selvitra.xilon.widget.message.extra.action.add.widget.big":
                    Log.d(TAG, "onReceive() - add big widget");
                    if (!intent.hasExtra("widget_settings"))
                        return;

                    widgetBigSettings = intent.getParcelableExtra("widget_settings");
                    widgetsBigSettings.add(widgetBigSettings);
                    if (servicesManager != null)
                        servicesManager.widgetServiceAddedWidget();

                    // Same as for light widgets: a loaded device's values are pushed at once
                    // through onDeviceUpdate.
                    Device deviceBig = getDeviceByDeviceID(widgetBigSettings.deviceID);
                    if (deviceBig != null)
                        onDeviceUpdate(deviceBig);

                    break;
                case "com.selvitra.xilon.widget.message.extra.action.remove.widget.big":
                    Log.d(TAG, "onReceive() - remove big widget");
                    if (!intent.hasExtra("widget_id"))
                        return;

                    widgetID = intent.getIntExtra("widget_id", 0);
                    for (WidgetBigSettings widget : widgetsBigSettings) {
                        if (widget.widgetID == widgetID) {
                            widgetsBigSettings.remove(widget);
                            break;
                        }
                    }

                    break;
                case "com.selvitra.xilon.widget.message.extra.action.increase.temperature":
                    Log.d(TAG, "onReceive() - increase temperature");
                    if (!intent.hasExtra("widget_id"))
                        return;
                    if (!intent.hasExtra("widget_type"))
                        return;

                    // The -1 defaults only apply if an extra is present but not an int; an
                    // unmatched type then reaches increaseTemperature and does nothing there.
                    widgetID = intent.getIntExtra("widget_id", -1);
                    widgetType = intent.getIntExtra("widget_type", -1);
                    increaseTemperature(widgetType, widgetID);

                    break;
                case "com.selvitra.xilon.widget.message.extra.action.decrease.temperature":
                    Log.d(TAG, "onReceive() - decrease temperature");
                    if (!intent.hasExtra("widget_id"))
                        return;
                    if (!intent.hasExtra("widget_type"))
                        return;

                    widgetID = intent.getIntExtra("widget_id", -1);
                    widgetType = intent.getIntExtra("widget_type", -1);
                    decreaseTemperature(widgetType, widgetID);

                    break;
                case "com.selvitra.xilon.widget.message.extra.action.open.device":
                    Log.d(TAG, "onReceive() - decrease temperature");
                    if (!intent.hasExtra("widget_id"))
                        return;
                    if (!intent.hasExtra("widget_type"))
                        return;

                    widgetID = intent.getIntExtra("widget_id", -1);
                    widgetType = intent.getIntExtra("widget_type", -1);
                    openDevice(widgetType, widgetID);

                    break;
                case "com.selvitra.xilon.widget.message.extra.action.size.changed.widget.big":
                    Log.d(TAG, "onReceive() - size changed");
                    if (!intent.hasExtra("widget_id"))
                        return;
                    if (!intent.hasExtra("min_height"))
                        return;
                    if (!intent.hasExtra("min_width"))
                        return;
                    if (!intent.hasExtra("max_height"))
                        return;
                    if (!intent.hasExtra("max_width"))
                        return;

                    // All four bounds must be present or the message is ignored; the matching big
                    // widget gets them in memory and in WidgetBigSettingsTable, and an id with no
                    // stored widget changes nothing.
                    widgetID = intent.getIntExtra("widget_id", -1);
                    int minWidth = intent.getIntExtra("min_width", 0);
                    int minHeight = intent.getIntExtra("min_height", 0);
                    int maxWidth = intent.getIntExtra("max_width", 0);
                    int maxHeight = intent.getIntExtra("max_height", 0);

                    for (WidgetBigSettings widget : widgetsBigSettings) {
                        if (widget.widgetID == widgetID) {
                            widget.min_width = minWidth;
                            widget.min_height = minHeight;
                            widget.max_width = maxWidth;
                            widget.max_height = maxHeight;

                            WidgetBigSettingsTable widgetBigSettingsTable = new WidgetBigSettingsTable(mContext);
                            widgetBigSettingsTable.updateSettings(widget);
                            break;
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Replaces the device list with the given one and sends each device's ambient temperature to
     * all its light widgets whatever their status; statuses and timers are left as they are, a
     * device without widgets is sent an empty list, and big widgets get nothing here.
     */
    public void loadDevice(List<Device> devices) {
        this.devices = devices;
        for (Device device : devices) {
            WidgetMessage widgetMessage = new WidgetMessage(mContext);
            widgetMessage.sendLightDeviceUpdateTambient(device, getWidgetsLightByDeviceID(device.id, -1)); //Always Update Tambient regardless status..
        }
    }

    /**
     * Pushes new device values by status: light widgets in 0 and 3 get the ambient temperature,
     * those in 1 get the Tset, big widgets in 0 and 3 get the ambient, and widgets in status 2 or
     * 4 get no message.
     */
    public void onDeviceUpdate(Device device) {
        Log.d(TAG, "onDeviceUpdate()");
        // status: 0 = fresh Tambient, 1 = fresh Tset, 3 = not available
        ArrayList<WidgetLightSettings> widgetsLightTambient = getWidgetsLightByDeviceID(device.id, 0);
        ArrayList<WidgetLightSettings> widgetsLightTset = getWidgetsLightByDeviceID(device.id, 1);
        // All three lists are collected before any status changes, so a widget reset from 3 to 0
        // below is not also in the status-0 list and gets a single ambient message.
        ArrayList<WidgetLightSettings> widgetsLightNotAvailable = getWidgetsLightByDeviceID(device.id, 3);

        WidgetMessage widgetMessageTA = new WidgetMessage(mContext);
        widgetMessageTA.sendLightDeviceUpdateTambient(device, widgetsLightTambient);

        WidgetMessage widgetMessageTS = new WidgetMessage(mContext);
        widgetMessageTS.sendLightDeviceUpdateTset(device, widgetsLightTset);

        WidgetMessage widgetMessageNA = new WidgetMessage(mContext);
        widgetMessageNA.sendLightDeviceUpdateTambient(device, widgetsLightNotAvailable);

        // Not-available widgets go back to 0 only after receiving the ambient value, so the next
        // update treats them as ordinary ambient widgets.
        for(WidgetLightSettings widgetLightSettings : widgetsLightNotAvailable) {
            widgetLightSettings.status = 0;
        }

        ArrayList<WidgetBigSettings> widgetsBigTambient = getWidgetsBigByDeviceID(device.id, 0);
        ArrayList<WidgetBigSettings> widgetsBigNotAvailable = getWidgetsBigByDeviceID(device.id, 3);

        WidgetMessage widgetMessageBig = new WidgetMessage(mContext);
        widgetMessageBig.sendBigDeviceUpdateTambient(device, widgetsBigTambient);

        WidgetMessage widgetMessageBigNA = new WidgetMessage(mContext);
        widgetMessageBigNA.sendBigDeviceUpdateTambient(device, widgetsBigNotAvailable);

        Log.e("XXXXXXX", "widgetsBigTambient: " + widgetsBigTambient.size());
        Log.e("XXXXXXX", "widgetsBigNotAvailable: " + widgetsBigNotAvailable.size());

        // Big widgets marked not available likewise return to status 0 once sent the ambient
        // value.
        for(WidgetBigSettings widgetBigSettings : widgetsBigNotAvailable) {
            widgetBigSettings.status = 0;
        }
    }

    /**
     * Completes a request made by onWidgetLightTsetTemporaryTimeout: each light widget of the
     * device in status 2 is shown the new setpoint, then goes to status 1 with a fresh Tset
     * timeout so it later falls back to ambient; widgets still editing in status 4 are not
     * touched.
     */
    public void onTemperatureSet(Device device, float temperatureSet) {
        Log.d(TAG, "onTemperatureSet()");
        ArrayList<WidgetLightSettings> widgetsLightSettingTemperature = getWidgetsLightByDeviceID(device.id, 2);

        WidgetMessage widgetMessage = new WidgetMessage(mContext);
        widgetMessage.sendLightDeviceUpdateSettingTemperature(device, temperatureSet, widgetsLightSettingTemperature);

        for (WidgetLightSettings widgetLightSettings : widgetsLightSettingTemperature) {
            widgetLightSettings.status = 1;
            widgetLightSettings.startTsetTimeout();
        }
    }

    /**
     * Same as onTemperatureSet, but the widgets are shown device.t_set instead of the requested
     * value; for example a request of 22.0 on a device still at 21.0 displays 21.0.
     */
    public void onTemperatureNotSet(Device device) {
        Log.d(TAG, "onTemperatureNotSet()");
        ArrayList<WidgetLightSettings> widgetsLightSettingTemperature = getWidgetsLightByDeviceID(device.id, 2);

        WidgetMessage widgetMessage = new WidgetMessage(mContext);
        widgetMessage.sendLightDeviceUpdateSettingTemperature(device, device.t_set, widgetsLightSettingTemperature);

        for (WidgetLightSettings widgetLightSettings : widgetsLightSettingTemperature) {
            widgetLightSettings.status = 1;
            widgetLightSettings.startTsetTimeout();
        }
    }

    /**
     * Sends the not-available message to every widget of the device, light and big, then marks
     * each with status 3 and stops its Tset timeout so none falls back to ambient on its own; a
     * later onDeviceUpdate sends them the ambient value and resets them to 0.
     */
    public void onDeviceNotAvailable(Device device) {
        Log.d(TAG, "onDeviceNotAvailable()");
        ArrayList<WidgetLightSettings> widgetsLightAll = getWidgetsLightByDeviceID(device.id, -1);
        ArrayList<WidgetBigSettings> widgetsBigAll = getWidgetsBigByDeviceID(device.id, -1);

        WidgetMessage widgetMessage = new WidgetMessage(mContext);
        widgetMessage.sendLightDeviceUpdateNotAvailable(device, widgetsLightAll);

        for (WidgetLightSettings widgetLightSettings : widgetsLightAll) {
            widgetLightSettings.status = 3;
            widgetLightSettings.stopTsetTimeout();
        }

        WidgetMessage widgetMessageBig = new WidgetMessage(mContext);
        widgetMessageBig.sendBigDeviceUpdateNotAvailable(device, widgetsBigAll);

        for (WidgetBigSettings widgetBigSettings : widgetsBigAll) {
            widgetBigSettings.status = 3;
            widgetBigSettings.stopTsetTimeout();
        }
    }

}
