/*
 * Lists thermostats found on the network during the Wi-Fi wizard and sends the user on to pairing.
 * Discovery starts once the service connects, and every way out of the screen stops it first.
 * Found devices arrive in onDeviceFound and are filtered and de-duplicated into connectDevices,
 * whose last entry is a "+" row for entering Wi-Fi credentials by hand. Tapping a found device
 * passes it, tagged with the phone's current SSID, to WizardWifiStartPairingActivity.
 */
package com.selvitra.thermostat.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selvitra.thermostat.Activities.BaseActivities.BaseNavigationActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.elements.Device;

import java.util.ArrayList;
import java.util.List;

public class WizardWifiDetectActivity extends BaseNavigationActivity {

    private ListView connectDevicesList;
    /**
     * The adapter reads connectDevices directly, so list changes only appear on screen after
     * notifyDataSetChanged.
     */
    private ConnectDevicesAdapter connectDevicesAdapter = new ConnectDevicesAdapter(this);
    private List<Device> connectDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        drawerMenuDisabled();
        super.onCreate(savedInstanceState);
        TAG = "WizardWifiDetectActivity";

        setContentLayout(R.layout.activity_wizard_wifi_detect);
        setTitle(getString(R.string.wifi_pairing));

        hideNavigationIcon();
        // This is an ARGB colour: black with alpha 0xcc, about 80% opaque.
        toolbar.setBackgroundColor(0xcc000000);

        // The "+" placeholder is added first so that it stays last: onDeviceFound inserts before
        // it, and the row click treats the last position as this entry.
        Device d = new Device();
        d.name = "+";
        connectDevices.add(d);

        connectDevicesList = findViewById(R.id.connect_device_list);
        connectDevicesAdapter.notifyDataSetChanged();
        connectDevicesList.setAdapter(connectDevicesAdapter);
    }

    @Override
    public void onServiceConnected() {
        Log.e(TAG, "onServiceConnected()");

        showToolbarSpinner();
        // Discovery results come back through onDeviceFound while the toolbar spinner is shown.
        servicesManager.findConnectDeviceStart();
    }

    @Override
    public void onBackPressed() {
        hideToolbarSpinner();
        servicesManager.findConnectDeviceStop();

        Intent backToHome = new Intent(this, NoDeviceActivity.class);
        backToHome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        backPressed(backToHome);
    }

    @Override
    public void onDeviceFound(Device device) {
        if (device.type != 1) {
            return;
        }
        // Devices whose type is not 1 are skipped, as is any device whose serial number is already
        // listed, so repeated reports add only one row per thermostat.
        for (Device dev : connectDevices) {
            if (dev.serial_number.equals(device.serial_number)) {
                return;
            }
        }
        // Insert before the trailing "+" entry
        int pos = 0;
        // For example, with only "+" present, size 1 gives pos 0 and the list becomes [A, +]. A
        // second device B gets pos 1, giving [A, B, +]. An empty list falls back to pos 0.
        if (connectDevices.size() >= 1) {
            pos = connectDevices.size() - 1;
        }

        connectDevices.add(pos, device);

        // The refresh goes through runOnUiThread so the list view is touched on the main thread,
        // whichever thread delivers the callback.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectDevicesAdapter.notifyDataSetChanged();
                connectDevicesList.setAdapter(connectDevicesAdapter);
            }
        });
    }

    public class ConnectDevicesAdapter extends BaseAdapter {
        Context MyContext;

        public ConnectDevicesAdapter(Context c) {
            MyContext = c;
        }

        @Override
        public int getCount() {
            return connectDevices.size();
        }

        @Override
        public Device getItem(int position) {
            return connectDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.schedulers_scheduler_layout, parent, false);
            }

                TextView name = row.findViewById(R.id.name);
                name.setText(connectDevices.get(position).name);
                name.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorText));

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Discovery is stopped before leaving, so no more devices are reported
                        // once this screen finishes.
                        hideToolbarSpinner();
                        servicesManager.findConnectDeviceStop();

                        // The last position is always the "+" entry and opens manual credential
                        // entry. finish() drops this screen from the back stack.
                        if (position == connectDevices.size() - 1) {
                            Intent insertWifiCredentials = new Intent(getApplicationContext(), WizardWifiWirelessCredentialsActivity.class);
                            startActivity(insertWifiCredentials);
                            overridePendingTransition(0, 0);
                            finish();
                        } else {
                            Device selectedDevice = connectDevices.get(position);

                            Intent toConfig = new Intent(getApplicationContext(), WizardWifiStartPairingActivity.class);
                            String ssid = servicesManager.getCurrentSSID();
                            // Without a current SSID the device cannot be tagged, so the click
                            // acts like back and returns to NoDeviceActivity.
                            if (ssid == null) {
                                onBackPressed();
                                return;
                            }
                            selectedDevice.ssid = ssid;
                            toConfig.putExtra("device", selectedDevice);
                            startActivity(toConfig);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }
                });

            return row;
        }
    }

}
