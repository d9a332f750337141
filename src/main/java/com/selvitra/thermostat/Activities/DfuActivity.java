/*
 * Runs a firmware update for one device and shows its progress. onCreate reads the device id from
 * the launching intent, and onServiceConnected turns that id into a Device before init binds the
 * views and registers the DFU progress listener, so no view or listener exists until the services
 * manager has connected. A tap on upload hands the device to servicesManager.startDfu. onDfuStart
 * derives the bootloader address, picks the firmware zip from Downloads and starts DfuService,
 * whose progress callbacks then update the bar, the status texts and the toasts.
 */
package com.selvitra.thermostat.Activities;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitra.thermostat.Activities.BaseActivities.BaseNavigationActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.services.BLE.DfuService;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuActivity extends BaseNavigationActivity {
	private Button mUploadButton;
	private ProgressBar mProgressBar;
	private TextView mTextPercentage;
	private TextView mTextUploading;
    /**
     * Zero means no id was passed: getIntExtra returns the default 0 when "ID" is absent, and
     * onCreate finishes on that value.
     */
    private int device_id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        drawerMenuDisabled();
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_dfu);
        TAG = "DfuActivity";

        device_id = getIntent().getIntExtra("ID", 0);
        // finish() does not return, so any code added after this block would still run for a
        // missing id.
        if ( device_id == 0 ) {
            Log.e(TAG, "onCreate() - device_id is 0");
            finish();
        }
	}

    @Override
    public void onBackPressed() {
        // Built from device_id rather than device, since device stays null until the services
        // manager has connected.
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra("ID", device_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        backPressed(intent);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        Log.d(TAG, "onServiceConnected()");
        // device is inherited from the base activity, and onDfuStart and onUploadClicked both
        // depend on it being set here.
        device = servicesManager.getDeviceById(device_id);
        if ( device == null ) {
            Log.e(TAG, "onServiceConnected() - device is NULL");
            finish();
            return;
        }
        // Mirrors the intent built in onBackPressed, so the base navigation returns to the
        // dashboard for this same device.
        backIntent = new Intent(this, DashboardActivity.class);
        backIntent.putExtra("ID", device.id);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Runs only after a valid device is found, so the upload button can never start a DFU with
        // a null device.
        init();
    }

    private void init() {
        // Set the UI
        mUploadButton = (Button) findViewById(R.id.uploadButton);
        mTextPercentage = (TextView) findViewById(R.id.textViewProgress);
        mTextUploading = (TextView) findViewById(R.id.textViewUploading);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUploadClicked();
            }
        });

        // Register the DFU progress listener
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        // The unregister first keeps a repeated onServiceConnected from registering the same
        // listener twice and getting duplicate callbacks.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so that no progress callback reaches views of a
        // destroyed activity.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        super.onDestroy();
    }

    private void clearUI(final boolean uploadCompleted) {
    }

    private void onTransferCompleted() {
        clearUI(true);
        showToast(R.string.dfu_status_completed);
    }

    public void onUploadCanceled() {
        clearUI(false);
        showToast(R.string.dfu_status_aborted);
    }

    private void showErrorMessage(final String message) {
        clearUI(false);
        showToast("Upload failed: " + message);
    }

    private void showToast(final int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    private void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void onUploadClicked() {
        // The same Device later arrives in onDfuStart, which does the actual address and file
        // set-up.
        servicesManager.startDfu(device);
    }

    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // A limit of Integer.MAX_VALUE lists every running service, which are then matched by
        // DfuService's class name.
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Each callback writes to views that init bound, so this listener must not be registered
     * anywhere before init runs.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.i(TAG, "onDeviceConnecting() - connecting " + deviceAddress);
            mTextPercentage.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.i(TAG, "onDfuProcessStarting() - starting " + deviceAddress);
            mTextPercentage.setText(R.string.dfu_status_starting);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.i(TAG, "onEnablingDfuMode() - enabling " + deviceAddress);
            mTextPercentage.setText(R.string.dfu_status_switching_to_dfu);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.i(TAG, "onFirmwareValidating() - validating " + deviceAddress);
            mTextPercentage.setText(R.string.dfu_status_validating);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.i(TAG, "onDfuProcessStarting() - start " + deviceAddress);
            mTextPercentage.setText(R.string.dfu_status_disconnecting);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            Log.i(TAG, "onDfuCompleted() - completed " + deviceAddress);
            mTextPercentage.setText(R.string.dfu_status_completed);
            // The no-argument Handler uses the current thread's looper. The toast and the
            // notification cancel come 200 ms after the status text.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTransferCompleted();

                    // cancel the DFU notification
                    final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(283);
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.i(TAG, "onDfuAborted() - aborted " + deviceAddress);
            mTextPercentage.setText(R.string.dfu_status_aborted);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onUploadCanceled();

                    // cancel the DFU notification
                    final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(283);
                }
            }, 200);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.i(TAG, "onProgressChanged() - changed " + deviceAddress + " " + percent + "%");
            // The bar switches to determinate on the first progress event, so it shows percent
            // only once bytes are moving.
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(percent);
            mTextPercentage.setText(getString(R.string.dfu_status_uploading_msg, percent));
            // A multi-part update, for example partsTotal 2, shows which part is uploading. A
            // single part shows the plain uploading text.
            if (partsTotal > 1)
                mTextUploading.setText(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
            else
                mTextUploading.setText(R.string.dfu_status_uploading);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // The error toast shows at once, and only the notification cancel is delayed.
            showErrorMessage(message);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // cancel the DFU notification
                    final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(283);
                }
            }, 200);
        }
    };


    @Override
    public void onDfuStart(Device device) {
        Log.i(TAG, "onDfuStart()");

        final String deviceAddress = device.address;
        Log.d(TAG, "onDfuStart() - device address " + deviceAddress);
        // The address must be six colon-separated hex pairs. Otherwise parseInt or arr[5] throws.
        String[] arr = deviceAddress.split(":");

        // Adds one to the whole six-byte address from the last byte up, for example
        // AA:BB:CC:DD:EE:FF gives 256 in byte 5, which wraps to 0 and carries, so byte 4 becomes
        // 0xEF and the result is AA:BB:CC:DD:EF:00.
        int[] address = new int[]{0, 0, 0, 0, 0, 1};// starting D.F.U. address
        String strAddr = "";

        for (int i = 5; i >= 0; i--) {
            int d = Integer.parseInt(arr[i], 16);

            address[i] = address[i] + d;
            // A carry out of the first byte is dropped, so FF:FF:FF:FF:FF:FF wraps to
            // 00:00:00:00:00:00.
            if (address[i] > 255) {
                address[i] = 0;
                // carry into the next more significant byte
                if (i > 0) {
                    address[i - 1] = 1;
                }
            }

            // Bytes are handled last to first, so each new pair and its colon go in front of what
            // is already built.
            if (i != 5) {
                strAddr = ":" + strAddr;
            }

            Log.d(TAG, "onDfuStart() - 00" + String.format("%02x", address[i]));
            Log.d(TAG, "onDfuStart() - 00" + String.format("%02x", address[i]).substring(2));
            // %02x already gives two digits for 0–255, so the prefix and substring(2) leave those
            // same two digits.
            strAddr = ("00" + String.format("%02x", address[i])).substring(2) + strAddr;
        }
        String deviceAddressDfu = strAddr;
        // String.format writes lowercase hex, so this turns the result into uppercase.
        deviceAddressDfu = deviceAddressDfu.toUpperCase();
        Log.d(TAG, "onDfuStart() - DFU address " + deviceAddressDfu);

        // setKeepBond(false) asks the library to drop the bond with the device after the update.
        final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddressDfu).setDeviceName(device.ble_name).setKeepBond(false);

        // listFiles returns null when the directory cannot be listed, and then no zip is set.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                Log.e("file", "'" + files[i].getName() + "'");
                // Only a file named exactly app-new.zip is used. The others are just logged.
                if (files[i].getName().equals("app-new.zip")) {
                    starter.setZip(files[i].getAbsolutePath());
                }
            }
        }

        // start the DFU service after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // The application context lets the service start even if this activity has
                // finished during the 600 ms delay.
                starter.start(getApplicationContext(), DfuService.class);
            }
        }, 600);
    }

    @Override
    public void onDfuStartFail(Device device) {
        // A failed start is only logged, and the UI is left unchanged.
        Log.e(TAG, "onDfuStartFail()");
    }
}
