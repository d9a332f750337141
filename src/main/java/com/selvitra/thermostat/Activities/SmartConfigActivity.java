/*
 * Pairs a thermostat over Wi-Fi after the user types a four-digit PIN on an on-screen keypad. The
 * launch extras pick the mode: "ssid" and "password" start a SmartConfig broadcast of the network
 * credentials and then a search for the device that joins, while a parcelled "device" goes
 * straight to pairing that device through servicesManager. The connect button is wired only in
 * onServiceConnected, so no pairing starts before the service link exists. A two-minute timeout
 * and every failure path end in showError. Success stores the device in DeviceTable and, once the
 * spinner has expanded, opens DashboardActivity.
 */
package com.selvitra.thermostat.Activities;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.integrity_project.smartconfiglib.SmartConfig;
import com.integrity_project.smartconfiglib.SmartConfigListener;
import com.selvitra.thermostat.Activities.BaseActivities.BaseNavigationActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.KeyboardKey;
import com.selvitra.thermostat.elements.Spinner;

public class SmartConfigActivity extends BaseNavigationActivity implements KeyboardKey.KeyboardKeyListener {

    TextView connectButton;
    TextView cancelButton;
    TextView bleName;
    TextView pinView;

    Spinner spinner;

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

    /**
     * PIN typed so far, at most four digits from the keypad. The connect button turns it into a
     * 16-character string by repeating it, and onCancel cuts it back to four.
     */
    String password = "";
    String ssid = "";
    String pin = "";

    /**
     * Set only in onPairing once the device is saved, so it stays null until pairing succeeds;
     * onNotPairing and onExpanded read it.
     */
    Device device; // device saved on db

    /**
     * Every arming of timeoutRunnable first removes the pending one, so at most one timeout is
     * outstanding and each stage gets the full two minutes again.
     */
    private final static int TIMEOUT = 120 * 1000; // 2 minutes

    /**
     * Copied byte by byte into the seven-byte array built in startPairing; that array size assumes
     * exactly five characters here.
     */
    private static final String ACK_STRING = "XILON";

    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    // flags
    boolean searchingPairingDevices = false;
    /**
     * Set true only in startPairing, so in direct-device mode onDeviceFound and onOldDeviceFound
     * return at once. searchingPairingDevices, on the line above, is cleared as soon as a device
     * is taken, so only the first matching discovery starts pairing.
     */
    boolean doingSmartConfig = false;

    /**
     * Chosen in onCreate from the launch extras; it decides which pairing path connect and retry
     * take and which wizard screen back returns to.
     */
    boolean isSmartConfig = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Kept on for the whole pairing attempt; the exits through onExpanded and onBackPressed
        // clear it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on

        drawerMenuDisabled();

        super.onCreate(savedInstanceState);

        TAG = "SmartCOnfigActivity";
        setContentLayout(R.layout.activity_smart_config);
        setTitle(getString(com.selvitra.thermostat.R.string.wifi_pairing));
        hideNavigationIcon();
        toolbar.setBackgroundColor(0xcc000000);

        connectButton = (TextView) findViewById(R.id.connect_button);
        cancelButton = (TextView) findViewById(R.id.cancel_button);
        bleName = (TextView) findViewById(R.id.name);
        pinView = (TextView) findViewById(R.id.pin);

        key0 = (KeyboardKey) findViewById(R.id.key0);
        key1 = (KeyboardKey) findViewById(R.id.key1);
        key2 = (KeyboardKey) findViewById(R.id.key2);
        key3 = (KeyboardKey) findViewById(R.id.key3);
        key4 = (KeyboardKey) findViewById(R.id.key4);
        key5 = (KeyboardKey) findViewById(R.id.key5);
        key6 = (KeyboardKey) findViewById(R.id.key6);
        key7 = (KeyboardKey) findViewById(R.id.key7);
        key8 = (KeyboardKey) findViewById(R.id.key8);
        key9 = (KeyboardKey) findViewById(R.id.key9);

        key0.setKeyboardKeyListener(this);
        key1.setKeyboardKeyListener(this);
        key2.setKeyboardKeyListener(this);
        key3.setKeyboardKeyListener(this);
        key4.setKeyboardKeyListener(this);
        key5.setKeyboardKeyListener(this);
        key6.setKeyboardKeyListener(this);
        key7.setKeyboardKeyListener(this);
        key8.setKeyboardKeyListener(this);
        key9.setKeyboardKeyListener(this);

        spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE);
        spinner.setSpinnerListener(new Spinner.SpinnerListener() {
            @Override
            public void onReady() {
            }

            // Retries in the same mode as the first attempt and reuses the PIN already expanded by
            // the connect button.
            @Override
            public void onRetry() {
                connectButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.VISIBLE);
                spinner.startSpinning();
                Log.d(TAG, "onretry()");
                if(isSmartConfig){
                    startPairing();
                }
                else
                {
                    startMqttPairing(connectedDevice);
                }

            }

            @Override
            public void onCancel() {
                spinner.setVisibility(View.INVISIBLE);
                connectButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);

                // Trimming back to the first four characters lets a new connect press repeat the
                // PIN again, e.g. "5678567856785678" becomes "5678".
                if (pin.length() > 4)
                    pin = "" + pin.charAt(0) + pin.charAt(1) + pin.charAt(2) + pin.charAt(3);
            }

            @Override
            public void onExpanded() {
                // device is the row saved in onPairing, so its id is the one the dashboard opens.
                Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                intent.putExtra("ID", device.id);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                finish();
            }

            @Override
            public void onDone() {
                spinner.expand();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no digits entered the button acts as back; otherwise it clears the PIN, and
                // its label stays decline until a key is tapped again.
                if (pin.length() == 0) {
                    onBackPressed();
                } else {
                    pin = "";
                    pinView.setText(pin);
                    cancelButton.setText(getString(R.string.decline));
                }
            }
        });

        // Both ssid and password select SmartConfig; a device extra alone selects direct pairing;
        // anything else closes the activity.
        if (getIntent().hasExtra("ssid") && getIntent().hasExtra("password")) {
            isSmartConfig = true;
        } else if (getIntent().hasExtra("device")) {
            isSmartConfig = false;
        } else {
            finish();
        }

        if (isSmartConfig) {
            ssid = getIntent().getExtras().getString("ssid");
            password = getIntent().getExtras().getString("password");

            if (ssid == null || password == null) finish();
        } else {

            // In direct mode the target is known up front, so connectedDevice is set here and
            // onPairing can match its serial number.
            connectedDevice = (Device) getIntent().getExtras().getParcelable("device");

            setTitle(getString(R.string.wifi_pairing) + " - " + connectedDevice.name);

        }

        // handler for timeout

        timeoutHandler = new Handler();
        // Calls showError if no stage completes within TIMEOUT. The Handler is created here on the
        // activity's thread, so the runnable runs there.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                showError();
            }
        };
    }

    @Override
    public void onServiceConnected() {
        // Attached only after the service connects, because both pairing paths call
        // servicesManager.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.VISIBLE);

                spinner.startSpinning();

                // A PIN shorter than four digits fails at once through showError, which replaces
                // the spinner with the error view.
                if (pin.length() != 4) {
                    showError();
                    return;
                }

                // The repeated string is what startPairing turns into the 16-byte key and what
                // startMqttPairing reads its first four digits from.
                pin = pin.trim();
                pin = pin + pin + pin + pin; // key is 16 characters, so the 4-digit pin is repeated four times
                Log.d(TAG, "connectButton()");
                if(isSmartConfig){

                    startPairing();
                }
                else{
                    startMqttPairing(connectedDevice);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // disabling handler and destroying runnable
        timeoutHandler.removeCallbacks(timeoutRunnable);

        // Stops discovery and transmission and drops the half-found device from the menu list. The
        // catch also absorbs the failure when smartConfig was never created, as in direct mode.
        try {
            if (servicesManager != null) {
                servicesManager.findConnectDeviceStop();
                // found only an old device
                if (connectedDevice != null) {

                    devices.remove(connectedDevice);
                    servicesManager.reloadDevices();
                    recyclerMenuDeviceAdapter.notifyDataSetChanged();
                    deviceRecyclerView.setAdapter(recyclerMenuDeviceAdapter);
                }
            }
            smartConfig.stopTransmitting();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent ;
        // Back returns to the wizard step that launched this mode: credential entry for
        // SmartConfig, device detection for direct pairing.
        if(isSmartConfig){
            intent =new Intent(this, WizardWifiWirelessCredentialsActivity.class);
        }else{
            intent =new Intent(this, WizardWifiDetectActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        backPressed(intent);
    }

    @Override
    public void onTapped(String string) {

        cancelButton.setText(getString(R.string.cancel));

        // Taps after the fourth digit are ignored.
        if (pin.length() >= 4) return;

        pin += string;

        pinView.setText(pin);
    }

    @Override
    public void onPairing(Device device) {
        Log.d(TAG, "onPairing()");
        // Results for other devices are ignored. connectedDevice must already be set, either from
        // the launch extra or from a discovery callback.
        if (!connectedDevice.serial_number.equals(device.serial_number))
            return; // not the device we were connecting to

        timeoutHandler.removeCallbacks(timeoutRunnable);

        device.type = 1; // smartconfig is from wifi

        if (servicesManager == null) {
            showError();
            return;
        }

        Log.d(TAG, "onPairing() - Add new device");
        Log.d(TAG, "onPairing() - Name: " + device.name);
        Log.d(TAG, "onPairing() - Serial number: " + device.serial_number);
        Log.d(TAG, "onPairing() - SSID: " + device.ssid);

        // The row id from DeviceTable.create is kept on the device so onExpanded can pass it to
        // the dashboard.
        device.id = (int) new DeviceTable(getApplicationContext()).create(device);
        this.device = device;
        servicesManager.reloadDevices();

        Log.i(TAG, "pairing finished");
        // Spinner calls go through runOnUiThread so they run on the main thread, whichever thread
        // delivers this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.stopSpinning();
                spinner.done();
            }
        });
    }

    @Override
    public void onNotPairing(Device device) {

        // A mismatch is ignored only after a device was saved and both addresses are known. In
        // every other case, including a null device, the attempt fails.
        if (this.device != null && device != null) {
            if (!this.device.address.equals(device.address)) return; // wrong device

            Log.e(TAG, "onNotPairing()");
            showError();
            return;
        }
        showError();
    }

    /**
     * Shared failure path for the timeout, a short PIN, a missing service and pairing rejections.
     * It clears both search flags so late discovery callbacks are ignored, stops discovery and
     * transmission, and removes connectedDevice from the menu list before showing the error.
     */
    public void showError() {
        doingSmartConfig = false;
        searchingPairingDevices = false;
        if (servicesManager != null) {
            servicesManager.findConnectDeviceStop();
        }
        if (servicesManager != null) {
            // found only an old device
            if (connectedDevice != null) {
                devices.remove(connectedDevice);
                servicesManager.reloadDevices();
                recyclerMenuDeviceAdapter.notifyDataSetChanged();
                deviceRecyclerView.setAdapter(recyclerMenuDeviceAdapter);
            }
        }
        try {
            smartConfig.stopTransmitting();
        } catch (Exception e) {
            e.printStackTrace();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                connectButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);

                spinner.stopSpinning();

                spinner.error();
                spinner.setCancelString(getString(R.string.cancel));
                // Retry is switched off here; cancel leads to onCancel, which restores the connect
                // and cancel buttons.
                spinner.setHasRetry(false);
                spinner.setErrorString(getString(R.string.pin_or_wifi_password_error));

            }
        });
    }

    @Override
    public void onDeviceFound(Device device) {

        Log.d(TAG, "onDeviceFound() - sn: " + device.serial_number);

        // Only Wi-Fi devices (type 1) found while a SmartConfig broadcast runs are considered.
        if (device.type != 1) return; // not a wifi device
        if (doingSmartConfig != true) return; // not the right moment to detect a device

        // The first matching device wins, because searchingPairingDevices is cleared below.
        if (searchingPairingDevices) {

            connectedDevice = device;

            Log.w(TAG, "==== NEW DEVICE FOUND!");
            Log.w(TAG, "==== name: " + device.name);
            Log.w(TAG, "==== lcoalbrokeraddr: " + device.localBrokerAddress);

            if (servicesManager != null) {
                servicesManager.findConnectDeviceStop();
                Log.w(TAG, "onDeviceFound() - stopping transmitting");
                try {
                    smartConfig.stopTransmitting();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                searchingPairingDevices = false;

                // enabling handler and launching runnable after TIMEOUT milliseconds
                timeoutHandler.removeCallbacks(timeoutRunnable);
                // The timeout restarts here for the pairing stage, and startMqttPairing re-arms it
                // the same way.
                timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT);

                // The device is given the SSID that was broadcast, which onPairing logs and stores
                // with it.
                device.ssid = ssid;

                startMqttPairing(device);

            }

        }

    }

    @Override
    public void onOldDeviceFound(Device device) {
        Log.d(TAG, "onOldDeviceFound()");
        if(device==null) {
            Log.d(TAG, "onOldDeviceFound() - device is null");
            return; // not a device
        }
        if (device.type != 1) {
            Log.d(TAG, "onOldDeviceFound() - device is no WIFI");
            return; // not a wifi device
        }
        if (doingSmartConfig != true) {
            Log.d(TAG, "onOldDeviceFound() - not in smart config");
            return; // not the right moment to detect a device
        }

        // Unlike onDeviceFound, an already known device is taken only when it reports pairing ==
        // 1.
        if (device.pairing != 1) {
            Log.d(TAG, "onOldDeviceFound() - pairing != 1");
            return; // every device that is not in pairing will be ignored
        }

        if (searchingPairingDevices) {
            connectedDevice = device;
            Log.w(TAG, "==== OLD DEVICE FOUND IN PAIRING!");
            Log.w(TAG, "==== name: " + device.name);
            Log.w(TAG, "==== lcoalbrokeraddr: " + device.localBrokerAddress);

            if (servicesManager != null) {
                servicesManager.findConnectDeviceStop();
                Log.w(TAG, "onOldDeviceFound() - stopping transmitting");
                try {
                    smartConfig.stopTransmitting();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                searchingPairingDevices = false;

                // enabling handler and launching runnable after TIMEOUT milliseconds
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT);

                device.ssid = ssid;

                startMqttPairing(device);
            }
        }else{
            Log.d(TAG, "onOldDeviceFound() - not searchingPairingDevices");
        }
    }

    SmartConfig smartConfig = null;
    Device connectedDevice = null;

    /**
     * Last step of both modes. The first four characters of pin are parsed as the pairing number,
     * e.g. "1234123412341234" gives 1234, so pin must hold at least four digits here.
     */
    private void startMqttPairing(Device device) {
        connectedDevice = device;

        int pingNumber = Integer.parseInt("" + pin.charAt(0) + pin.charAt(1) + pin.charAt(2) + pin.charAt(3));

        servicesManager.pairing(device, pingNumber);

        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT);
    }

    /**
     * SmartConfig stage: arms the timeout, broadcasts ssid, password and a key derived from the
     * PIN, then starts looking for the device that joins.
     */
    private void startPairing(){
        // enabling handler and launching runnable after TIMEOUT milliseconds
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT);

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int gateway = wm.getDhcpInfo().gateway;
        String addr_gateway = ((gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "."
                + ((gateway >> 16) & 0xFF) + "." + (gateway >> 24 & 0xFF));

        Log.d(TAG, "connectButton() - ssid: " + ssid);
        Log.d(TAG, "connectButton() - gateway: " + addr_gateway);
        Log.d(TAG, "connectButton() - ACK_STRING: " + ACK_STRING);

        String password = this.password.trim();
        String ssid = this.ssid.trim();

        byte[] key_byte = null;

        if (pin.length() > 0) {
            // Padding with zeros and cutting to 16 characters fixes the key length: the repeated
            // 16-character PIN passes unchanged, while "12" would give "1200000000000000". With an
            // empty PIN the key stays null.
            String key = pin + "0000000000000000";
            key = key.substring(0, 16).trim();

            key_byte = key.getBytes();
        }

        // Two leading bytes followed by the five characters of ACK_STRING; a longer ACK_STRING
        // would overrun the array.
        byte[] uitdg = new byte[7];
        uitdg[0] = 0x3;
        uitdg[1] = 0x5;

        for (int i = 0; i < ACK_STRING.length(); i++) {
            uitdg[i + 2] = (byte) ACK_STRING.charAt(i);
        }

        smartConfig = null;
        SmartConfigListener smartlistener = new SmartConfigListener() {
            @Override
            public void onSmartConfigEvent(SmtCfgEvent event, Exception e) {

                // Events are only logged; success or failure is decided by the discovery and
                // pairing callbacks.
                Log.e(TAG, "onSmartConfigEvent() - " + e.toString());
                Log.e(TAG, "onSmartConfigEvent() - event: " + event.toString());

            }
        };

        try {
            // Set before transmitting, so discovery callbacks that arrive early are accepted. If
            // the try fails, the search below still starts.
            doingSmartConfig = true;
            smartConfig = new SmartConfig(smartlistener, uitdg, password, key_byte, addr_gateway, ssid, (byte) 0, "");

            smartConfig.transmitSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without the service no device can be found, so the attempt fails at once.
        if (servicesManager != null) {
            searchingPairingDevices = true;
            servicesManager.findConnectPairingDeviceStart();
        } else {
            showError();
        }
    }
}
