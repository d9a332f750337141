package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.selvitra.thermostat.Activities.DashboardActivity;
import com.selvitra.thermostat.Activities.DeviceSettingsActivity;
import com.selvitra.thermostat.Activities.NoDeviceActivity;
import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.Activities.WizardBlePairingFragment;
import com.selvitra.thermostat.Activities.WizardBleSmartphoneNearThermostatFragment;
import com.selvitra.thermostat.Activities.WizardDemoBuyFragment;
import com.selvitra.thermostat.Activities.WizardNoDeviceFragment;
import com.selvitra.thermostat.Activities.WizardSelectVersionFragment;
import com.selvitra.thermostat.Activities.WizardWifiConnectSmartphoneWifi;
import com.selvitra.thermostat.Activities.WizardWifiDetectActivity;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.host.AndroidHost;
import com.selvitra.thermostat.host.AppStart;
import com.selvitra.thermostat.services.ServicesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    private AndroidHost host;
    private NoDeviceActivity wizard;

    @Before
    public void start() {
        host = new AndroidHost().bindServices();
        wizard = (NoDeviceActivity) host.launch(SplashScreen.class);
    }

    private Fragment step() {
        host.follow();
        return wizard.getSupportFragmentManager().findFragmentById(R.id.content_base_navigation);
    }

    private void tap(int id) {
        assertTrue(wizard.findViewById(id).performClick());
    }

    @Test
    public void everyStepForwardAndBack() {
        assertTrue(step() instanceof WizardNoDeviceFragment);
        tap(R.id.yes_thermostat);
        assertTrue(step() instanceof WizardSelectVersionFragment);
        tap(R.id.ble_layout_button);
        assertTrue(step() instanceof WizardBleSmartphoneNearThermostatFragment);
        assertEquals("com.selvitra.thermostat.broadcast.message.to.action.ble.scan.start", lastToBle());
        tap(R.id.next);
        assertTrue(step() instanceof WizardBlePairingFragment);
        tap(R.id.back);
        assertTrue(step() instanceof WizardBleSmartphoneNearThermostatFragment);
        tap(R.id.back);
        assertEquals("com.selvitra.thermostat.broadcast.message.to.action.ble.scan.stop", lastToBle());
        assertTrue(step() instanceof WizardSelectVersionFragment);
        wizard.onBackPressed();
        assertTrue(step() instanceof WizardNoDeviceFragment);
        tap(R.id.no_thermostat);
        assertTrue(step() instanceof WizardDemoBuyFragment);
        wizard.onBackPressed();
        step();
        tap(R.id.yes_thermostat);
        step();
        tap(R.id.wifi_layout_button);
        assertTrue(step() instanceof WizardWifiConnectSmartphoneWifi);
        tap(R.id.next);
        assertTrue(host.follow() instanceof WizardWifiDetectActivity);
    }

    private String lastToBle() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("com.selvitra.thermostat.broadcast.message.action.to.ble".equals(sent.get(i).getAction()))
                return sent.get(i).getStringExtra("com.selvitra.thermostat.broadcast.message.action.app.extra_state");
        return null;
    }

    @Test
    public void demoOpensTheDemoDeviceDashboardUpdatedEverySecond() {
        tap(R.id.no_thermostat);
        step();
        tap(R.id.demo);
        Activity reached = host.follow();

        assertTrue(String.valueOf(reached), reached instanceof DashboardActivity);
        Device demo = ((ServicesManager) host.services.get(ServicesManager.class)).getDeviceById(-1);
        assertTrue(demo.demo);
        demo.t_ambient = 19.5f;
        host.passTime(1000);
        Object therMonitor = reached.findViewById(R.id.thermonitor);
        assertEquals(19.5f, (float) ReflectionHelpers.getField(therMonitor, "temperature"), 0.001f);

        // its settings are answered locally (its charts and schedulers: DashboardTest)
        shadowOf(reached).clickMenuItem(R.id.action_settings);
        Activity settings = host.follow();
        host.passTime(2000);
        assertTrue(settings instanceof DeviceSettingsActivity);
        assertTrue(AppStart.texts(settings.getWindow().getDecorView(), new ArrayList<String>()).contains("SN: 000000"));
    }

    @Test
    public void buyNowOpensTheShopPage() {
        tap(R.id.no_thermostat);
        step();
        tap(R.id.buy_now);
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.vendor.example", browser.getDataString());
    }
}
