/*
 * Runs the add-device wizard as a stack of fragment steps shown one at a time in a single content
 * container. showStep pushes a step and displays it, back pops a step and redisplays the previous
 * one, and next picks the following step from the type of the step on top. The public methods push
 * a step, broadcast a request to the BLE side, or hand over to another activity and finish. The
 * demo path completes asynchronously: demo broadcasts a request, and the first demo measure update
 * seen by onMeasuresUpdated opens that device's Dashboard. onCreate pushes the first step, so the
 * stack is never empty afterwards.
 */
package com.selvitra.thermostat.Activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.selvitra.thermostat.Activities.BaseActivities.BaseNavigationActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.misc.BroadcastMessage;

import java.util.ArrayList;

/**
 * The wizard shown when no device is stored, or when "add new device" is chosen in the drawer.
 * It hosts the Wizard* fragments one step at a time; back() returns one step.
 */
public class NoDeviceActivity extends BaseNavigationActivity {
    private static final String SHOP_URL = "https://shop.vendor.example";

    /**
     * The step history; the last element is the step on screen. currentStep and back depend on it
     * holding at least one element.
     */
    private final ArrayList<Fragment> steps = new ArrayList<>();
    /**
     * Set by demo and cleared by the first matching update in onMeasuresUpdated. Updates that
     * arrive before the choice are ignored, and one request opens one Dashboard.
     */
    private boolean demoChosen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        drawerMenuDisabled();
        super.onCreate(savedInstanceState);
        TAG = "NoDeviceActivity";
        hideNavigationIcon();
        showStep(new WizardNoDeviceFragment());
    }

    /**
     * Pushes the step and replaces the container's fragment with it. The transaction is not added
     * to the fragment back stack, so Back is handled only by back() through onBackPressed.
     */
    private void showStep(Fragment step) {
        Log.d(TAG, "showStep() - " + step.getClass().getSimpleName());
        steps.add(step);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_base_navigation, step)
                .commit();
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list. After onCreate the list is never empty,
     * because back never removes its last element.
     */
    private Fragment currentStep() {
        return steps.get(steps.size() - 1);
    }

    /**
     * Every request to the BLE side goes through this broadcast. The action is fixed and the state
     * extra carries the command, such as the scan start sent by startBleScan.
     */
    private void sendToBle(String state) {
        BroadcastMessage msg = new BroadcastMessage(getApplicationContext());
        msg.setAction("com.selvitra.thermostat.broadcast.message.action.to.ble");
        msg.addExtra("com.selvitra.thermostat.broadcast.message.action.app.extra_state", state);
        msg.send();
    }

    private void startBleScan() {
        sendToBle("com.selvitra.thermostat.broadcast.message.to.action.ble.scan.start");
    }

    /**
     * The thermostat works on 2.4 GHz Wi-Fi only.
     */
    private boolean isWifiFrequencySupported() {
        // getFrequency reports MHz, so a 2437 MHz connection passes and a 5180 MHz one fails. A
        // null connection info counts as supported, so only a known higher-band link is refused.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null || info.getFrequency() < 4900;
    }

    private void wifiDetect() {
        // On an unsupported link the warning step is pushed once. When next is pressed on that
        // warning step, the instanceof test skips the warning and detection starts anyway.
        if (!isWifiFrequencySupported() && !(currentStep() instanceof WizardWifiFrequencyNotSupported)) {
            showStep(new WizardWifiFrequencyNotSupported());
            return;
        }
        // Hands over to WizardWifiDetectActivity without animation and finishes, which discards
        // the whole step history.
        Intent detectIntent = new Intent(this, WizardWifiDetectActivity.class);
        detectIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(detectIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * The top step decides the next step. WizardNoDeviceFragment pushes the version choice. The
     * near-thermostat step rescans and pushes the pairing step. The pairing step only rescans.
     * Either Wi-Fi step goes to wifiDetect. On any other step next does nothing.
     */
    public void next() {
        Fragment step = currentStep();
        if (step instanceof WizardNoDeviceFragment) {
            showStep(new WizardSelectVersionFragment());
        } else if (step instanceof WizardBleSmartphoneNearThermostatFragment) {
            startBleScan();
            showStep(new WizardBlePairingFragment());
        } else if (step instanceof WizardBlePairingFragment) {
            // The scan finds the thermostat in pairing mode and its notification opens the pairing
            startBleScan();
        } else if (step instanceof WizardWifiConnectSmartphoneWifi
                || step instanceof WizardWifiFrequencyNotSupported) {
            wifiDetect();
        }
    }

    public void back() {
        // Pops only while more than one step remains, and redisplays the same fragment instance
        // that was pushed earlier. On the first step the wizard is left instead: it goes to the
        // first device when started with goToFirstDevice set to 1, and otherwise finishes.
        if (steps.size() > 1) {
            steps.remove(steps.size() - 1);
            Log.d(TAG, "back() - " + currentStep().getClass().getSimpleName());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_base_navigation, currentStep())
                    .commit();
        } else if (getIntent().getIntExtra("goToFirstDevice", 0) == 1) {
            goToFirstDevice();
        } else {
            finish();
        }
    }

    public void noThermostat() {
        showStep(new WizardDemoBuyFragment());
    }

    public void bleWizard() {
        // The scan is started here before the near-thermostat step is shown, and next starts it
        // again when leaving that step.
        startBleScan();
        showStep(new WizardBleSmartphoneNearThermostatFragment());
    }

    public void wifiWizard() {
        showStep(new WizardWifiConnectSmartphoneWifi());
    }

    public void demo() {
        BroadcastMessage msg = new BroadcastMessage(getApplicationContext());
        msg.setAction("com.selvitra.thermostat.broadcast.message.action.add.demo.device");
        // The flag is set before sending, so an update delivered right after the broadcast is not
        // ignored.
        demoChosen = true;
        msg.send();
    }

    /**
     * The demo device reports itself every second once ServicesManager has added it: its first
     * report after "demo" opens its Dashboard.
     */
    @Override
    public void onMeasuresUpdated(Device d) {
        // Only the first demo device update after demo passes; updates from other devices leave
        // the flag set.
        if (!demoChosen || !d.demo) return;
        demoChosen = false;
        Intent dashboardIntent = new Intent(this, DashboardActivity.class);
        // The Dashboard finds its device through the "ID" extra.
        dashboardIntent.putExtra("ID", d.id);
        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(dashboardIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void buyNow() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SHOP_URL)));
    }

    @Override
    public void onBackPressed() {
        // Routes the system Back through the wizard's own step stack instead of closing the
        // activity.
        back();
    }
}
