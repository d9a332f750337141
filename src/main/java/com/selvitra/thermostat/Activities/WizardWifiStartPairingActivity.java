/*
 * Confirms the start of Wi-Fi pairing and launches SmartConfigActivity in one of two modes, chosen
 * from the starting intent. With ssid and password extras it forwards those credentials. With a
 * device extra it marks the device for pairing and forwards the device instead. Back returns to
 * whichever screen feeds the current mode.
 */
package com.selvitra.thermostat.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selvitra.thermostat.Activities.BaseActivities.BaseNavigationActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.elements.Device;

public class WizardWifiStartPairingActivity extends BaseNavigationActivity {

    TextView acceptButton;
    TextView declineButton;
    TextView ssidText;
    EditText passwordText;

    String currentSsid = "";
    String password = "";

    AlertDialog noWifiDialog;
    boolean noWifiDialogShowed = false;

    Device mDevice = null;

    /**
     * Defaults to credential mode; onCreate overwrites it from the intent extras before any click
     * can read it.
     */
    boolean isSmartConfig = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        drawerMenuDisabled();
        super.onCreate(savedInstanceState);
        TAG = "WizardWifiStartPairingActivity";

        setContentLayout(R.layout.activity_wizard_wifi_start_pairing);
        setTitle(getString(R.string.wifi_pairing));

        hideNavigationIcon();
        toolbar.setBackgroundColor(0xcc000000);

        acceptButton = findViewById(R.id.accept_button);
        declineButton = findViewById(R.id.cancel_button);

        this.declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both modes start the same activity and differ only in their extras: credential
                // mode sends ssid and password, and device mode sends the device with pairing set
                // to 1.
                Intent pairingIntent;
                if (isSmartConfig) {
                    pairingIntent = new Intent(getApplicationContext(), SmartConfigActivity.class);
                    pairingIntent.putExtra("ssid", currentSsid);
                    pairingIntent.putExtra("password", password);
                } else {
                    mDevice.pairing = 1;
                    pairingIntent = new Intent(getApplicationContext(), SmartConfigActivity.class);
                    pairingIntent.putExtra("device", mDevice);
                }
                startActivity(pairingIntent);
                overridePendingTransition(0, 0);
                // finish() keeps this confirmation screen out of the back stack once pairing
                // starts.
                finish();
            }
        });

        // Credential extras win when both kinds are present; with neither, the screen closes.
        if (getIntent().hasExtra("ssid") && getIntent().hasExtra("password")) {
            isSmartConfig = true;
            TextView description = findViewById(R.id.description);
            description.setText(getString(R.string.press_set_for_pin_network_pairing));
        } else if (getIntent().hasExtra("device")) {
            isSmartConfig = false;
        } else {
            finish();
        }

        if (isSmartConfig) {
            currentSsid = getIntent().getExtras().getString("ssid");
            password = getIntent().getExtras().getString("password");
            if (currentSsid == null || password == null) {
                finish();
            }
        } else {
            mDevice = getIntent().getExtras().getParcelable("device");
            if (mDevice == null) {
                finish();
            }
            // Device mode shows which device is being paired by adding its name to the title.
            setTitle(getString(R.string.wifi_pairing) + " - " + mDevice.name);
        }
    }

    @Override
    public void onServiceConnected() {
        Log.e(TAG, "onServiceConnected()");
    }

    @Override
    public void onBackPressed() {

        Intent intent;
        // Back mirrors the two ways in: credential mode returns to the credentials screen, and
        // device mode returns to the device list.
        if (isSmartConfig) {
            intent = new Intent(this, WizardWifiWirelessCredentialsActivity.class);
        } else {
            intent = new Intent(this, WizardWifiDetectActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        backPressed(intent);
    }
}
