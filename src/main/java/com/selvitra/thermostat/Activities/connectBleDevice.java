/*
 * Pairs a Bluetooth device using a four-digit PIN typed on an on-screen keypad. The device address
 * and BLE name arrive as intent extras, onTapped builds the PIN, and the connect button, wired
 * only once the service is connected, calls servicesManager.pairing. Results come back through
 * onPairing and onNotPairing. On success the device is stored in DeviceTable, devices are
 * reloaded, and the Spinner moves through done, expand and onExpanded, which opens
 * DashboardActivity with the new id. Failures go through showError, which puts the Spinner into an
 * error state whose retry and cancel choices are handled by the SpinnerListener.
 */
package com.selvitra.thermostat.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selvitra.thermostat.Activities.BaseActivities.BaseNavigationActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.KeyboardKey;
import com.selvitra.thermostat.elements.Spinner;

public class connectBleDevice extends BaseNavigationActivity implements KeyboardKey.KeyboardKeyListener {

    TextView cancelButton;
    TextView connectButton;

    TextView bleName;
    TextView pinView;

    KeyboardKey key0;
    KeyboardKey key1;
    KeyboardKey key2;
    KeyboardKey key3;
    KeyboardKey key4;
    KeyboardKey key5;
    KeyboardKey key6;
    KeyboardKey key7;
    KeyboardKey key8;
    KeyboardKey key9;

    Spinner spinner;

    /**
     * Digits typed on the keypad, capped at four by onTapped; it is sent as an int, so "0427"
     * becomes 427.
     */
    String pin = "";
    /**
     * Counts onNotPairing callbacks in a row; at MAX_FAIL (5) an error is shown instead of another
     * attempt. It is reset by onPairing, onCancel and onRetry.
     */
    int countFail = 0;
    private static final int MAX_FAIL = 5;

    /**
     * Starts with only the address and BLE name from the intent; name, serial, token, type and id
     * are filled in by onPairing.
     */
    Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        drawerMenuDisabled();
        super.onCreate(savedInstanceState);

        this.TAG = "ConnectBleDevice";
        this.setContentLayout(R.layout.activity_connect_ble_device);

        this.setTitle(this.getString(R.string.bluetooth_pairing));
        this.hideNavigationIcon();
        this.toolbar.setBackgroundColor(0xCC000000);

        this.connectButton = (TextView) this.findViewById(R.id.connect_button);
        this.cancelButton = (TextView) this.findViewById(R.id.cancel_button);

        this.bleName = (TextView) this.findViewById(R.id.name);
        this.pinView = (TextView) this.findViewById(R.id.pin);

        this.key0 = (KeyboardKey) this.findViewById(R.id.key0);
        this.key1 = (KeyboardKey) this.findViewById(R.id.key1);
        this.key2 = (KeyboardKey) this.findViewById(R.id.key2);
        this.key3 = (KeyboardKey) this.findViewById(R.id.key3);
        this.key4 = (KeyboardKey) this.findViewById(R.id.key4);
        this.key5 = (KeyboardKey) this.findViewById(R.id.key5);
        this.key6 = (KeyboardKey) this.findViewById(R.id.key6);
        this.key7 = (KeyboardKey) this.findViewById(R.id.key7);
        this.key8 = (KeyboardKey) this.findViewById(R.id.key8);
        this.key9 = (KeyboardKey) this.findViewById(R.id.key9);

        // All ten keys report to this activity's onTapped.
        this.key0.setKeyboardKeyListener(this);
        this.key1.setKeyboardKeyListener(this);
        this.key2.setKeyboardKeyListener(this);
        this.key3.setKeyboardKeyListener(this);
        this.key4.setKeyboardKeyListener(this);
        this.key5.setKeyboardKeyListener(this);
        this.key6.setKeyboardKeyListener(this);
        this.key7.setKeyboardKeyListener(this);
        this.key8.setKeyboardKeyListener(this);
        this.key9.setKeyboardKeyListener(this);

        this.spinner = (Spinner) this.findViewById(R.id.spinner);
        // Kept hidden until a pairing attempt starts.
        this.spinner.setVisibility(View.INVISIBLE);
        this.spinner.setSpinnerListener(new Spinner.SpinnerListener() {
            @Override
            public void onReady() {

            }

            @Override
            public void onDone() {
                // Success chain: onPairing calls done, which leads here to the expand animation,
                // and onExpanded then leaves for the dashboard.
                spinner.expand();
            }

            @Override
            public void onExpanded() {
                Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
                // device.id was set in onPairing from the DeviceTable insert.
                i.putExtra("ID", device.id);
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }

            @Override
            public void onCancel() {
                // Clears the failure count and brings the buttons back so the PIN can be edited
                // and sent again.
                countFail = 0;
                spinner.setVisibility(View.INVISIBLE);
                connectButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRetry() {
                countFail = 0;
                connectButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                // The spinner restarts first; a PIN shorter than four digits then goes straight
                // back to the error state.
                spinner.setVisibility(View.VISIBLE);
                spinner.startSpinning();
                if (pin.length() != 4) {
                    showError();
                    return;
                }

                Log.d(TAG, "onretry()");
                if (servicesManager != null)
                    servicesManager.pairing(device, Integer.parseInt(pin));
                else
                    showError();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cancel button has two roles: with no digits it leaves the screen, otherwise
                // it clears the PIN and relabels itself "decline". onTapped switches the label
                // back to "cancel".
                if (pin.length() == 0) {
                    overridePendingTransition(0, 0);
                    finish();

                } else {

                    pin = "";
                    pinView.setText(pin);

                    cancelButton.setText(getString(R.string.decline));
                }

            }
        });

        this.device = new Device();

        String address = this.getIntent().getExtras().getString("address");
        if (address == null) finish();

        this.device.ble_name = this.getIntent().getExtras().getString("ble_name");
        this.device.address = address;
        if(this.device.ble_name != null)
            this.bleName.setText(this.device.ble_name);

    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        // The connect listener is attached only after the service connects, so taps before then do
        // nothing.
        this.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                spinner.setVisibility(View.VISIBLE);
                spinner.startSpinning();
                if (pin.length() != 4) {
                    showError();
                    return;
                }

                Log.d(TAG, "connectButton()");
                if (servicesManager != null)
                    servicesManager.pairing(device, Integer.parseInt(pin));
                else
                    showError();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not simply finish; it goes through the base class's goToFirstDevice.
        this.goToFirstDevice();
    }

    @Override
    public void onTapped(String key) {
        this.cancelButton.setText(getString(R.string.cancel));

        // Digits after the fourth are ignored, although the cancel label still changes.
        if (pin.length() >= 4) {
            return;
        }
        pin += key;
        pinView.setText(pin);
    }

    @Override
    public void onPairing(Device device, boolean success, String univocalToken, String name, String serial_number, String model) {
        this.countFail = 0;

        // Pairing results for any other address are ignored.
        if (!this.device.address.equals(device.address)) return;
        if (!success){
            Log.e(TAG, "onPairing() - invalid pin");
            this.showError();
            return;
        }

        this.device.name = name;
        this.device.serial_number = serial_number;
        this.device.univocalToken = univocalToken;

        // Maps the model string to device.type: T100 to 0, T102 to 2, and T101 or any other model
        // to 1.
        switch (model) {
            case "XILON-T100":
                this.device.type = 0;
                break;
            case "XILON-T102":
                this.device.type = 2;
                break;
            case "XILON-T101":
            default:
                this.device.type = 1;
                break;
        }

        DeviceTable deviceTable = new DeviceTable(this.getApplicationContext());
        // The row id returned by create is narrowed to int and used as the device id passed to the
        // dashboard.
        device.id = (int) deviceTable.create(this.device);

        if (this.servicesManager == null) {
            this.showError();
            return;
        }
        this.servicesManager.reloadDevices();

        // Spinner changes are posted with runOnUiThread so they run on the UI thread whichever
        // thread delivers the callback.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                spinner.stopSpinning();
                spinner.done();
            }
        });
    }

    @Override
    public void onNotPairing(Device device) {

        if (!this.device.address.equals(device.address)) return;

        // Example: with MAX_FAIL at 5, the first four failures each send a new pairing request
        // with the same PIN, and the fifth shows the error.
        this.countFail++;
        if (this.countFail >= MAX_FAIL) {
            Log.e(TAG, "onNotPairing()");
            this.showError();
            return;
        }
        this.servicesManager.pairing(device, Integer.parseInt(this.pin));
    }

    /**
     * Hides both buttons and puts the spinner into its error state with retry and cancel labels;
     * the user's choice arrives in onRetry or onCancel.
     */
    public void showError() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                connectButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                spinner.stopSpinning();
                spinner.error();
                spinner.setCancelString(getString(R.string.cancel));
                spinner.setRetryString(getString(R.string.retry));
                spinner.setErrorString(getString(R.string.pin_error));
            }
        });
    }
}
