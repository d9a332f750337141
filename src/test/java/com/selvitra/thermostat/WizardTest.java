/*
 * Walks the setup wizard in NoDeviceActivity: every step forward and back through the fragment
 * shown in content_base_navigation, the BLE scan start and stop broadcasts, and the extra step on
 * 5 GHz Wi-Fi. A second test reaches the demo device from a stored thermostat's drawer and works
 * its Dashboard, Charts, Schedulers and Settings using helpers from DashboardTest and AppStart,
 * passing host time between steps so the demo's local answers arrive. The last test checks the Buy
 * now link. step first follows the host to whatever the last tap started, then reads the current
 * fragment, so it belongs between each tap and its assertion.
 */
package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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
import com.selvitra.thermostat.Activities.WizardWifiFrequencyNotSupported;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.host.AndroidHost;
import com.selvitra.thermostat.host.AppStart;
import com.selvitra.thermostat.services.ServicesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * A new host for every test, since JUnit builds a new instance of the class per test method.
     */
    private final AndroidHost host = new AndroidHost();
    /**
     * Set by start or by following the drawer's demo entry; tap and step both read it.
     */
    private NoDeviceActivity wizard;

    /** From the app's start: with no thermostat stored, SplashScreen opens the wizard. */
    private void start() {
        wizard = (NoDeviceActivity) host.bindServices().launch(SplashScreen.class);
    }

    private Fragment step() {
        // follow comes first so whatever the last tap started is taken in before the fragment is
        // read.
        host.follow();
        return wizard.getSupportFragmentManager().findFragmentById(R.id.content_base_navigation);
    }

    private void tap(int id) {
        assertTrue(wizard.findViewById(id).performClick());
    }

    @Test
    public void everyStepForwardAndBack() {
        start();
        assertTrue(step() instanceof WizardNoDeviceFragment);
        tap(R.id.yes_thermostat);
        assertTrue(step() instanceof WizardSelectVersionFragment);
        tap(R.id.ble_layout_button);
        assertTrue(step() instanceof WizardBleSmartphoneNearThermostatFragment);
        // Entering the near-thermostat step broadcasts a BLE scan start; backing out of it
        // broadcasts the stop.
        assertEquals("com.selvitra.thermostat.broadcast.message.to.action.ble.scan.start", lastToBle());
        tap(R.id.next);
        assertTrue(step() instanceof WizardBlePairingFragment);
        tap(R.id.back);
        assertTrue(step() instanceof WizardBleSmartphoneNearThermostatFragment);
        tap(R.id.back);
        assertEquals("com.selvitra.thermostat.broadcast.message.to.action.ble.scan.stop", lastToBle());
        assertTrue(step() instanceof WizardSelectVersionFragment);
        // The system back button also goes back a single step.
        wizard.onBackPressed();
        assertTrue(step() instanceof WizardNoDeviceFragment);
        tap(R.id.no_thermostat);
        assertTrue(step() instanceof WizardDemoBuyFragment);
        wizard.onBackPressed();
        // Back at the first step; it was already checked above, so the result is not asserted
        // again.
        step();
        tap(R.id.yes_thermostat);
        step();
        tap(R.id.wifi_layout_button);
        assertTrue(step() instanceof WizardWifiConnectSmartphoneWifi);
        // on 5 GHz Wi-Fi the frequency step comes between; its Next goes on all the same
        WifiInfo info = ShadowWifiInfo.newInstance();
        // 5180 MHz lies in the 5 GHz band; a shadow WifiInfo with it is installed as the current
        // connection before Next.
        shadowOf(info).setFrequency(5180);
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        tap(R.id.next);
        assertTrue(step() instanceof WizardWifiFrequencyNotSupported);
        tap(R.id.next);
        // Detection is a separate activity, not a fragment, so it is taken from follow.
        assertTrue(host.follow() instanceof WizardWifiDetectActivity);
    }

    private String lastToBle() {
        // Returns the state extra of the newest broadcast sent to the BLE action, or null if none
        // was sent.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("com.selvitra.thermostat.broadcast.message.action.to.ble".equals(sent.get(i).getAction()))
                return sent.get(i).getStringExtra("com.selvitra.thermostat.broadcast.message.action.app.extra_state");
        return null;
    }

    /** The demo from the drawer of a stored thermostat's Dashboard: the demo device's jobs are answered locally. */
    @Test
    public void demoOpensTheDemoDeviceDashboardAnsweredLocally() {
        Device stored = new Device();
        stored.name = "Kitchen";
        stored.serial_number = "SNKitchen";
        stored.address = "AA:BB:CC:DD:EE:01";
        // A stored row only so that SplashScreen opens a Dashboard whose drawer leads to the
        // wizard.
        new DeviceTable(host.app).create(stored);
        Activity kitchen = host.bindServices().launch(SplashScreen.class);
        RecyclerView list = DashboardTest.openDrawer(host, kitchen);
        // Drawer row 1 reopens the wizard.
        list.getChildAt(1).performClick();
        wizard = (NoDeviceActivity) host.follow();
        tap(R.id.no_thermostat);
        step();
        tap(R.id.demo);
        // 1000 ms of host time lets the demo Dashboard open.
        host.passTime(1000);
        Activity dashboard = host.current();

        assertTrue(String.valueOf(dashboard), dashboard instanceof DashboardActivity);
        // The demo device has id -1 and arrives as the ID extra; 0 is only the fallback when the
        // extra is missing.
        assertEquals(-1, dashboard.getIntent().getIntExtra("ID", 0));
        Device demo = ((ServicesManager) host.services.get(ServicesManager.class)).getDeviceById(-1);
        // t_ambient is set directly on the demo object, and a second later the monitor must show
        // 19.5.
        demo.t_ambient = 19.5f;
        host.passTime(1000);
        View monitor = dashboard.findViewById(R.id.thermonitor);
        assertEquals(19.5f, (float) ReflectionHelpers.getField(monitor, "temperature"), 0.001f);

        // set-point and mode
        DashboardTest.tap(monitor, 0.3f, 0.5f);
        host.passTime(1000);
        DashboardTest.tap(dashboard.findViewById(R.id.temperature_selector), 0.9f, 0.5f);
        DashboardTest.tap(dashboard.findViewById(R.id.temperature_selector), 0.5f, 0.5f);
        // After the up step and the confirming tap, 6000 ms of host time pass before the demo's
        // set-point must read 22.0.
        host.passTime(6000);
        assertEquals(22.0f, demo.t_set, 0);
        // Tapping the mode area at 0.5, 0.87 must set mode 1 and show the Mode set notice.
        DashboardTest.tap(monitor, 0.5f, 0.87f);
        host.passTime(1000);
        assertEquals(1, demo.mode);
        assertEquals("Mode set", DashboardTest.text(dashboard, R.id.notification_text));

        // the built-in logs
        dashboard.findViewById(R.id.charts).performClick();
        Activity charts = host.follow();
        host.passTime(2000);
        // The demo's built-in log fills 342 entries in the first data set.
        assertEquals(342, DashboardTest.data(charts).getDataSetByIndex(0).getEntryCount());
        // Touching the last point writes a 2x.x° value and 24/01 at 15:15 or 15:30 to the legend.
        DashboardTest.tapLastPoint(charts);
        assertTrue(DashboardTest.text(charts, R.id.legend_string).matches("2\\d\\.\\d° - 24/01 15:(15|30)")); // the last points lie 1 px apart

        // the four schedulers, the active one checked; a new name is kept
        Activity schedulers = DashboardTest.openSchedulers(host, charts);
        // The asterisk marks the active scheduler.
        assertEquals("Scheduler 1* Scheduler 2 Scheduler 3 Scheduler 4", DashboardTest.names(schedulers));
        ((ListView) schedulers.findViewById(R.id.scheduler_list)).getChildAt(0).performClick();
        Activity editor = host.follow();
        host.passTime(1000);
        editor.findViewById(R.id.action_button).performClick();
        shadowOf(editor).clickMenuItem(R.id.action_change_name);
        ((EditText) DashboardTest.dialog().findViewById(R.id.edit_scheduler_name)).setText("Home");
        DashboardTest.ok(host);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        host.passTime(3000);
        // Back on the list, the renamed scheduler must still carry the asterisk.
        editor.onBackPressed();
        schedulers = host.follow();
        host.passTime(1000);
        assertEquals("Home* Scheduler 2 Scheduler 3 Scheduler 4", DashboardTest.names(schedulers));

        // its settings
        schedulers.findViewById(R.id.home).performClick();
        // Home, then Settings from the menu.
        shadowOf(host.follow()).clickMenuItem(R.id.action_settings);
        Activity settings = host.follow();
        host.passTime(2000);
        assertTrue(settings instanceof DeviceSettingsActivity);
        // AppStart.texts gathers the texts in the settings window; the demo device's serial shows
        // as SN: 000000.
        assertTrue(AppStart.texts(settings.getWindow().getDecorView(), new ArrayList<String>()).contains("SN: 000000"));
    }

    @Test
    public void buyNowOpensTheShopPage() {
        start();
        tap(R.id.no_thermostat);
        step();
        tap(R.id.buy_now);
        // Buy now starts a VIEW intent; Robolectric records it as the next started activity rather
        // than opening it.
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.vendor.example", browser.getDataString());
    }
}
