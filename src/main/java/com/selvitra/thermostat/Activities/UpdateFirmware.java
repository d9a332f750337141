/*
 * Runs a firmware update for one thermostat. The device id and the installed version arrive in the
 * launching intent. Once the service is connected, the activity asks the services manager for the
 * latest firmware and compares versions; if the remote one is newer, it shows the change log and
 * an install button. Installing either downloads a zip and flashes it over Bluetooth with the
 * Nordic DFU library, or starts a Wi-Fi OTA and then confirms it by reading the device settings
 * back. Replies arrive through overridden callbacks filtered by device. The flags dfuStarted,
 * otaStarted and brickWorkaroundExecuted and the counter countFail record which stage is running,
 * so replies outside that stage are ignored or retried.
 */
package com.selvitra.thermostat.Activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvitra.thermostat.Activities.BaseActivities.BaseNavigationActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.Spinner;
import com.selvitra.thermostat.services.BLE.DfuService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONArray;

public class UpdateFirmware extends BaseNavigationActivity {
    /**
     * Value stored in status when the check finds nothing newer; status starts at -1, so the
     * spinner's onDone shows the up-to-date text only after this value is set.
     */
    private static final int STATUS_ALREADY_UP_TO_DATE = 0;
    /**
     * Caps the settings retries in onNotGetSettings: countFail is incremented before the test
     * countFail <= 7, so failures 1 to 7 each send a new request and the 8th shows the error.
     */
    private static final int MAX_FAIL_COUNT = 7;
    private TextView cancelButton;
    private TextView spinnerString;
    private Spinner spinner;

    private TextView newFwTitle;
    private TextView newFwSubTitle;
    private RelativeLayout changeLogContainer;
    private ListView changeLogDescriptionList;
    private TextView installButton;

    private RelativeLayout progressContainer;
    private TextView progressString;
    private ProgressBar progressBar;

    private int device_id = 0;
    /**
     * Installed version taken from the intent; it is the first argument to compareFwString when
     * deciding whether an update exists.
     */
    private String fw_version = "0.0";
    private String newFwVersion = "0.0";
    /**
     * Written by onFirmwareDownloaded and read by onDfuStart as the zip to flash; stays empty
     * until a download has been saved.
     */
    private String newFwFilePath = "";
    /**
     * File list from the latest-firmware reply, handed unchanged to startOTAwifi for the Wi-Fi
     * update.
     */
    private JSONArray files = new JSONArray();
    private int status = -1;
    /**
     * Failed settings requests in the current OTA; reset to 0 by checkNewFirmware, onStartOTAwifi
     * and onGetSettings.
     */
    private int countFail = 0;
    private String actualVersion = "";

    /**
     * ChangeLogAdapter reads this field on every call, so replacing the list and notifying the
     * adapter is enough to show new entries.
     */
    private List<String> changeLogDescription = new ArrayList<>();
    private ChangeLogAdapter changeLogAdapter = new ChangeLogAdapter(this);

    /**
     * True while a Bluetooth DFU is running; onDeviceNotAvailable uses it to suppress the base
     * handling for this device.
     */
    private boolean dfuStarted = false;
    /**
     * True between onStartOTAwifi and the final settings reply; onGetSettings and onNotGetSettings
     * return early while it is false.
     */
    private boolean otaStarted = false;
    /**
     * Marks that the single DFU retry is in progress, so a second failure shows the error instead
     * of retrying again.
     */
    private boolean brickWorkaroundExecuted = false;

    /**
     * Created in onCreate and used to delay the mDNS search after a local-broker disconnect.
     */
    Handler startMdnsHandler;
    Runnable startMdnsRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        drawerMenuDisabled();
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.activity_update_firmware);
        toolbar.setBackgroundColor(0xCC000000);

        TAG = "UpdateFirmware";

        // The default 0 stands for a missing extra, so an id of 0 closes the activity.
        device_id = getIntent().getIntExtra("device_id", 0);
        if (device_id == 0) {
            Log.e(TAG, "onCreate() - device_id is 0");
            finish();
        }

        if (!getIntent().hasExtra("fw_version")) {
            Log.e(TAG, "onCreate() - fw_version is NULL");
            finish();
        }

        fw_version = getIntent().getStringExtra("fw_version");
        actualVersion = getIntent().getStringExtra("version");

        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        spinnerString = findViewById(R.id.spinner_string);

        setTitle(getString(R.string.firmware_update));

        spinner = findViewById(R.id.spinner);
        spinner.setRetryString(getString(R.string.retry));
        spinner.setCancelString(getString(R.string.cancel));
        spinner.setVisibility(View.VISIBLE);
        spinner.setCancelString(getString(R.string.cancel));
        // The spinner drives the waiting and result states: it spins while checking and ends in
        // done or error, which enables the retry and cancel actions.
        spinner.setSpinnerListener(new Spinner.SpinnerListener() {
            @Override
            public void onReady() {
                spinner.startSpinning();
            }

            @Override
            public void onExpanded() {

            }

            @Override
            public void onDone() {
                if (status == STATUS_ALREADY_UP_TO_DATE) {
                    spinnerString.setText(getString(R.string.fw_already_up_to_date));
                }
            }

            @Override
            public void onCancel() {
                onBackPressed();
            }

            // Retry runs the whole check again, which also resets countFail.
            @Override
            public void onRetry() {
                spinner.startSpinning();
                checkNewFirmware();
            }
        });

        installButton = findViewById(R.id.install_button);
        newFwTitle = findViewById(R.id.new_fw_title);
        newFwSubTitle = findViewById(R.id.new_fw_subtitle);

        changeLogContainer = findViewById(R.id.change_log_container);
        changeLogDescriptionList = findViewById(R.id.change_log_description_list);

        progressString = findViewById(R.id.progress_string);
        progressBar = findViewById(R.id.progress_bar);

        progressContainer = findViewById(R.id.progress_container);

        // The adapter starts with the empty initial list and fills when a newer version is
        // reported.
        changeLogAdapter.notifyDataSetChanged();
        changeLogDescriptionList.setAdapter(changeLogAdapter);

        // All update views start hidden; onGetLastFirmwareVersion reveals them only when a newer
        // version exists, so the install button cannot be pressed before device and newFwVersion
        // are set.
        installButton.setVisibility(View.INVISIBLE);
        newFwTitle.setVisibility(View.INVISIBLE);
        newFwSubTitle.setVisibility(View.INVISIBLE);
        changeLogContainer.setVisibility(View.INVISIBLE);
        progressContainer.setVisibility(View.INVISIBLE);

        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installButton.setVisibility(View.INVISIBLE);
                newFwTitle.setVisibility(View.VISIBLE);
                newFwSubTitle.setVisibility(View.INVISIBLE);
                changeLogContainer.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.VISIBLE);
                progressString.setVisibility(View.INVISIBLE);
                // The bar stays indeterminate until the first DFU onProgressChanged switches it to
                // a percentage.
                progressBar.setIndeterminate(true);

                spinner.setVisibility(View.INVISIBLE);

                // Device types 0 and 2 download the firmware first, type 1 goes straight to OTA
                switch (device.type) {
                    case 0:
                        newFwTitle.setText(String.format(getString(R.string.downloading_fw), newFwVersion));
                        servicesManager.downloadFirmware(device, newFwVersion);
                        return;
                    case 1:
                        break;
                    case 2:
                        newFwTitle.setText(String.format(getString(R.string.downloading_fw), newFwVersion));
                        servicesManager.downloadFirmware(device, newFwVersion);
                        return;
                    default:
                        return;
                }

                // Only type 1 reaches this line: it starts the OTA at once. Types 0 and 2 install
                // once the download is written (onFirmwareDownloaded), and any other type has
                // already returned, leaving the progress view shown.
                newFwTitle.setText(String.format(getString(R.string.installing_firmware_version), newFwVersion));
                servicesManager.startOTAwifi(device, newFwVersion, files);
            }
        });

        // Registered here and unregistered in onDestroy, so DFU progress is received only while
        // this activity exists.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);

        startMdnsHandler = new Handler();
        // Posted by onStartOTAwifi 30 s after the local broker is disconnected, to start the
        // search that ends in onDeviceFound or onOldDeviceFound.
        startMdnsRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onStartOTAwifi() - start mDNS listener");
                servicesManager.findConnectDeviceStart();
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Goes back to the settings screen of the same device without a transition animation.
        Intent intent = new Intent(this, DeviceSettingsActivity.class);
        intent.putExtra("device_id", device_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        backPressed(intent);
    }

    @Override
    protected boolean toolbarBackPressed() {
        return true;
    }

    @Override
    protected void onDestroy() {
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        super.onDestroy();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        Log.d(TAG, "onServiceConnected()");

        // device is available only after the service connects; every callback below compares
        // incoming devices against it, by id or by serial number.
        device = servicesManager.getDeviceById(device_id);

        if (device == null) {
            Log.e(TAG, "onServiceConnected() - device is NULL");
            finish();
            return;
        }

        // Same target as onBackPressed, stored for the base class.
        backIntent = new Intent(this, DeviceSettingsActivity.class);
        backIntent.putExtra("device_id", device_id);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // A low_batt value of 1 ends the flow with an error before any version check.
        if (device.low_batt == 1) {
            deviceLowBattery();
        }
        else {
            checkNewFirmware();
        }
    }

    /**
     * Starts the version check; the result is handled by onGetLastFirmwareVersion or
     * onNotGetLastFirmwareVersion.
     */
    private void checkNewFirmware() {
        countFail = 0;
        // Without a services manager nothing can be checked, so the screen returns to the device
        // settings.
        if (servicesManager == null) {
            onBackPressed();
            return;
        }
        spinnerString.setText(getString(R.string.checking_new_firmware));
        progressContainer.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

        servicesManager.getLastFirmwareVersion(device);
    }

    private void deviceLowBattery() {
        spinnerString.setText(getString(R.string.device_batt_low_for_upgrade_fw));
        progressContainer.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        spinner.error();
    }

    @Override
    public void onGetLastFirmwareVersion(Device d, String firmwareVersion, List<String> changeLogDescription, long dimension, JSONArray files) {
        // Replies for other devices are ignored.
        if (d.id != device.id) {
            return;
        }

        newFwVersion = firmwareVersion;
        this.files = files;

        // compareFwString returns a positive value when its second argument is newer; for example
        // "1.2" against "1.3" gives 1, so the update views are shown.
        if (compareFwString(fw_version, newFwVersion) > 0) {
            spinner.stopSpinning();
            spinner.setVisibility(View.INVISIBLE);

            // The field is replaced before the adapter is notified, because the adapter reads the
            // field directly.
            this.changeLogDescription = changeLogDescription;
            changeLogAdapter.notifyDataSetChanged();
            changeLogDescriptionList.setAdapter(changeLogAdapter);

            newFwTitle.setText(getString(R.string.new_firmware_version_available, newFwVersion));
            newFwSubTitle.setText(getString(R.string.dimension, fwDimensionToString(dimension)));

            changeLogContainer.setVisibility(View.VISIBLE);
            installButton.setVisibility(View.VISIBLE);
            newFwTitle.setVisibility(View.VISIBLE);
            newFwSubTitle.setVisibility(View.VISIBLE);
            spinnerString.setVisibility(View.INVISIBLE);
        }
        else {
            // Reached for equal or older versions and for unparsable ones, since compareFwString
            // returns -1 on any exception.
            status = STATUS_ALREADY_UP_TO_DATE;
            spinner.done();
        }
    }

    @Override
    public void onNotGetLastFirmwareVersion(Device d) {
        if (d.id != device.id) {
            return;
        }
        spinnerString.setText(getString(R.string.error_check_firmware));
        progressContainer.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        spinner.error();
    }

    @Override
    public void onFirmwareDownloaded(Device d, String fileName, byte[] data) {
        if (d.id != device.id) {
            return;
        }

        Log.d(TAG, "onFirmwareDownloaded()");

        try {
            // MODE_PRIVATE replaces any earlier file of the same name in the app's private files
            // directory.
            FileOutputStream fos = openFileOutput(fileName + ".zip", Context.MODE_PRIVATE);

            fos.write(data);
            fos.flush();
            fos.close();

            // getFilesDir is the directory openFileOutput writes to, so this path points at the
            // file just saved.
            newFwFilePath = new File(getApplicationContext().getFilesDir(), fileName + ".zip").getAbsolutePath();

            Log.d(TAG, "onFirmwareDownloaded() - write file " + newFwFilePath);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "onFirmwareDownloaded() - catch an error");
            onFirmwareNotDownloaded(d);
            return;
        }

        newFwTitle.setText(String.format(getString(R.string.installing_firmware_version), newFwVersion));

        // newFwFilePath must be set before this call, because onDfuStart reads it when building
        // the DFU request.
        servicesManager.startDfu(d);
    }

    @Override
    public void onFirmwareNotDownloaded(Device d) {
        if (d.id != device.id) {
            return;
        }

        spinner.setVisibility(View.VISIBLE);
        spinnerString.setText(getString(R.string.error_check_firmware));
        progressContainer.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        newFwTitle.setVisibility(View.INVISIBLE);
        spinner.error();
    }

    /**
     * Compares dotted numeric versions with an inverted sign: -1 when a is newer, 1 when b is
     * newer, 0 when equal. Components are compared as integers, so "1.10" is newer than "1.9".
     */
    private int compareFwString(String a, String b) {
        try {
            String[] arrayA = a.split("\\.");
            String[] arrayB = b.split("\\.");

            int l = Math.min(arrayA.length, arrayB.length);

            int i;

            for (i = 0; i < l; i++) {
                if (Integer.valueOf(arrayA[i]) > Integer.valueOf(arrayB[i])) {
                    return -1;
                }

                if (Integer.valueOf(arrayA[i]) < Integer.valueOf(arrayB[i])) {
                    return 1;
                }
            }

            int vA1;
            int vB1;

            if (i < arrayA.length) {
                vA1 = Integer.valueOf(arrayA[i]);
            }
            else {
                vA1 = 0;
            }

            if (i < arrayB.length) {
                vB1 = Integer.valueOf(arrayB[i]);
            }
            else {
                vB1 = 0;
            }

            if (vA1 > vB1) {
                return -1;
            } else if (vA1 < vB1) {
                return 1;
            } else {
                return 0;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "compareFwString() - catch an error");
            // A non-numeric component lands here and reports a as newer, which the callers treat
            // as no update, or as an installed version that is correct.
            return -1;
        }
    }

    /**
     * Converts a byte count to KB with one decimal, or to MB from 1024 KB up: 1536 bytes gives
     * "1.5 KB" and 3145728 bytes gives "3.0 MB". String.format uses the default locale, so the
     * decimal separator may vary.
     */
    private String fwDimensionToString(long dimension) {
        float dimensionKB = (float) dimension / 1024;
        float dimensionMB;

        if (dimensionKB < 1024) {
            return String.format("%.1f KB", dimensionKB);
        }
        else {
            dimensionMB = dimensionKB / 1024;
            return String.format("%.1f MB", dimensionMB);
        }
    }

    @Override
    public void onStartOTAwifi(Device d) {
        if (d.id != device.id) {
            return;
        }

        Log.i(TAG, "onStartOTAwifi() - OTA started!");
        // Opens the window in which settings replies count as the OTA result.
        otaStarted = true;
        device.ignored = true;

        // Stops any device search already running before a new one may be started.
        servicesManager.findConnectDeviceStop();

        // Controllo che sia atualo il broker locale per connettere il dispositivo
        if (device.mqttClientManager != null) {
            // A currentBroker value of 1 is logged as the local broker; the device is
            // disconnected, and it is found again later through the delayed mDNS search.
            if (device.mqttClientManager.currentBroker == 1) {
                Log.d(TAG, "onStartOTAwifi() - Local broker: disconnect device");
                device.mqttClientManager.disconnect();

                startMdnsHandler.postDelayed(startMdnsRunnable, 30000);
            }
            else {
                Log.d(TAG, "onStartOTAwifi() - Remote broker: start asking config");
                // Over the remote broker, completion is detected by requesting the settings and
                // comparing versions in onGetSettings.
                countFail = 0;
                servicesManager.getSettings(device);
            }
        }
    }

    @Override
    public void onDeviceFound(Device d) {
        // Matches by serial number, because the found device is a separate object from device.
        if (!d.serial_number.equals(device.serial_number)) {
            return;
        }

        servicesManager.findConnectDeviceStop();

        // Copies the newly discovered broker address, name and SSID onto device and stores them
        // with DeviceTable before reconnecting.
        device.localBrokerAddress = d.localBrokerAddress;
        device.setAvailable();

        device.name = d.name;
        device.ssid = d.ssid;

        new DeviceTable(this).updateById(device);

        device.updating = true;
        // Reconnects with 1, the same value onStartOTAwifi treats as the local broker.
        device.mqttClientManager.reconnect(1);
    }

    @Override
    public void onOldDeviceFound(Device d) {
        // Same handling as onDeviceFound.
        if (!d.serial_number.equals(device.serial_number)) {
            return;
        }

        servicesManager.findConnectDeviceStop();

        device.localBrokerAddress = d.localBrokerAddress;
        device.setAvailable();

        device.name = d.name;
        device.ssid = d.ssid;

        new DeviceTable(this).updateById(device);

        device.updating = true;
        device.mqttClientManager.reconnect(1);
    }

    @Override
    public void onNotStartOTAwifi(Device d) {
        if (d.id != device.id) {
            return;
        }
        // Clearing the flag makes later settings replies for this OTA be ignored.
        otaStarted = false;
        Log.e(TAG, "onStartOTAwifi() - OTA NOT started!");
        // runOnUiThread makes the view changes run on the main thread, whatever thread the
        // callback is called on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(View.VISIBLE);
                spinnerString.setText(getString(R.string.error_check_firmware));
                progressContainer.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                newFwTitle.setVisibility(View.INVISIBLE);
                spinner.error();
            }
        });
    }

    @Override
    public void onGetSettings(Device d, String swVersion, final String hwVersion, String wifiVersion) {
        if (d.id != device.id) {
            return;
        }

        // Settings replies outside an OTA belong to other screens' flows and are ignored here.
        if (!otaStarted) {
            return;
        }

        countFail = 0;
        otaStarted = false;
        device.ignored = false;

        Log.i(TAG, "onGetSettings() - OTA finished");
        Log.i(TAG, "onGetSettings() - new FW: " + newFwVersion + " actual FW: " + swVersion);
        // A result of at least 0 means the reported swVersion is at least newFwVersion: new "2.1"
        // against reported "2.1" gives 0, so success is shown.
        if (compareFwString(newFwVersion, swVersion) >= 0) {
            Log.i(TAG, "onGetSettings() - actual FW version is correct!");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    spinnerString.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.VISIBLE);
                    spinner.done();
                    spinnerString.setText(String.format(getString(R.string.fw_upgraded_to_version), newFwVersion));
                    progressContainer.setVisibility(View.INVISIBLE);
                    newFwTitle.setVisibility(View.INVISIBLE);
                }
            });
        }
        else {
            Log.e(TAG, "onGetSettings() - actual FW version < new FW version");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    spinner.setVisibility(View.VISIBLE);
                    spinnerString.setText(getString(R.string.error_check_firmware));
                    progressContainer.setVisibility(View.INVISIBLE);
                    cancelButton.setVisibility(View.INVISIBLE);
                    newFwTitle.setVisibility(View.INVISIBLE);
                    spinner.error();
                }
            });
        }
    }

    @Override
    public void onNotGetSettings(Device d) {
        Log.e(TAG, "onNotGetSettings()");

        if (d.id != device.id) {
            return;
        }

        if (!otaStarted) {
            return;
        }

        // Incremented before the test; see MAX_FAIL_COUNT for the resulting count of retries.
        ++countFail;

        if (device.mqttClientManager != null) {
            // Only the remote broker is retried; on the local broker, or after the cap is reached,
            // the OTA ends with an error.
            if (device.mqttClientManager.currentBroker != 1 && countFail <= MAX_FAIL_COUNT) {
                Log.e(TAG, "onNotGetSettings() - retry because we are connected to the remote broker");
                servicesManager.getSettings(device);
            }
            else {
                otaStarted = false;
                Log.e(TAG, "onNotGetSettings()");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setVisibility(View.VISIBLE);
                        spinnerString.setText(getString(R.string.error_check_firmware));
                        progressContainer.setVisibility(View.INVISIBLE);
                        cancelButton.setVisibility(View.INVISIBLE);
                        newFwTitle.setVisibility(View.INVISIBLE);
                        spinner.error();
                    }
                });
            }
        }
    }

    /**
     * Supplies the change log entries to the list, reading the activity's current
     * changeLogDescription on every call.
     */
    public class ChangeLogAdapter extends BaseAdapter {
        Context MyContext;

        public ChangeLogAdapter(Context context) {
            MyContext = context;
        }

        @Override
        public int getCount() {
            return changeLogDescription.size();
        }

        @Override
        public String getItem(int position) {
            return changeLogDescription.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Inflates a row only when there is no recycled view to reuse.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.change_log_description_item_layout, viewGroup, false);
            }

            ((TextView) view.findViewById(R.id.description)).setText("• " + changeLogDescription.get(position));

            return view;
        }
    }

    /**
     * Final success state of the Bluetooth path; it shows the same result as a confirmed Wi-Fi
     * OTA.
     */
    private void onTransferCompleted() {
        dfuStarted = false;
        Log.d(TAG, "onTransferCompleted()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinnerString.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
                spinner.done();
                spinnerString.setText(String.format(getString(R.string.fw_upgraded_to_version), newFwVersion));
                progressContainer.setVisibility(View.INVISIBLE);
                newFwTitle.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * After an aborted DFU the screen returns to the version check, so the user can install again.
     */
    public void onUploadCanceled() {
        dfuStarted = false;
        Log.i(TAG, "onUploadCanceled()");
        checkNewFirmware();
    }

    /**
     * Runs the DFU a single time more, computing the same address; the flag makes the next failure
     * final.
     */
    private void brickWorkaround() {
        Log.d(TAG, "brickWorkaround()");
        brickWorkaroundExecuted = true;
        onDfuStart(device);
    }

    /**
     * Starts the Nordic DFU on the device's address plus one, using the zip saved by
     * onFirmwareDownloaded.
     */
    @Override
    public void onDfuStart(Device d) {
        dfuStarted = true;
        Log.i(TAG, "onDfuStart()");
        Log.d(TAG, "onDfuStart() - device address " + d.address);

        // The DFU address is the device address incremented by one
        String deviceAddress = d.address;
        // Expects six colon-separated hex groups; they are processed from the last group to the
        // first so a carry can reach the next group up.
        String[] x = deviceAddress.split(":");
        int[] tmp = {0, 0, 0, 0, 0, 1};
        String retAddress = "";

        for (int i = 5; i >= 0; --i) {
            int y = Integer.parseInt(x[i], 16);
            tmp[i] += y;
            // A group that passes 255 wraps to 0 and carries 1 upward: AA:BB:CC:DD:EE:FF becomes
            // AA:BB:CC:DD:EF:00. A carry out of the first group is dropped.
            if (tmp[i] > 255) {
                tmp[i] = 0;
                if (i > 0) {
                    tmp[i - 1] = 1;
                }
            }

            if (i != 5) {
                retAddress = ":" + retAddress;
            }

            // Each value is 0 to 255, so this yields exactly two lowercase hex digits, such as
            // "0a"; the full address is uppercased afterwards.
            String hexByte = ("00" + String.format("%02x", tmp[i])).substring(2);

            retAddress = hexByte + retAddress;
        }

        String bleAddress = retAddress.toUpperCase();
        Log.d(TAG, "onDfuStart() - DFU address " + bleAddress);

        // Bonding is not kept, and the device name comes from ble_name; DfuService runs the
        // transfer and reports back through mDfuProgressListener.
        DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator(bleAddress).setDeviceName(d.ble_name).setKeepBond(false);
        dfuServiceInitiator.setZip(this.newFwFilePath);

        dfuServiceInitiator.start(this, DfuService.class);
    }

    @Override
    public void onDfuStartFail(Device d) {
        // The flag is cleared before the device check, so a failure for another device also ends
        // this screen's DFU state.
        dfuStarted = false;
        Log.e(TAG, "onDfuStartFail()");

        if (d.id != device.id) {
            return;
        }

        // A failure during the retry is final; a first failure schedules the retry on the main
        // thread instead.
        if (brickWorkaroundExecuted) {
            brickWorkaroundExecuted = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    spinner.setVisibility(View.VISIBLE);
                    spinnerString.setText(getString(R.string.error_check_firmware));
                    spinnerString.setVisibility(View.VISIBLE);
                    progressContainer.setVisibility(View.INVISIBLE);
                    cancelButton.setVisibility(View.INVISIBLE);
                    newFwTitle.setVisibility(View.INVISIBLE);
                    progressContainer.setVisibility(View.INVISIBLE);
                    spinner.error();
                }
            });
        }
        else {
            Log.d(TAG, "onDfuStartFail() - try brick workaround");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    brickWorkaround();
                }
            });
        }
    }

    @Override
    public void onDeviceNotAvailable(Device d) {
        // While a DFU is running, unavailability of this device is expected and is not passed to
        // the base handling.
        if (d.id != device.id || !dfuStarted) {
            super.onDeviceNotAvailable(d);
        }
    }

    /**
     * Receives Nordic DFU events; most of them are only logged, while progress, completion, abort
     * and error change the screen.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.i(TAG, "onDeviceConnecting() - connecting " + deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Log.i(TAG, "onDfuProcessStarting() - starting " + deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Log.i(TAG, "onEnablingDfuMode() - enabling " + deviceAddress);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Log.i(TAG, "onProgressChanged() - changed " + deviceAddress + " " + percent + "%");

            progressString.setVisibility(View.VISIBLE);
            // Switches the bar from the indeterminate state set by the install button to the
            // reported percentage.
            progressBar.setIndeterminate(false);
            progressBar.setProgress(percent);
            progressString.setText(percent + "%");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.i(TAG, "onFirmwareValidating() - validating " + deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.i(TAG, "onDfuProcessStarting() - start " + deviceAddress);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.i(TAG, "onDfuCompleted() - completed " + deviceAddress);
            // A successful transfer clears the retry flag, so a later update may use the retry
            // again.
            brickWorkaroundExecuted = false;
            // After 200 ms shows success and cancels notification 283.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTransferCompleted();
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(283);
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.i(TAG, "onDfuAborted() - aborted " + deviceAddress);
            Handler handler = new Handler();
            // After 200 ms restarts the version check and cancels notification 283.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onUploadCanceled();
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(283);
                }
            }, 200);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // An error during the retry shows the final error at once and cancels notification 283
            // after 200 ms; a first error retries the DFU after 200 ms.
            if (brickWorkaroundExecuted) {
                brickWorkaroundExecuted = false;
                dfuStarted = false;
                spinner.setVisibility(View.VISIBLE);
                spinnerString.setText(getString(R.string.error_check_firmware));
                spinnerString.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                newFwTitle.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.INVISIBLE);
                spinner.error();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(283);
                    }
                }, 200);
            }
            else {
                Log.d(TAG, "DFU - onError(): try brick workaround in 200ms");
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        brickWorkaround();
                    }
                }, 200);
            }
        }
    };
}
