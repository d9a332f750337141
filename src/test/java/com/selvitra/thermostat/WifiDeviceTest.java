/*
 * Drives the app against a simulated Wi-Fi thermostat that has already been paired. Each test
 * starts a WifiThermostat on the shared broker and writes its device row as pairing leaves it.
 * Later, dashboard() joins the thermostat's SSID, binds the services and launches from
 * SplashScreen, so the app lands on the Dashboard. The tests tap the custom views at fractional
 * positions and wait on two things: the simulated thermostat and the app's live Device held by
 * ServicesManager. They check that changes travel in both directions, that chart logs are fetched
 * and kept in DeviceLogTable, and that the scheduler list and its reset dialog behave.
 */
package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selvitra.thermostat.Activities.DashboardActivity;
import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.database.tables.DeviceLogTable;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.TemperatureSelector;
import com.selvitra.thermostat.host.AndroidHost;
import com.selvitra.thermostat.host.WifiThermostat;
import com.selvitra.thermostat.services.ServicesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiDeviceTest {
    private AndroidHost host;
    private WifiThermostat thermostat;
    /**
     * The row written in start; its id is the only link device() has to the app's live object.
     */
    private Device stored;

    /** A Wi-Fi thermostat paired earlier: its row as the pairing leaves it. */
    static Device store(Context context, WifiThermostat thermostat) {
        Device device = new Device();
        // The type is a bare 1; the other fields copy what the running simulated thermostat
        // reports, so assertions can compare the app against it.
        device.type = 1;
        device.name = thermostat.name();
        device.serial_number = thermostat.serialNumber;
        device.ssid = WifiPairingTest.SSID;
        device.localBrokerAddress = WifiPairingTest.BROKER;
        // pair() is asked of the started thermostat and gives the univocal token the app will
        // later log in with.
        device.univocalToken = thermostat.pair();
        device.fwVersion = thermostat.fwVersion();
        // create returns the new row's key as a long; it is narrowed to int and kept on the Device
        // so device() and table lookups can find the row.
        device.id = (int) new DeviceTable(context).create(device);
        return device;
    }

    @Before
    public void start() throws Exception {
        host = new AndroidHost();
        // The serial takes up to eight digits of System.nanoTime: a nanoTime of 123456789012 gives
        // 56789012, so the serial is D56789012, unlikely to clash with another run's thermostat on
        // the same broker.
        thermostat = new WifiThermostat(WifiPairingTest.BROKER, "D" + System.nanoTime() % 100000000, "Hall", 1111,
                "XILON-T101", "1.0.6", "1.0", WifiPairingTest.SSID).start();
        stored = store(host.app, thermostat);
    }

    @After
    public void stop() {
        // Only the thermostat is stopped; each start builds a new AndroidHost.
        thermostat.stop();
    }

    private Device device() {
        // The device is looked up by id on every call instead of being kept, so the waits always
        // read the object ServicesManager currently holds.
        return ((ServicesManager) host.services.get(ServicesManager.class)).getDeviceById(stored.id);
    }

    /** A tap at a point given in fractions of the view's size. */
    private void tap(View view, float x, float y) {
        // Down and up share the down time t, with the up 50 ms later, a short press; x and y scale
        // the measured size, so 0.5, 0.15 on a 400 by 400 view touches 200, 60.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * x, view.getHeight() * y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() * x, view.getHeight() * y, 0));
        // Runs 1500 ms of host time so the view's reaction, and any message it sends, happen
        // before the next tap.
        host.passTime(1500);
    }

    /** The phone on the thermostat's network, the app started: its Dashboard once the measurements come. */
    private Activity dashboard() {
        // The phone is put on the stored SSID before the services bind, so they start already on
        // the thermostat's network.
        host.joinWifi(WifiPairingTest.SSID);
        host.bindServices();
        // With a device row stored, SplashScreen must lead straight to the Dashboard and not to
        // the wizard.
        assertTrue(host.launch(SplashScreen.class) instanceof DashboardActivity);
        // An ambient temperature of 0 is taken as no measurement yet, so this waits for both
        // availability and the first reading.
        host.waitFor(() -> device().isAvailable() && device().t_ambient > 0);
        return host.current();
    }

    private Activity tab(Activity from, int id) {
        // performClick returns true only if a click listener ran, so a tab with no listener fails
        // here.
        assertTrue(from.findViewById(id).performClick());
        // follow moves the host on to the activity the click started and returns it.
        return host.follow();
    }

    @Test
    public void dashboardShowsTheThermostatAndSendsItsChanges() {
        Activity dashboard = dashboard();
        View therMonitor = dashboard.findViewById(R.id.thermonitor);
        // The monitor keeps its shown temperature in a private field read by reflection; matching
        // t_ambient shows the view was refreshed from the model.
        host.waitFor(() -> device().t_ambient == (float) ReflectionHelpers.getField(therMonitor, "temperature"));
        assertEquals(thermostat.tSet(), device().t_set, 0.001f);

        // the scheduler row (auto mode), eco, then the temperature: the selector one step up, chosen
        tap(therMonitor, 0.5f, 0.15f);
        // The scheduler becoming 1 on the simulated thermostat shows the tap at the top row
        // reached it.
        host.waitFor(() -> thermostat.scheduler() == 1);
        tap(therMonitor, 0.73f, 0.38f);
        host.waitFor(() -> thermostat.eco() == 1);
        // Read after eco is on, so the later check compares against the set-point the selector
        // step starts from.
        float before = thermostat.tSet();
        tap(therMonitor, 0.3f, 0.5f);
        TemperatureSelector selector = dashboard.findViewById(R.id.temperature_selector);
        // The tap at 0.3, 0.5 of the monitor must have slid the selector up.
        assertTrue(selector.isSlidedUP());
        tap(selector, 0.9f, 0.45f);
        tap(selector, 0.5f, 0.45f);
        // Floats are compared exactly, so the wait only ends once the thermostat holds the very
        // value the selector shows; the next line then needs it above before.
        host.waitFor(() -> thermostat.tSet() == selector.getTemperature());
        assertTrue(thermostat.tSet() > before);
        // mode, last: away has no scheduler row
        tap(therMonitor, 0.57f, 0.87f);
        // First the thermostat must leave mode 2, then the app's copy must agree with it, showing
        // the change also came back to the app.
        host.waitFor(() -> thermostat.mode() != 2);
        host.waitFor(() -> device().mode == thermostat.mode());
    }

    @Test
    public void chartsDrawTheLogsFetchedOverMqttThenFromTheTable() {
        Activity charts = tab(dashboard(), R.id.charts);
        // A final copy is needed because charts is reassigned below and the lambda can only
        // capture an effectively final variable.
        Activity first = charts;
        // 48 hours of 15-minute records, in packets of 96
        host.waitFor(() -> DashboardTest.data(first) != null && DashboardTest.data(first).getEntryCount() >= 192);
        // The same count in DeviceLogTable shows the fetched records were stored, which the second
        // opening depends on.
        assertTrue(new DeviceLogTable(host.app).get(stored.id).size() >= 192);

        // opened again within 15 minutes: drawn from the table at once
        charts = tab(tab(charts, R.id.home), R.id.charts);
        assertTrue(DashboardTest.data(charts).getEntryCount() >= 192);
    }

    private ListView schedulers(Activity schedulersActivity, int count) {
        ListView list = schedulersActivity.findViewById(R.id.scheduler_list);
        // The adapter is set and filled asynchronously, so the wait needs both the adapter and
        // exactly count rows.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private String row(ListView list, int position) {
        // Builds the row view fresh from the adapter with no recycled view, so the text comes from
        // the adapter's data, not from what is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void schedulersListsTheFourNamesTheActiveOneChecked() {
        Activity dashboard = dashboard();
        ListView list = schedulers(tab(dashboard, R.id.schedulers), 4);
        // Joining the four names into one string makes a failure print the whole list.
        assertEquals("[Home, Office, Weekend, Holiday]", "[" + row(list, 0) + ", " + row(list, 1) + ", " + row(list, 2) + ", " + row(list, 3) + "]");
        // The thermostat's scheduler index is used as the row position, so rows are expected in
        // index order.
        TextView active = list.getAdapter().getView(thermostat.scheduler(), null, list).findViewById(R.id.name);
        // The active row carries a left compound drawable, its check mark.
        assertTrue(active.getCompoundDrawables()[0] != null);
        // Row 1 shows Office and scheduler2_name is Office, so the Device's numbered names count
        // from 1 while positions count from 0.
        assertEquals("Office", device().scheduler2_name);
    }

    @Test
    public void damagedSchedulersAreReset() {
        // an event at 24:30: invalid, the reset dialog; OK saves the defaults and reads them again
        StringBuilder invalid = new StringBuilder();
        // Builds 384 two-character pairs, 768 characters in all, every pair 00 except pair 13,
        // which is 62.
        for (int i = 0; i < 384; i++) invalid.append(i == 13 ? "62" : "00");
        // The schedulers are damaged before the app connects, so its first read already finds
        // them.
        thermostat.damageSchedulers(invalid.toString());
        Activity dashboard = dashboard();
        Activity schedulersActivity = tab(dashboard, R.id.schedulers);
        // ShadowDialog returns the last dialog the app showed; the wait holds until the reset
        // prompt is actually showing.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list is only waited for after OK.
        ListView list = schedulers(schedulersActivity, 4);
        // The defaults, Work first and Free last, differ from the thermostat's own names, so
        // seeing them shows the reset was saved and read back.
        host.waitFor(() -> "Work".equals(row(list, 0)));
        assertEquals("Free", row(list, 3));
    }
}
