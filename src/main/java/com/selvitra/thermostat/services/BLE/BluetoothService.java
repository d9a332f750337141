/*
 * Runs as a sticky Android service that scans for BLE advertisements carrying manufacturer data
 * under MANUFACTURER_CODE and turns them into state on the stored Device objects loaded from
 * DeviceTable. An unknown advertiser that sets a pairing bit and passes a four-byte name check
 * gets a notification. Its buttons come back as broadcasts to mReceiver, which moves the
 * advertiser between notifiedDevices and ignoredDevices or opens the connect screen. Public
 * request methods wrap numbered operations in a BLEaction and hand it to BLEactionQueue, whose
 * finish and fail callbacks are routed by action type to the single registered
 * BluetoothServicesManagerCallbacks client. Scan settings follow mScanMode, which broadcasts,
 * screen and app state, and find-device requests change before each scan restart.
 */
package com.selvitra.thermostat.services.BLE;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.selvitra.thermostat.Activities.Thermostat;
import com.selvitra.thermostat.Activities.connectBleDevice;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements BleActionQueueListener to hear the results of queued actions, and
 * Device.DeviceListener to hear availability, battery and timestamp events from every Device this
 * service attaches itself to.
 */
public class BluetoothService extends Service implements BleActionQueueListener, Device.DeviceListener
{

    public final String TAG = "BluetoothService";
    private Context mContext;

    public static final String NOTIFICATION_CHANNEL_ID = "Xilon notification channel";

    /**
     * Used both when building the scan filter and, in onScanResult, to pull this vendor's bytes
     * out of each scan record's manufacturer-specific data.
     */
    private static final int MANUFACTURER_CODE = 0x055F;
    /**
     * XOR-ed byte by byte with the first four bytes of an advertised name; the four results must
     * equal advertisement bytes 8 to 11 before a pairing notification is posted.
     */
    private static final byte[] XILON_ADVERTISING_PAIRING_KEY = new byte[]{0x00, 0x00, 0x00, 0x00}; // device advertising pairing key

    /**
     * When the failure counter reaches this value, onScanFailed power-cycles the adapter and
     * starts counting again.
     */
    private static final int MAX_BLE_SCAN_FAILS = 10;
    /**
     * Counts onScanFailed calls; reset to zero after each power cycle and when the adapter turns
     * off during a requested restart.
     */
    private int bleScanFails = 0;

    /**
     * Delay before a screen-off report is acted on; a screenOn inside this window cancels the
     * pending check, so a short screen-off does not change the scan mode.
     */
    private static final int SCREEN_STATE_CHANGE_TIMEOUT = 10000; // 10 seconds
    private Handler screenStateChangeHandler;

    public static final String SCAN_MODE_BACKGROUND = "com.selvitra.thermostat.bluetooth.scan.mode.background";
    public static final String SCAN_MODE_FIND_DEVICE = "com.selvitra.thermostat.bluetooth.scan.mode.find_device";
    public static final String SCAN_MODE_SCREEN_OFF = "com.selvitra.thermostat.bluetooth.scan.mode.screen.off";
    public static final String SCAN_MODE_SCREEN_ON = "com.selvitra.thermostat.bluetooth.scan.mode.screen.on";
    /**
     * Selects the ScanSettings in startScanLeDevice, and in onScanResult decides whether results
     * are reported as find-device hits or parsed as advertisements.
     */
    private String mScanMode = SCAN_MODE_BACKGROUND;

    private static final int SCREEN_ON = 1;
    private static final int SCREEN_OFF = 0;
    /**
     * Last screen state acted on by screenStateChangeRunnable; only a change from this value
     * restarts scanning.
     */
    private int previousScreenState = SCREEN_ON;

    /**
     * Cleared in onCreate when the platform lacks BLE; the adapter, scanner and receiver are then
     * never set up and mBluetoothAdapter stays null.
     */
    private boolean hasBLE = true;

    /**BLEadapter */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    /**
     * Tracks whether mScanCallback is registered with the scanner, so startScanLeDevice stops a
     * running scan before starting another and stopScanLeDevice only stops one that is running.
     */
    private boolean isScanning = false;
    /**
     * Set by onRestartBluetooth before the adapter is disabled; while set, STATE_OFF re-enables
     * the adapter instead of prompting the user, askToTurnOnBluetooth does nothing, and STATE_ON
     * clears it.
     */
    private boolean isRestarting; //adapter is restarting


    private final IBinder mBinder = new MyBinder();

    private Callbacks activity = null;
    /**
     * Only one client at a time; registerClient replaces it, and every callback path checks it for
     * null before calling.
     */
    private BluetoothServicesManagerCallbacks servicesManager = null;

    /**
     * Executes queued BLEaction objects and reports back through onActionFinish, onActionFail,
     * onActionCharacteristicNotification and onRestartBluetooth.
     */
    private BLEactionQueue mActionQueue;

    /**
     * Stored devices loaded from the database plus any added at runtime; lookups match on address
     * or id by linear search.
     */
    private List<Device> devices;
    /**
     * Advertisers whose new-device notification was dismissed; they are not notified again until
     * they become unavailable or the devices are reloaded.
     */
    private List<Device> ignoredDevices;
    /**
     * Unknown advertisers that currently have a notification; each one's negative id is both its
     * notification id and its PendingIntent request code.
     */
    private List<Device> notifiedDevices;

    /**
     * Debounced screen check: reads PowerManager.isInteractive and, only if it differs from
     * previousScreenState, switches between screen-on and screen-off scan modes and restarts the
     * scan.
     */
    private Runnable screenStateChangeRunnable;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate() - Create Bluetooth Service");
        // Set first because loadDevicesFromDB and the screen runnable read mContext.
        mContext = this;
        isRestarting = false;

        // Check if the device supports Bluetooth LE
        if (!getPackageManager().hasSystemFeature (PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.i(TAG, "onCreate() - BLE is not supported. All BLE functions will disabled but the service will be alive");
            hasBLE = false;
        }

        // Without BLE the service stays alive with no receiver and no scanner; request methods
        // that call mBluetoothAdapter cannot be used then.
        if (hasBLE) {
            // Initializes Bluetooth adapter.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction("com.selvitra.thermostat.broadcast.message.action.app");
            filter.addAction("com.selvitra.thermostat.broadcast.message.action.to.ble");
            filter.addAction("com.selvitra.thermostat.broadcast.message.action.ble.new.device.notification.dismiss");
            filter.addAction("com.selvitra.thermostat.broadcast.message.action.ble.new.device.notification.connect");

            // Receives adapter power changes plus the app's own broadcasts, including the ones
            // fired by the new-device notification and its buttons.
            registerReceiver(mReceiver, filter);

            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mScanMode = SCAN_MODE_BACKGROUND;
        }

        // Loads devices and starts the first scan. With no Bluetooth devices in the database, the
        // scan is stopped instead.
        loadDevicesFromDB();
        notifiedDevices = new ArrayList<>();
        mActionQueue = new BLEactionQueue();
        mActionQueue.setBleActionQueueListener(this);

        // Main-looper handler, so screenOff and screenOn can post and cancel the same runnable
        // from any thread.
        screenStateChangeHandler = new Handler(Looper.getMainLooper());
        screenStateChangeRunnable = new Runnable() {
            @Override
            public void run() {
                int current_state = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).isInteractive() ? SCREEN_ON : SCREEN_OFF; // interactive means screen ON
                Log.d(TAG, "screenStateChangeRunnable() - current state is ON? " + (current_state == SCREEN_ON));
                Log.d(TAG, "screenStateChangeRunnable() - prev state is ON? " + (previousScreenState == SCREEN_ON));
                // Equal states mean the screen came back on before a pending screen-off check ran,
                // or a repeat report; nothing is restarted.
                if (current_state == previousScreenState) return;
                previousScreenState = current_state;
                if (previousScreenState == SCREEN_ON)
                    mScanMode = SCAN_MODE_SCREEN_ON;
                else // SCREEN_OFF
                    mScanMode = SCAN_MODE_SCREEN_OFF;

                Log.d(TAG, "screenStateChangeRunnable() - screen state was changed to " + (previousScreenState == SCREEN_ON ? "ON" : "OFF") + ". Restart scanLeDevice");
                // Non-forced restart, so the mode just chosen is kept and no scan runs while the
                // device list is empty.
                startScanLeDevice();
            }
        };
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // The receiver is registered only when hasBLE is true, so unregistering is guarded the
        // same way.
        if (hasBLE && mReceiver != null) unregisterReceiver(mReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand() - Start Bluetooth Service as STICKY");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Lets components bound in the same process get this instance and call its public methods
     * directly.
     */
    public class MyBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * Reacts to adapter state broadcasts and to the app's own action strings; the app actions
     * carry a sub-message in an extra, while the two notification actions carry address and
     * ble_name.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "BluetoothBroadcastReceiver() - State OFF");
                        // A restart requested by the queue disabled the adapter, so it is turned
                        // back on and failure counting starts over; any other power-off asks the
                        // user to turn Bluetooth on.
                        if (isRestarting) {
                            // start adapter again
                            mBluetoothAdapter.enable();
                            bleScanFails = 0;
                        }
                        else askToTurnOnBluetooth();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i(TAG, "BluetoothBroadcastReceiver() - Turning OFF");
                        // Stops the scan while the adapter is still turning off.
                        stopScanLeDevice();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "BluetoothBroadcastReceiver() - State ON");
                        isRestarting = false;
                        // Forced start, so scanning resumes in background mode even if the device
                        // list is empty.
                        startScanLeDevice(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i(TAG, "BluetoothBroadcastReceiver() - Turning ON");
                        break;
                }
            } else if (action.equals("com.selvitra.thermostat.broadcast.message.action.app")) {
                String message = intent.getStringExtra("com.selvitra.thermostat.broadcast.message.action.app.extra_state");
                switch (message) {
                    case "com.selvitra.thermostat.broadcast.message.action.app.on_stop":
                        Log.i(TAG, "onReceive() - scan mode background");
                        // When the app stops, scanning falls back to background mode; not forced,
                        // so nothing scans without devices.
                        mScanMode = SCAN_MODE_BACKGROUND;
                        startScanLeDevice();
                        break;
                }
            } else if (action.equals("com.selvitra.thermostat.broadcast.message.action.to.ble")) {
                String message = intent.getStringExtra("com.selvitra.thermostat.broadcast.message.action.app.extra_state");
                switch (message) {
                    case "com.selvitra.thermostat.broadcast.message.to.action.ble.scan.start":
                        Log.d(TAG, "ACTION_TO_BLE_START_SCAN");
                        mScanMode = SCAN_MODE_BACKGROUND;
                        // Forced start: scans even when no devices are stored.
                        startScanLeDevice(true);
                        break;
                    case "com.selvitra.thermostat.broadcast.message.to.action.ble.scan.stop":
                        Log.d(TAG, "ACTION_TO_BLE_STOP_SCAN");
                        // The scan keeps running while any device is stored.
                        if (devices.size() < 1) stopScanLeDevice();
                        break;
                    case "com.selvitra.thermostat.broadcast.message.to.action.ble.find.device.stop":
                        Log.i(TAG, "onReceive() - scan mode background");
                        mScanMode = SCAN_MODE_BACKGROUND;
                        startScanLeDevice();
                        break;

                }
            } else if (action.equals("com.selvitra.thermostat.broadcast.message.action.ble.new.device.notification.dismiss")) {
                String address = intent.getStringExtra("address");
                String ble_name = intent.getStringExtra("ble_name");
                Device notifiedDevice = getNotifiedDeviceByAddress(address);
                // Broadcasts for addresses no longer in notifiedDevices are dropped, for example
                // when the notification was already removed.
                if (notifiedDevice == null) return;
                Log.d(TAG, "Dismiss notification");
                // Moving the device into ignoredDevices makes notifyTheNewDevice only refresh its
                // availability on later adverts instead of posting another notification.
                removeNotifiedDevice(notifiedDevice);
                ignoredDevices.add(notifiedDevice);
            } else if (action.equals("com.selvitra.thermostat.broadcast.message.action.ble.new.device.notification.connect")) {
                String address = intent.getStringExtra("address");
                String ble_name = intent.getStringExtra("ble_name");
                Device notifiedDevice = getNotifiedDeviceByAddress(address);
                if (notifiedDevice == null) return;
                Log.e(TAG, "Connect notification");
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The device stays in notifiedDevices after its notification is cancelled, so
                // later adverts from it only refresh its availability.
                notificationManager.cancel(notifiedDevice.id);
                Intent connectIntent = new Intent(mContext, connectBleDevice.class);
                connectIntent.putExtra("address", address);
                connectIntent.putExtra("ble_name", ble_name);
                connectIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                connectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service context.
                startActivity(connectIntent);
            }
        }
    }; // mReceiver

    /**
     * Prompts only when every guard passes: BLE present, app in the foreground, no adapter restart
     * in progress, at least one stored device, and the adapter missing or off.
     */
    public void askToTurnOnBluetooth() {
        if (!hasBLE) return;
        if (!isAppOnForeground(mContext)) return;
        if (isRestarting) return;
        if (devices.size() == 0) return;
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // If you're not doing it from an Activity, then you need to launch it as a new task
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(enableBtIntent);
        }
    }

    /**
     * Replaces the device list from DeviceTable, attaches this service as listener to each device,
     * restarts scanning and resets the ignore list.
     */
    private void loadDevicesFromDB() {
        DeviceTable deviceTable = new DeviceTable(mContext);
        // Clearing empties the previous list object in place, so a caller still holding the
        // reference from getAllDevices sees it empty; the new list is a different object.
        if (devices != null) devices.clear();
        devices = deviceTable.getAllBluetooth();
        for (Device d : devices) {
            android.util.Log.d(TAG, "==== Device ====");
            android.util.Log.d(TAG, "ID: " + d.id);
            android.util.Log.d(TAG, "ble_name: " + d.ble_name);
            android.util.Log.d(TAG, "address: " + d.address);
            android.util.Log.d(TAG, "--------------------------");
            // Without the listener the service would hear no availability, battery or timestamp
            // events for this device.
            d.setDeviceListener(this);
        }
        // Non-forced: with an empty list this stops scanning instead of starting it.
        startScanLeDevice();

        // Reloading forgets dismissed notifications, so those advertisers can be notified again.
        ignoredDevices = new ArrayList<>();
        for (Device d : ignoredDevices) {
            android.util.Log.d(TAG, "==== Ignored device ====");
            android.util.Log.d(TAG, "ID: " + d.id);
            android.util.Log.d(TAG, "address: " + d.address);
            android.util.Log.d(TAG, "--------------------------");
        }
    }

    /**
     * Returns null for addresses not stored, which onScanResult treats as an unknown advertiser.
     */
    private Device getDeviceByAddress(String address) {
        for (Device d : devices) {
            if (d.address.equals(address)) return d;
        }
        return null;
    }

    public Device getDeviceById(int id) {
        for (Device d : devices) {
            if (d.id == id ) return d;
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so callers see later adds and the clear done by a reload.
     */
    public List<Device> getAllDevices() {
        return devices;
    }

    private void startScanLeDevice() { startScanLeDevice(false); }

    /**
     * force skips the empty-list stop and also resets mScanMode to background whatever the caller
     * had set, so a forced start always uses the balanced settings and leaves the mode reading
     * background.
     */
    private void startScanLeDevice(final boolean force){
        if (!force) { // force mode background
            if (devices.size() < 1) {
                Log.d(TAG, "startScanLeDevice() - No devices available. Stop scan");
                stopScanLeDevice();
                return;
            }
        } else mScanMode = SCAN_MODE_BACKGROUND;

        // With the adapter off no scan starts; the user may be prompted, and the STATE_ON
        // broadcast later starts a forced scan.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) { // BLUETOOTH OFF
            askToTurnOnBluetooth();
            return;
        }

        // A restart: the running scan is stopped first so the callback is not registered twice.
        if (isScanning) {
            Log.d(TAG, "startScanLeDevice() - It's already scanning. Stop it");
            stopScanLeDevice();
        }

        // Re-read from the adapter on each start; the adapter returns null while Bluetooth is not
        // ready, which the next check handles.
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner(); // RESET

        if (mLEScanner == null) {
            Log.e(TAG, "startScanLeDevice() - mLEScanner is NULL");
            // Retries the same start every second until a scanner is available; new Handler() uses
            // the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScanLeDevice(force);
                }
            }, 1000);
            return;
        }

        ArrayList<ScanFilter> filters = new ArrayList<>();
        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        byte[] MANUFACTURER_CODE_BYTES = new byte[2];
        MANUFACTURER_CODE_BYTES[0] = (byte)((MANUFACTURER_CODE >> 8) & 0xFF);
        MANUFACTURER_CODE_BYTES[0] = (byte)(MANUFACTURER_CODE & 0xFF);

        filterBuilder.setManufacturerData(MANUFACTURER_CODE, MANUFACTURER_CODE_BYTES);
        ScanSettings settingsLE = null;
        // Scan power follows the mode: find-device uses low latency for quick discovery,
        // screen-off uses low power, and screen-on and background use balanced; any other mode
        // string falls to the background branch.
        switch (mScanMode) {
            case SCAN_MODE_FIND_DEVICE:
                Log.i(TAG, "startScanLeDevice() - start SCAN_MODE_FIND_DEVICE");
                settingsLE = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                break;
            case SCAN_MODE_SCREEN_OFF:
                Log.i(TAG, "startScanLeDevice() - start SCAN_MODE_SCREEN_OFF");
                settingsLE = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .build();
                break;
            case SCAN_MODE_SCREEN_ON:
                Log.i(TAG, "startScanLeDevice() - start SCAN_MODE_SCREEN_ON");
                settingsLE = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build();
                break;
            case SCAN_MODE_BACKGROUND:
            default:
                Log.i(TAG, "startScanLeDevice() - start SCAN_MODE_BACKGROUND");
                settingsLE = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build();
        }

        Log.d(TAG, "startScanLeDevice() - starting...");

        // Results arrive on mScanCallback; isScanning is set only after startScan has returned.
        mLEScanner.startScan(filters, settingsLE, mScanCallback);

        isScanning = true;
    }

    /**
     * Stops only a scan marked as running; without an adapter it prompts instead, and with a null
     * scanner isScanning is left unchanged.
     */
    private void stopScanLeDevice() {
        if (mBluetoothAdapter == null) { // BLUETOOTH OFF
            askToTurnOnBluetooth();
            return;
        }
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner(); // RESET
        if (mLEScanner == null) {
            Log.e(TAG, "stopScanLeDevice() - mLEScanner is NULL");
            return;
        }
        if (isScanning) {
            Log.i(TAG, "stopScanLeDevice() - stop scanning");
            mLEScanner.stopScan(mScanCallback);
            isScanning = false;
        }
    }

    // BLE scan callback
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            // Advertisers without a name are dropped before any other check, so they produce
            // neither find-device hits nor parsed updates.
            final BluetoothDevice btDevice = result.getDevice();
            final String btDeviceName = btDevice.getName();

            if (btDeviceName == null) return;

            final String btDeviceAddress = btDevice.getAddress();

            // find device
            if (mScanMode.equals(SCAN_MODE_FIND_DEVICE)) {
                // search if it's already present
                Device d = null;
                // In find-device mode only addresses not already stored are reported to the
                // client; stored addresses are skipped and no advertisement is parsed in this
                // mode.
                for (Device s : devices) {
                    if (s.address.equals(btDevice.getAddress())) {
                        d = s;
                        break;
                    }
                }
                if (d == null && servicesManager != null) servicesManager.onBluetoothFoundDevice(btDeviceName, btDeviceAddress);
                return;
            }
            Log.d(TAG, result.toString());

            // Manufacturer data is keyed by company code; only the entry under MANUFACTURER_CODE
            // is used.
            SparseArray<byte []> manufacturerData = result.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null) return; // no custom data
            byte[] manufacturerDataBytes = manufacturerData.get(MANUFACTURER_CODE);

            if (manufacturerDataBytes == null) return; // This is not a Xilon device
            // Bytes 6 and 7 are read next, so at least 8 bytes are needed.
            if (manufacturerDataBytes.length < 8) return; // too short to carry the status flags

            Device syncDevice = getDeviceByAddress(btDeviceAddress);
            // Bytes 6 and 7 form a little-endian 16-bit word whose bit 14 is the pairing flag,
            // i.e. bit 6 of byte 7; for example byte 6 = 0x12 and byte 7 = 0x40 give 0x4012,
            // shifted right by 14 that is 1, and 1 & 1 = 1.
            int is_pairing = (((manufacturerDataBytes[6] & 0xFF) | ((manufacturerDataBytes[7] & 0xFF) << 8)) >> 14) & 1;

            // An unknown address can only create or clear a new-device notification; it never
            // updates a stored device.
            if (syncDevice == null) { // Not present in DB
                // check if sth is pairing
                if (is_pairing == 1) { // Add device
                    try {
                        // getBytes encodes with the platform default charset.
                        byte[] btDeviceNameBytes = btDeviceName.getBytes();

                        // The name is padded or cut to four bytes: "AB" becomes 'A', 'B', 0, 0,
                        // and a longer name keeps only its first four bytes.
                        byte[] name = new byte[]{0x00, 0x00, 0x00, 0x00};
                        for (int i = 0; i < btDeviceNameBytes.length && i < name.length; i++) {
                            name[i] = btDeviceNameBytes[i];
                        }

                        byte[] crc = new byte[]{0x00, 0x00, 0x00, 0x00};
                        for (int i = 0; i<name.length && i<XILON_ADVERTISING_PAIRING_KEY.length && i<crc.length;i++) {
                            crc[i] = (byte)((name[i] ^ XILON_ADVERTISING_PAIRING_KEY[i]) & 0xFF);
                        }

                        // Indexes 8 to 11 are read here; a payload shorter than 12 bytes throws
                        // inside the try, the catch below logs it, and no notification is posted.
                        if (
                            (manufacturerDataBytes[8] != crc[0]) ||
                            (manufacturerDataBytes[9] != crc[1]) ||
                            (manufacturerDataBytes[10] != crc[2]) ||
                            (manufacturerDataBytes[11] != crc[3])
                        ) {
                            Log.d(TAG, "Same MANUFACTURER_CODE but crc error");
                            return;
                        }
                        Log.d(TAG, "pairing: "+ btDeviceAddress);
                        // Start to show The Notification to add the device
                        notifyTheNewDevice(btDeviceAddress, btDeviceName);
                    } catch (Exception e ) {
                        e.printStackTrace();
                    }
                } else { // Remove the notification
                    // An unknown advertiser that has left pairing mode loses its pending
                    // notification.
                    Device d = getNotifiedDeviceByAddress(btDeviceAddress);
                    if (d != null) {
                        removeNotifiedDevice(d);
                    }
                    return;
                }
                return;
            }

            // Adverts from a stored device in pairing mode are not parsed into it.
            if (is_pairing == 1) {
                return;
            }

            syncDevice.rssi = result.getRssi();
            // While settingName is true, the advertised name does not overwrite the stored one.
            if (syncDevice.settingName == false) syncDevice.name = btDeviceName;
            // Marks the device as seen, which drives the availability callbacks this service
            // receives as its listener.
            syncDevice.setAvailable();
            syncDevice.parseAdvertising(manufacturerDataBytes);
            if (servicesManager != null) servicesManager.onBluetoothParseAdvertising(syncDevice);

            long lastFwVersionTimestamp = syncDevice.getLastFwVersionTimestamp;
            // 6*60*60*1000 = 21,600,000 ms; once that much time has passed since the recorded
            // timestamp, getSettings queues a four-operation read that includes the firmware
            // version.
            if (lastFwVersionTimestamp + (6*60*60*1000) <= System.currentTimeMillis()) { // timeout of 6 hours
                Log.d(TAG, "onScanResult() - get FW version");
                getSettings(syncDevice);
            }

            long lastGetSchedulersTimestamp = syncDevice.lastGetSchedulersTimestamp;

            // 24*60*60*1000 = 86,400,000 ms, which still fits in an int; once a day has passed
            // since the last schedulers read, getSchedulers is queued.
            if (lastGetSchedulersTimestamp + (1*24*60*60*1000) <= System.currentTimeMillis()) { // timeout of 1 day
                Log.d(TAG, "onMqttClientActionParseMeasurements() - get schedulers");
                getSchedulers(syncDevice);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only logged; nothing here updates devices from them.
            for (ScanResult i : results) {
                Log.i(TAG, "ScanResult() - Results " + i.toString());
            }
        }

        @Override
        public void onScanFailed(int i) {
            Log.e(TAG, "Scan Failed() -  Error Code: " + i);
            // Failures add up across scan starts; the tenth power-cycles the adapter and resets
            // the count.
            bleScanFails++;
            if (bleScanFails >= MAX_BLE_SCAN_FAILS) {
                mBluetoothAdapter.disable();
                mBluetoothAdapter.enable();
                bleScanFails = 0;
            }
        }
    };

    /**
     * Posts a notification for an unknown pairing advertiser unless it is already notified or
     * ignored; in those cases only its availability is refreshed.
     */
    public void notifyTheNewDevice(String address, String ble_name) {
        Device ignoredDevice = getIgnoredDeviceByAddress(address);
        if (ignoredDevice != null) {
            ignoredDevice.setAvailable();
            return;
        }

        Device notifiedDevice = getNotifiedDeviceByAddress(address);
        if (notifiedDevice != null) {
            notifiedDevice.setAvailable();
            return;
        }

        Device nd = new Device();
        nd.address = address;
        nd.ble_name = ble_name;
        // Ids count down from -1; see getNewNotificationID.
        nd.id = getNewNotificationID();
        // As listener, the service gets onDeviceNotAvailable for this advertiser and removes its
        // notification then.
        nd.setDeviceListener(this);
        Log.i(TAG, "notifyTheNewDevice() - new BLE device found with address: " + address);

        // Recorded before posting so the next advert from this address only refreshes it.
        notifiedDevices.add(nd);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence channel_name = NOTIFICATION_CHANNEL_ID;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channel_name, importance);
            mChannel.setDescription(NOTIFICATION_CHANNEL_ID);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setVibrationPattern(new long[]{500, 500});
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_thermo_icon)
                .setContentTitle(getResources().getString(R.string.new_device_available))
                .setContentText(getString(R.string.name) + ": " + nd.ble_name)
                .setLights(0xFF0066FF, 1000, 1000)
                .setVibrate(new long[]{500, 500})
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH);


        // Add an action button
        // The system fires a Broadcast with the seconds intent
        Bundle notificationBundle = new Bundle();
        // Both broadcasts carry address and ble_name so mReceiver can find the notified device and
        // open the connect screen.
        notificationBundle.putString("address", nd.address);
        notificationBundle.putString("ble_name", nd.ble_name);

        Intent dismissIntent = new Intent();
        dismissIntent.setAction("com.selvitra.thermostat.broadcast.message.action.ble.new.device.notification.dismiss");
        dismissIntent.putExtras(notificationBundle);
        // Set as the delete intent: swiping the notification away sends the dismiss broadcast,
        // which moves the device to ignoredDevices.
        PendingIntent dismissPendingIntent =  PendingIntent.getBroadcast(getApplicationContext(), nd.id, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setDeleteIntent(dismissPendingIntent);

        // Add an action button
        // The system fires a Broadcast with the seconds intent
        Intent connectIntent = new Intent();
        connectIntent.setAction("com.selvitra.thermostat.broadcast.message.action.ble.new.device.notification.connect");
        connectIntent.putExtras(notificationBundle);
        // The two broadcasts share request code nd.id but differ in action, so FLAG_UPDATE_CURRENT
        // keeps them as separate PendingIntents.
        PendingIntent connectPendingIntent =  PendingIntent.getBroadcast(getApplicationContext(), nd.id, connectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(com.selvitra.thermostat.R.drawable.ic_bluetooth_connected_black_24dp, getString(R.string.connect), connectPendingIntent);
        mBuilder.addAction(com.selvitra.thermostat.R.drawable.ic_clear_black_24dp, getString(R.string.ignore), dismissPendingIntent);

        // Create an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, connectBleDevice.class);
        resultIntent.putExtras(notificationBundle);

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(Thermostat.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // Tapping the notification body sends the connect broadcast, the same as the Connect
        // button.
        mBuilder.setContentIntent(connectPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // nd.id is the id that removeNotifiedDevice and the connect handler later cancel.
        notificationManager.notify(nd.id, mBuilder.build());
    }

    /**
     * Stops tracking the device and cancels its notification by the same id; it is not added to
     * ignoredDevices here.
     */
    private void removeNotifiedDevice(Device d) {
        notifiedDevices.remove(d);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(d.id);
    }

    /**
     * The next id is the last notified device's id minus one, or -1 when none are listed; for
     * example, with ids -1 and -2 listed the result is -3.
     */
    private int getNewNotificationID() {
        int id = 0;
        if(notifiedDevices.size() > 0) id = notifiedDevices.get(notifiedDevices.size()-1).id;
        return id - 1;
    }

    private Device getNotifiedDeviceByAddress(String address) {
        for (Device d : notifiedDevices) {
            if (d.address.equals(address)) return d;
        }
        return null;
    }

    private Device getIgnoredDeviceByAddress(String address) {
        for (Device d : ignoredDevices) {
            if (d.address.equals(address)) return d;
        }
        return null;
    }

    /**
     * Once removed, a later pairing advert from that address can be notified again.
     */
    private void removeIgnoredDevice(Device d) {
        ignoredDevices.remove(d);
    }

    /**ACTION QUEUE callbacks */
    @Override
    public void onActionCharacteristicNotification(BLEaction action) {
        // Forwards a queue notification to the client as a device-level event, without payload.
        if (servicesManager != null) servicesManager.onBluetoothCharacteristicNotification(action.device);
    }

    @Override
    public void onActionFail(BLEaction action) {
        // Dispatches on the action type set by the request method that built the action, for
        // example 13 from getSerialNumber; where that request carried a packet, the first
        // operation's packet is handed back so the client knows what was not written.
        switch (action.type) {
            case 13:
                if (servicesManager != null) servicesManager.onBluetoothGetSerialNumberFail(action.device);
                break;
            case 14:
                if (servicesManager != null) servicesManager.onBluetoothGetFwVersionFail(action.device);
                break;
            case 15:
                if (servicesManager != null) servicesManager.onBluetoothGetHwVersionFail(action.device);
                break;
            case 16:
                if (servicesManager != null) servicesManager.onBluetoothGetModelVersionFail(action.device);
                break;
            case 3:
                if (servicesManager != null) servicesManager.onBluetoothNotSetSetPoint(action.device, action.operations.get(0).packet);
                break;
            case 8:
                if (servicesManager != null) servicesManager.onBluetoothNotReadSchedulers(action.device);
                break;
            case 9:
                if (servicesManager != null) servicesManager.onBluetoothNotSavedSchedulers(action.device);
                break;
            case 7:
                if (servicesManager != null) servicesManager.onBluetoothNotSetScheduler(action.device, action.operations.get(0).packet);
                break;
            case 6:
                if (servicesManager != null) servicesManager.onBluetoothNotSetMode(action.device, action.operations.get(0).packet);
                break;
            case 5:
                if (servicesManager != null) servicesManager.onBluetoothNotSetEco(action.device, action.operations.get(0).packet);
                break;
            case 10:
                if (servicesManager != null) servicesManager.onBluetoothDfuStartFail(action.device);
                break;
            case 11:
                if (servicesManager != null) servicesManager.onBluetoothDfuStartFail(action.device);
                break;
            case 12:
                if (servicesManager != null) servicesManager.onBluetoothGetNameFail(action.device);
                break;
            case 21:
                if (servicesManager != null) servicesManager.onBluetoothNotSetName(action.device);
                break;
            case 19:
                // For type 19, operations 0 and 1 are always settings and gsm_settings, because
                // setSettings adds those first.
                if (servicesManager != null) servicesManager.onBluetoothNotSetSettings(action.device, action.operations.get(0).packet, action.operations.get(1).packet);
                break;
            case 23:
                if (servicesManager != null) servicesManager.onBluetoothNotGetSettings(action.device);
                break;
            case 24:
                if (servicesManager != null) servicesManager.onBluetoothNotGetLogs(action.device);
                break;
            case 25:
                if (servicesManager != null) servicesManager.onBluetoothNotGetGsmSettings(action.device);
                break;
            case 26:
                if (servicesManager != null) servicesManager.onBluetoothNotSetGsmSettings(action.device, action.operations.get(0).packet);
                break;
            case 22:
                if (servicesManager != null) servicesManager.onBluetoothNotPairing(action.device);
                break;
            case 17:
                if (servicesManager != null) servicesManager.onBluetoothNotGetPin(action.device);
                break;
            case 18:
                if (servicesManager != null) servicesManager.onBluetoothNotSetPin(action.device);
                break;
            case 27:
                if (servicesManager != null) servicesManager.onBluetoothFactoryResetFailed(action.device);
                break;
            case 20:
                // Clears the flag set by setTimestamp so a later onDeviceWrongTimestamp can queue
                // a new write.
                action.device.writingTimestamp = false;
                Log.e(TAG, "ACTION_WRITE_TIMESTAMP: fail");
                break;
            default:
                break;
        }
    }

    @Override
    public void onActionFinish(BLEaction action) {
        // Uses the same type routing as onActionFail; read results are the packets of the action's
        // operations, in the order the request method added them.
        switch (action.type) {
            case 13:
                if (servicesManager != null) servicesManager.onBluetoothGetSerialNumber(action.device, action.operations.get(0).packet);
                break;
            case 14:
                if (servicesManager != null) servicesManager.onBluetoothGetFwVersion(action.device, action.operations.get(0).packet);
                break;
            case 15:
                if (servicesManager != null) servicesManager.onBluetoothGetHwVersion(action.device, action.operations.get(0).packet);
                break;
            case 16:
                if (servicesManager != null) servicesManager.onBluetoothGetModelVersion(action.device, action.operations.get(0).packet);
                break;
            case 3:
                if (servicesManager != null) servicesManager.onBluetoothSetSetPoint(action.device, action.operations.get(0).packet);
                break;
            case 8:
                if (servicesManager != null) servicesManager.onBluetoothReadSchedulers(action.device, action.operations.get(0).packet);
                break;
            case 9:
                if (servicesManager != null) servicesManager.onBluetoothSavedSchedulers(action.device, action.operations.get(0).packet);
                break;
            case 7:
                if (servicesManager != null) servicesManager.onBluetoothSetScheduler(action.device, action.operations.get(0).packet);
                break;
            case 6:
                if (servicesManager != null) servicesManager.onBluetoothSetMode(action.device, action.operations.get(0).packet);
                break;
            case 5:
                if (servicesManager != null) servicesManager.onBluetoothSetEco(action.device, action.operations.get(0).packet);
                break;
            case 10:
                // scan in find-device mode for a second before starting the DFU
                this.findDeviceStart();

                // After one second of low-latency find-device scanning, the scan returns to
                // background mode, and only then is the client told to start DFU.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findDeviceStop();
                        if (servicesManager != null) servicesManager.onBluetoothDfuStart(action.device);
                    }
                }, 1000);

                break;
            case 11:
                // scan in find-device mode for a second before starting the DFU
                this.findDeviceStart();

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findDeviceStop();
                        if (servicesManager != null) servicesManager.onBluetoothDfuStart(action.device);
                    }
                }, 1000);
                break;
            case 12:
                if (servicesManager != null) servicesManager.onBluetoothGetName(action.device, action.operations.get(0).packet);
                break;
            case 21:
                if (servicesManager != null) servicesManager.onBluetoothSetName(action.device);
                break;
            case 19:
                if (servicesManager != null) servicesManager.onBluetoothSetSettings(action.device, action.operations.get(0).packet, action.operations.get(1).packet);
                break;
            case 23:
                if (servicesManager != null) {
                    // getSettings queues four operations; any other count is reported as a
                    // failure, otherwise packets 0 to 3 go out in queue order.
                    if (action.operations.size() != 4) servicesManager.onBluetoothNotGetSettings(action.device);
                    else servicesManager.onBluetoothGetSettings(action.device, action.operations.get(0).packet, action.operations.get(1).packet, action.operations.get(2).packet, action.operations.get(3).packet);
                }
                break;
            case 24:
                if (servicesManager != null) servicesManager.onBluetoothGetLogs(action.device, action.operations.get(0).packet);
                break;
            case 25:
                if (servicesManager != null) {
                    // getGsmSettings queues one operation; any other count is reported as a
                    // failure.
                    if (action.operations.size() != 1) servicesManager.onBluetoothNotGetGsmSettings(action.device);
                    else servicesManager.onBluetoothGetGsmSettings(action.device, action.operations.get(0).packet);
                }
                break;
            case 26:
                if (servicesManager != null) servicesManager.onBluetoothSetGsmSettings(action.device, action.operations.get(0).packet);
                break;
            case 27:
                if (servicesManager != null) servicesManager.onBluetoothFactoryResetSuccess(action.device);
                break;
            case 22:
                if (servicesManager != null) {
                    // pairing queues six operations and the first only writes the new pin, so
                    // packets 1 to 5 (operations queued as 17, 28, 12, 13, 16) become
                    // pairing_key1, pairing_key2, name, serialNumber and modelVersion.
                    if (action.operations.size() != 6) servicesManager.onBluetoothNotPairing(action.device);
                    else servicesManager.onBluetoothPairing(action.device, action.operations.get(1).packet, action.operations.get(2).packet, action.operations.get(3).packet, action.operations.get(4).packet, action.operations.get(5).packet);
                }
                break;
            case 17:
                if (servicesManager != null) servicesManager.onBluetoothGetPin(action.device, action.operations.get(0).packet);
                break;
            case 18:
                if (servicesManager != null) servicesManager.onBluetoothSetPin(action.device, action.operations.get(0).packet);
                break;
            case 20:
                // Clears writingTimestamp so later wrong-timestamp reports can queue another
                // write.
                action.device.writingTimestamp = false;
                Log.i(TAG, "ACTION_WRITE_TIMESTAMP: ok");
                break;
            default:
                break;
        }
    }

    /**
     * Compare two dotted version strings
     * @param first String1
     * @param second String2
     * @return -1 if first is greater (or on a parse error), 1 if first is lower, 0 if they are equal.
     */
    private int compareFwString(String first, String second) {
        // Compares numeric components left to right, then the component right after the common
        // part against 0; "0.1.0" vs "0.0.5" returns -1 at the second component, "1.2.3" vs "1.2"
        // returns -1, "1.2" vs "1.2.0" returns 0, and a component that is not a number throws and
        // yields -1.
        try {
            String[] v1 = first.split("\\.");
            String[] v2 = second.split("\\.");
            int major = java.lang.Math.min(v1.length, v2.length);
            int i = 0;
            while (i < major) {
                if (Integer.valueOf(v1[i]) > Integer.valueOf(v2[i])) {
                    return -1;
                } else if (Integer.valueOf(v1[i]) < Integer.valueOf(v2[i])) {
                    return 1;
                }
                i++;
            }
            int a = (i<v1.length) ? Integer.valueOf(v1[i]) : 0;
            int b = (i<v2.length) ? Integer.valueOf(v2[i]) : 0;
            if (a>b) return -1;
            else if (a < b) return 1;
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "compareFwString() - catch an error");
        return -1;
    }

    @Override
    public void onRestartBluetooth() {
        // The flag is set before disabling so the STATE_OFF broadcast turns the adapter back on
        // instead of prompting.
        isRestarting = true;
        mBluetoothAdapter.disable();
    }

    /**
     * Returns true if the given context's app is in the foreground, false if it's not.
     */
    private boolean isAppOnForeground(Context context) {
        // Foreground means a running process named like the package with IMPORTANCE_FOREGROUND; a
        // null process list counts as background.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    //region HANDLER DEVICE CALLBACKS
    @Override
    public void onDeviceConnect(Device d) {
    }

    @Override
    public void onDeviceNotAvailable(Device d) {
        // Unknown advertisers expire here: a notified one loses its notification, checked first
        // even if it is also ignored, and an ignored one leaves the ignore list; only stored
        // devices are reported to the client.
        Device notifiedDevice = getNotifiedDeviceByAddress(d.address);
        Device ignoredDevice = getIgnoredDeviceByAddress(d.address);

        Log.d(TAG, "Not available " + d.address);
        if (notifiedDevice != null) { // Even if it's in ignored, use the notify
            removeNotifiedDevice(notifiedDevice);
        } else if (ignoredDevice != null) {
            removeIgnoredDevice(ignoredDevice);
        } else if (servicesManager != null) servicesManager.onBluetoothDeviceNotAvailable(d);
    }

    @Override
    public void onDeviceAvailable(Device d) {
        // Notified or ignored devices are filtered out, so the client hears only about stored
        // devices.
        Device notifiedDevice = getNotifiedDeviceByAddress(d.address);
        Device ignoredDevice = getIgnoredDeviceByAddress(d.address);
        if (notifiedDevice != null) return;
        if (ignoredDevice != null) return;
        if (servicesManager != null) servicesManager.onBluetoothDeviceAvailable(d);
    }

    @Override
    public void onDeviceLowBattery(Device d) {
        // Same filter as onDeviceAvailable before reporting low battery.
        Device notifiedDevice = getNotifiedDeviceByAddress(d.address);
        Device ignoredDevice = getIgnoredDeviceByAddress(d.address);
        if (notifiedDevice != null) return;
        if (ignoredDevice != null) return;
        if (servicesManager != null) servicesManager.onBluetoothLowBattery(d);
    }

    @Override
    public void onDeviceNotLowBattery(Device d) {
        // Same filter before reporting that the battery is no longer low.
        Device notifiedDevice = getNotifiedDeviceByAddress(d.address);
        Device ignoredDevice = getIgnoredDeviceByAddress(d.address);
        if (notifiedDevice != null) return;
        if (ignoredDevice != null) return;
        if (servicesManager != null) servicesManager.onBluetoothNotLowBattery(d);

    }

    @Override
    public void onDeviceWrongTimestamp(Device d) {
        Device notifiedDevice = getNotifiedDeviceByAddress(d.address);
        Device ignoredDevice = getIgnoredDeviceByAddress(d.address);
        if (notifiedDevice != null) return;
        if (ignoredDevice != null) return;
        // A write is already queued; onActionFinish or onActionFail for type 20 clears the flag.
        if (d.writingTimestamp) return;
        setTimestamp(d);
    }

    @Override
    public void onDeviceAttention(Device d) {

    }

    @Override
    public void onDeviceDemoUpdate(Device d) {
        // Demo devices receive no adverts, so each demo update marks them available and pushes
        // them to the client as if an advert had been parsed.
        d.setAvailable();
        if (servicesManager != null) servicesManager.onBluetoothParseAdvertising(d);
    }
    //endregion

    // region METHOD FOR INTERFACE(ACTIVITY)

    public void registerClient(BluetoothServicesManagerCallbacks servicesManager){
        // Replaces any earlier client; callbacks go only to the latest one.
        this.servicesManager = servicesManager;
    }

    /**
     * Switches to low-latency find-device mode; not forced, so with no stored devices the scan
     * stops instead and no hits are reported.
     */
    public void findDeviceStart() {
        Log.i(TAG, "findDeviceStart() - start find device");
        mScanMode = SCAN_MODE_FIND_DEVICE;
        startScanLeDevice();
    }

    /**
     * Returns to background mode after a find-device scan; with no stored devices this stops
     * scanning.
     */
    public void findDeviceStop() {
        Log.i(TAG, "findDeviceStop() - stop find device and start foreground scan");
        mScanMode = SCAN_MODE_BACKGROUND;
        startScanLeDevice();
    }

    /**
     * Defers the screen check by SCREEN_STATE_CHANGE_TIMEOUT; any pending check is cancelled
     * first, so only the latest report runs.
     */
    public void screenOff() {
        if (!hasBLE) return;
        Log.d(TAG, "screenOff() - start timeout");
        // Start the timer
        screenStateChangeHandler.removeCallbacks(screenStateChangeRunnable);
        screenStateChangeHandler.postDelayed(screenStateChangeRunnable, SCREEN_STATE_CHANGE_TIMEOUT);
    }

    /**
     * Cancels a pending screen-off check and runs the check at once; if previousScreenState is
     * still on, the check changes nothing.
     */
    public void screenOn() {
        if (!hasBLE) return;
        Log.d(TAG, "screenOn()");
        screenStateChangeHandler.removeCallbacks(screenStateChangeRunnable);
        screenStateChangeHandler.post(screenStateChangeRunnable);
    }

    /**
     * Forced restart, so scanning runs even with no stored devices; returns early when the mode is
     * already screen-on.
     */
    public void appForeground() {
        if (!hasBLE) return;
        if (mScanMode.equals(SCAN_MODE_SCREEN_ON)) return;
        mScanMode = SCAN_MODE_SCREEN_ON;
        previousScreenState = SCREEN_ON;
        Log.d(TAG, "appForeground() - Restart scanLeDevice");
        startScanLeDevice(true);
    }

    /**
     * Not forced, so scanning stops if no devices are stored; returns early when the mode is
     * already screen-off.
     */
    public void appBackground() {
        if (!hasBLE) return;
        if (mScanMode.equals(SCAN_MODE_SCREEN_OFF)) return;
        previousScreenState = SCREEN_OFF;
        mScanMode = SCAN_MODE_SCREEN_OFF;
        Log.d(TAG, "appBackground() - Restart scanLeDevice");
        startScanLeDevice();
    }

    public interface Callbacks {
        void findDevice(String address, String ble_name);
    }

    /**
     * Writes the local wall-clock time in seconds, little-endian, as action type 20.
     */
    public void setTimestamp(Device d) {
        Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());
        // getOffset returns milliseconds, daylight saving included; dividing by 1000 gives
        // seconds.
        int timeZone_hours = TimeZone.getDefault().getOffset(new Date().getTime())/(1000);
        // UTC epoch seconds plus the offset in seconds; for example 1000 s with an offset of 7200
        // s gives 8200.
        long ts = (mCalendar.getTime().getTime()/1000) + timeZone_hours;

        // Convert the timestamp to a 4 byte big-endian array
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        // The cast keeps the low 32 bits; ByteBuffer writes big-endian, so 0x12345678 becomes 12
        // 34 56 78.
        byteBuffer.putInt((int)ts);
        byte bytesArray_ts[]  = byteBuffer.array();

        // reverse to little-endian
        byte reverseArraybytes[] = new byte[4];
        // reverse[i] = big[3-i], so 12 34 56 78 becomes 78 56 34 12.
        for (int i=3; i>=0; i--) {
            reverseArraybytes[i] = bytesArray_ts[3-i];
        }

        // Set before queuing so onDeviceWrongTimestamp does not queue duplicates while this write
        // is pending.
        d.writingTimestamp = true;
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 20);
        BLEoperation op = new BLEoperation(20);
        op.packet = reverseArraybytes;
        action.addOperation(op);
        // Every request method resolves btDevice from the stored address before queuing;
        // mBluetoothAdapter must be non-null, which holds only when hasBLE is true.
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);
        mActionQueue.add(action);
    }

    /**
     * A single operation carrying the new pin; the result comes back under action type 18.
     */
    public void setPin(Device d, byte[] pin) { // send new pin
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 18);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        BLEoperation setPin = new BLEoperation(18);
        setPin.packet = pin;
        action.addOperation(setPin);
        mActionQueue.add(action);
    }

    /**
     * Six operations run in order: write the new pin, then five reads whose packets onActionFinish
     * forwards as the pairing result.
     */
    public void pairing(Device d, byte[] new_pin) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 22);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        BLEoperation setPin = new BLEoperation(18);
        setPin.packet = new_pin;
        action.addOperation(setPin);
        action.addOperation(new BLEoperation(17));
        action.addOperation(new BLEoperation(28));
        action.addOperation(new BLEoperation(12));
        action.addOperation(new BLEoperation(13));
        action.addOperation(new BLEoperation(16));
        mActionQueue.add(action);
    }

    /**
     * A single read; its packet reaches onBluetoothGetPin.
     */
    public void getPin(Device d) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 17);
        action.addOperation(new BLEoperation(17));
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);
        mActionQueue.add(action);
    }

    /**
     * Builds an in-memory device with fixed sample readings and id -1; it is never written to the
     * database, so a reload through loadDevicesFromDB drops it.
     */
    public void addDemoDevice() {
        Log.d(TAG, "addDemoDevice()");
        Device demoDevice = new Device();
        demoDevice.id = -1;
        demoDevice.name = getString(R.string.demo);
        demoDevice.scheduler1_name = getString(R.string.scheduler1);
        demoDevice.scheduler2_name = getString(R.string.scheduler2);
        demoDevice.scheduler3_name = getString(R.string.scheduler3);
        demoDevice.scheduler4_name = getString(R.string.scheduler4);
        demoDevice.serial_number = "000000";
        demoDevice.type = 0;
        demoDevice.eco = 1;
        demoDevice.humidity = 17;
        demoDevice.t_ambient = 22.4f;
        demoDevice.t_wall = 17.0f;
        demoDevice.t_set = 21.5f;
        demoDevice.rssi = -60;
        demoDevice.demo = true;
        demoDevice.mode = 2;
        demoDevice.startDemo();
        demoDevice.setDeviceListener(this);
        devices.add(demoDevice);
    }

    /**
     * Persists the device, takes the id the database returns, adds it to the live list and
     * restarts scanning, which now has at least one device.
     */
    public void addDevice(Device d) {
        Log.i(TAG, "addDevice() - add device");
        d.type=0;
        // The id returned by create is narrowed to int.
        d.id = (int) new DeviceTable(mContext).create(d);
        devices.add(d);
        startScanLeDevice();
    }

    /**
     * A full reload also resets the ignore list and restarts scanning.
     */
    public void loadDevices() {
        Log.i(TAG, "loadDevice() - reload devices");
        loadDevicesFromDB();
    }

    public void setSetPoint(Device d, byte[] set_point) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 3);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);
        BLEoperation op = new BLEoperation(3);
        op.packet = set_point;
        action.addOperation(op);
        mActionQueue.add(action);
    }

    /**
     * Settings and gsm_settings always go first as operations 0 and 1, which the result callbacks
     * forward; the network and pin operations follow only when compareFwString returns 0 or -1,
     * e.g. "0.1.0" gives -1 and adds them, while "0.0.4" gives 1 and skips them.
     */
    public void setSettings(Device d, byte[] settings, byte[] gsm_settings, byte[] wifiName, byte[] wifiPass, byte[] pinCode, byte[] mqttHost, byte[] mqttPort, byte[] mqttUser, byte[] mqttPass) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 19);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);
        BLEoperation op = new BLEoperation(19);
        op.packet = settings;
        action.addOperation(op);
        BLEoperation op_gsm = new BLEoperation(25);
        op_gsm.packet = gsm_settings;
        action.addOperation(op_gsm);

        if (compareFwString(d.fwVersion,"0.0.5") <= 0) {
            BLEoperation wifiNameOperation = new BLEoperation(30);
            wifiNameOperation.packet = wifiName;
            action.addOperation(wifiNameOperation);

            BLEoperation wifiPassOperation = new BLEoperation(31);
            wifiPassOperation.packet = wifiPass;
            action.addOperation(wifiPassOperation);

            BLEoperation pinCodeOperation = new BLEoperation(32);
            pinCodeOperation.packet = pinCode;
            action.addOperation(pinCodeOperation);

            // The MQTT host is sent only when the device type is 2; the other fields are sent for
            // any type.
            if (d.type == 2) {
                BLEoperation mqttHostOperation = new BLEoperation(33);
                mqttHostOperation.packet = mqttHost;
                action.addOperation(mqttHostOperation);
            }

            BLEoperation mqttPortOperation = new BLEoperation(34);
            mqttPortOperation.packet = mqttPort;
            action.addOperation(mqttPortOperation);

            BLEoperation mqttUserOperation = new BLEoperation(35);
            mqttUserOperation.packet = mqttUser;
            action.addOperation(mqttUserOperation);

            BLEoperation mqttPassOperation = new BLEoperation(36);
            mqttPassOperation.packet = mqttPass;
            action.addOperation(mqttPassOperation);
        }

        mActionQueue.add(action);
    }

    /**
     * Routed by action type 26 to the set-GSM success or failure callback.
     */
    public void setGsmSettings(Device d, byte[] gsmSettings) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 26);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);
        BLEoperation op = new BLEoperation(27);
        op.packet = gsmSettings;
        action.addOperation(op);
        mActionQueue.add(action);
    }

    public void setEco(Device d, byte[] eco) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 5);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);
        BLEoperation op = new BLEoperation(5);
        op.packet = eco;
        action.addOperation(op);
        mActionQueue.add(action);
    }

    /**
     * The pin travels in the same operation that confirms the reset.
     */
    public void factoryReset(Device d, byte[] pin) { // send pin and factory reset
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 27);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);
        BLEoperation confirmFactoryReset = new BLEoperation(37);
        confirmFactoryReset.packet = pin;
        action.addOperation(confirmFactoryReset);
        mActionQueue.add(action);
    }

    public void setMode(Device d, byte[] mode) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 6);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);
        BLEoperation op = new BLEoperation(6);
        op.packet = mode;
        action.addOperation(op);
        mActionQueue.add(action);
    }

    public void setScheduler(Device d, byte[] scheduler) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 7);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);
        BLEoperation op = new BLEoperation(7);
        op.packet = scheduler;
        action.addOperation(op);
        mActionQueue.add(action);
    }

    /**
     * Two operations in order; on success onActionFinish for type 10 runs a one-second find-device
     * scan before telling the client to start DFU.
     */
    public void startDfu(Device d) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 10);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        BLEoperation bootModeOp = new BLEoperation(10);
        action.addOperation(bootModeOp);

        BLEoperation startDFUOp = new BLEoperation(11);
        startDFUOp.packet = new byte[2];
        startDFUOp.packet[0] = 0x01;
        startDFUOp.packet[1] = 0x04;
        action.addOperation(startDFUOp);
        mActionQueue.add(action);
    }

    /**
     * Only the second step of startDfu, with the same packet and the same one-second scan on
     * success.
     */
    public void writeDfuControlPoint(Device d) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 11);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        BLEoperation startDFUOp = new BLEoperation(11);
        startDFUOp.packet = new byte[2];
        startDFUOp.packet[0] = 0x01;
        startDFUOp.packet[1] = 0x04;
        action.addOperation(startDFUOp);
        mActionQueue.add(action);
    }

    /**
     * Queued from onScanResult when the daily read is due, as well as by clients.
     */
    public void getSchedulers(Device d) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 8);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        BLEoperation getSchedulerOp = new BLEoperation(8);
        action.addOperation(getSchedulerOp);
        mActionQueue.add(action);
    }

    public void setSchedulers(Device d, byte[] schedulers) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 9);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        BLEoperation setSchedulersOp = new BLEoperation(9);
        setSchedulersOp.packet = schedulers;
        action.addOperation(setSchedulersOp);
        mActionQueue.add(action);
    }

    public void getName(Device d) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 12);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        BLEoperation getNameOp = new BLEoperation(12);
        action.addOperation(getNameOp);
        mActionQueue.add(action);
    }

    public void setName(Device d, byte[] name) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 21);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        BLEoperation setNameOp = new BLEoperation(21);
        setNameOp.packet = name;
        action.addOperation(setNameOp);
        mActionQueue.add(action);
    }

    public void getSerialNumber(Device d) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 13);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        BLEoperation getSerialNumberOp = new BLEoperation(13);
        action.addOperation(getSerialNumberOp);
        mActionQueue.add(action);
    }

    public void getFwVersion(Device d) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 14);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        BLEoperation getFwVersionOp = new BLEoperation(14);
        action.addOperation(getFwVersionOp);
        mActionQueue.add(action);
    }

    public void getHwVersion(Device d) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 15);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        BLEoperation getHwVersionOp = new BLEoperation(15);
        action.addOperation(getHwVersionOp);
        mActionQueue.add(action);
    }

    public void getModel(Device d) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 16);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        BLEoperation getModelVersionOp = new BLEoperation(16);
        action.addOperation(getModelVersionOp);
        mActionQueue.add(action);
    }

    /**
     * Four reads whose packets onActionFinish hands over in this order; also queued from
     * onScanResult when the six-hour check is due.
     */
    public void getSettings(Device d) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 23);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        action.addOperation(new BLEoperation(14));
        action.addOperation(new BLEoperation(15));
        action.addOperation(new BLEoperation(16));
        action.addOperation(new BLEoperation(29));
        mActionQueue.add(action);
    }

    public void getGsmSettings(Device d) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 25);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        action.addOperation(new BLEoperation(26));
        mActionQueue.add(action);
    }

    /**
     * Two operations; only the first operation's packet reaches onBluetoothGetLogs.
     */
    public void getLogs(Device d) {
        BLEaction action = new BLEaction(mContext, System.currentTimeMillis(), d, 24);
        d.btDevice = mBluetoothAdapter.getRemoteDevice(d.address);

        action.addOperation(new BLEoperation(22));
        BLEoperation watchdogLogs = new BLEoperation(23);
        watchdogLogs.packet = new byte[2];
        watchdogLogs.packet[0] = 0x00;
        watchdogLogs.packet[1] = (byte) 0xAA;
        action.addOperation(watchdogLogs);
        mActionQueue.add(action);
    }

    //endregion METHOD FOR INTERFACE(ACTIVITY)

    public interface BluetoothServicesManagerCallbacks {
        /**
         * Each read or write result has a success and a failure callback, chosen by action type in
         * onActionFinish and onActionFail; this first one reports find-device hits for addresses
         * not already stored.
         */
        void onBluetoothFoundDevice(String ble_name, String address);
        void onBluetoothDeviceAvailable(Device d);
        void onBluetoothDeviceNotAvailable(Device d);
        void onBluetoothParseAdvertising(Device d);
        void onBluetoothGetSerialNumber(Device d, byte[] packet);
        void onBluetoothGetSerialNumberFail(Device d);
        void onBluetoothGetFwVersion(Device d, byte[] packet);
        void onBluetoothGetFwVersionFail(Device d);
        void onBluetoothGetHwVersion(Device d, byte[] packet);
        void onBluetoothGetHwVersionFail(Device d);
        void onBluetoothGetModelVersion(Device d, byte[] packet);
        void onBluetoothGetModelVersionFail(Device d);
        void onBluetoothSetSetPoint(Device d, byte[] packet);
        void onBluetoothReadSchedulers(Device d, byte[] packet);
        void onBluetoothNotReadSchedulers(Device d);
        void onBluetoothSavedSchedulers(Device d, byte[] packet);
        void onBluetoothNotSavedSchedulers(Device d);
        void onBluetoothSetScheduler(Device d, byte[] packet);
        void onBluetoothSetMode(Device d, byte[] packet);
        void onBluetoothSetEco(Device d, byte[] packet);
        void onBluetoothSetSettings(Device d, byte[] packet, byte[] packet2);
        void onBluetoothNotSetSettings(Device d, byte[] packet, byte[] packet2);
        void onBluetoothNotSetSetPoint(Device d, byte[] packet);
        void onBluetoothNotSetScheduler(Device d, byte[] packet);
        void onBluetoothNotSetMode(Device d, byte[] packet);
        void onBluetoothNotSetEco(Device d, byte[] packet);
        void onBluetoothNotLowBattery(Device d);
        void onBluetoothLowBattery(Device d);
        void onBluetoothDfuStart(Device d);
        void onBluetoothDfuStartFail(Device d);
        void onBluetoothGetName(Device d, byte[] packet);
        void onBluetoothGetNameFail(Device d);
        void onBluetoothSetName(Device d);
        void onBluetoothNotSetName(Device d);
        void onBluetoothGetSettings(Device d, byte[] packet, byte[] packet2, byte[] packet3, byte[] packet4);
        void onBluetoothNotGetSettings(Device d);
        void onBluetoothCharacteristicNotification(Device d);
        void onBluetoothGetLogs(Device d, byte[] packet);
        void onBluetoothNotGetLogs(Device d);
        void onBluetoothGetGsmSettings(Device d, byte[] packet);
        void onBluetoothNotGetGsmSettings(Device d);
        void onBluetoothSetGsmSettings(Device d, byte[] packet);
        /**
         * Arguments are the packets of pairing operations 1 to 5, in queue order.
         */
        void onBluetoothPairing(Device d, byte[] pairing_key1, byte[] pairing_key2, byte[] name, byte[] serialNumber, byte[] modelVersion);
        void onBluetoothNotPairing(Device d);
        void onBluetoothGetPin(Device d, byte[] pairing_key);
        void onBluetoothNotGetPin(Device d);
        void onBluetoothSetPin(Device d, byte[] packet);
        void onBluetoothNotSetPin(Device d);
        void onBluetoothNotSetGsmSettings(Device d, byte[] packet);
        void onBluetoothFactoryResetFailed(Device d);
        void onBluetoothFactoryResetSuccess(Device d);
    }
}
