/*
 * Robolectric tests of BLE pairing. The wizard's BLE steps start a scan, and a thermostat
 * advertising in pairing mode raises a notification that names it. Tapping the notification opens
 * connectBleDevice for that address, and the PIN typed on the keypad decides whether the device is
 * stored and its Dashboard opened. Helpers act as a user would: performClick for buttons, raw
 * down/up touch events for the custom keys and spinner, and host.follow or waitFor to let the
 * triggered work and activity starts run. Other tests cover the advert filter, the four-digit
 * keypad with its cancel button, and KeyboardKey's square measuring.
 */
package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selvitra.thermostat.Activities.DashboardActivity;
import com.selvitra.thermostat.Activities.NoDeviceActivity;
import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.Activities.connectBleDevice;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.KeyboardKey;
import com.selvitra.thermostat.host.AndroidHost;
import com.selvitra.thermostat.host.BleThermostat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlePairingTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own host and no
     * state is shared.
     */
    private AndroidHost host = new AndroidHost();

    /** From the app's start through the wizard's BLE steps, which start the scan. */
    private void wizardScans() {
        host.bindServices();
        Activity wizard = host.launch(SplashScreen.class);
        assertTrue(wizard instanceof NoDeviceActivity);
        // Clicks the three buttons in order. Each click must be handled (performClick returns
        // true), and follow runs its effects before the next lookup in the same wizard activity.
        for (int id : new int[] { R.id.yes_thermostat, R.id.ble_layout_button, R.id.next }) {
            assertTrue(wizard.findViewById(id).performClick());
            host.follow();
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The user taps the notification that names this thermostat. */
    private Activity tapNotification(String name) throws Exception {
        host.follow();
        for (Notification n : notifications())
            if ((host.app.getString(R.string.name) + ": " + name).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) n.contentIntent.send();
        return host.follow();
    }

    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The arguments are downTime, eventTime, action, x, y and metaState. The up event is 50 ms
        // after the down in event time only.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        SystemClock.sleep(400);   // past the double-tap timeout: the next touch is a tap of its own
    }

    private static void type(Activity a, String digits) {
        for (char c : digits.toCharArray()) {
            // Finds each key by resource name, so the digit '1' looks up id key1. The touch lands
            // at the key's center.
            View key = a.findViewById(a.getResources().getIdentifier("key" + c, "id", a.getPackageName()));
            touch(key, key.getWidth() / 2f, key.getHeight() / 2f);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the PIN, presses connect and waits for the pairing to end in the error or the Dashboard. */
    private Activity connect(Activity pairing, String pin) {
        type(pairing, pin);
        assertTrue(pairing.findViewById(R.id.connect_button).performClick());
        // Polls until the pairing screen is finishing or its connect button is hidden. current
        // then gives the front activity: the pairing screen itself on error, the Dashboard on
        // success.
        host.waitFor(() -> pairing.isFinishing() || pairing.findViewById(R.id.connect_button).getVisibility() != View.VISIBLE);
        return host.current();
    }

    private static boolean showsPinError(Activity pairing) {
        View spinner = pairing.findViewById(R.id.spinner);
        // The PIN error is recognised by three conditions together: cancel hidden, the spinner's
        // private showError set, and its errorString equal to pin_error. Both spinner fields are
        // read by reflection under these names.
        return pairing.findViewById(R.id.cancel_button).getVisibility() == View.INVISIBLE
                && (boolean) ReflectionHelpers.getField(spinner, "showError")
                && pairing.getString(R.string.pin_error).equals(ReflectionHelpers.getField(spinner, "errorString"));
    }

    private void assertDashboardOf(Activity reached, BleThermostat t, int type) {
        assertTrue(String.valueOf(reached), reached instanceof DashboardActivity);
        Device row = new DeviceTable(host.app).getById(reached.getIntent().getIntExtra("ID", 0));
        assertEquals(t.address, row.address);
        // Name, serial, token and type are compared as one string, so a failure shows all four
        // side by side.
        assertEquals(t.name + " " + t.serial + " " + t.token() + " " + type,
                row.name + " " + row.serial_number + " " + row.univocalToken + " " + row.type);
    }

    @Test
    public void eachThermostatPairsWithItsPinAfterAWrongOne() throws Exception {
        wizardScans();
        BleThermostat kitchen = new BleThermostat("C0:FF:EE:00:00:01", "XILON K", "100001", "XILON-T100").pairingMode(true);
        // 4321 differs from the PIN typed first, so the first attempt must fail.
        kitchen.pin = 4321;
        kitchen.advertise();
        Activity pairing = tapNotification("XILON K");
        assertTrue(String.valueOf(pairing), pairing instanceof connectBleDevice);
        assertEquals("XILON K", text(pairing, R.id.name));

        // A wrong PIN leaves the same pairing activity in front, shows the error and stores no
        // device row.
        assertTrue(connect(pairing, "1234") == pairing);
        assertTrue(showsPinError(pairing));
        assertEquals(0, new DeviceTable(host.app).getAll().size());
        // the spinner's cancel, then cancel clears the PIN for the right one
        View spinner = pairing.findViewById(R.id.spinner);
        // Touches the spinner at a quarter of its width, 10 px above its bottom edge. Afterwards
        // the cancel button must be visible again.
        touch(spinner, spinner.getWidth() / 4f, spinner.getHeight() - 10);
        assertEquals(View.VISIBLE, pairing.findViewById(R.id.cancel_button).getVisibility());
        // With digits typed, cancel clears the PIN and keeps the screen open; the keypad test
        // shows it closing when nothing is typed.
        assertTrue(pairing.findViewById(R.id.cancel_button).performClick());
        assertDashboardOf(connect(pairing, "4321"), kitchen, 0);

        // a second thermostat, still at its default PIN, heard while the Dashboard scans
        BleThermostat hall = new BleThermostat("C0:FF:EE:00:00:02", "XILON H", "100002", "XILON-T102").pairingMode(true);
        hall.advertise();
        // The second thermostat keeps its default PIN, and typing "0007" must pair it with its pin
        // still 7. The stored type follows the model: 0 for XILON-T100 and 2 for XILON-T102 in
        // these assertions.
        assertDashboardOf(connect(tapNotification("XILON H"), "0007"), hall, 2);
        assertEquals(7, hall.pin);
        assertEquals(2, new DeviceTable(host.app).getAll().size());
    }

    @Test
    public void onlyAPairingAdvertCarryingTheNameRaisesTheNotification() {
        wizardScans();
        BleThermostat t = new BleThermostat("C0:FF:EE:00:00:03", "XILON A", "100003", "XILON-T100");
        // Without the pairing flag, an advert of the same thermostat raises nothing.
        t.advertise();
        host.follow();
        assertEquals(0, notifications().size());
        // pairing flag set, but bytes 8-11 are not the name's first 4
        byte[] packet = { 2, 1, 6, 8, 9, 'X', 'I', 'L', 'O', 'N', ' ', 'A', 15, -1, 0x5F, 0x05,
                40, 0, -61, 76, 48, 0, 8, 0x40, 'X', 'I', 'L', 'A' };
        // Builds a ScanResult from the raw packet for the same address at RSSI -60. It is
        // delivered straight to every active scan callback, bypassing BleThermostat.
        ScanResult fake = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(t.address),
                ScanRecord.parseFromBytes(packet), -60, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans())
            scan.scanCallback().onScanResult(1, fake);
        host.follow();
        assertEquals(0, notifications().size());

        // Pairing on raises one notification, and pairing off removes it again, so the
        // notification follows the latest advert.
        t.pairingMode(true).advertise();
        host.follow();
        assertEquals(1, notifications().size());
        t.pairingMode(false).advertise();
        host.follow();
        assertEquals(0, notifications().size());
    }

    @Test
    public void keypadTakesFourDigitsCancelClearsAndBackGoesToTheStoredDevice() {
        Device stored = new Device();
        stored.name = "Kitchen";
        stored.address = "AA:BB:CC:DD:EE:01";
        long id = new DeviceTable(host.app).create(stored);
        host.bindServices();
        // Opens the pairing screen directly with only an address extra. The device stored
        // beforehand gives Back a Dashboard to return to.
        Intent intent = new Intent(host.app, connectBleDevice.class).putExtra("address", "C0:FF:EE:00:00:04");
        Activity pairing = host.launch(intent);

        // Five digits are typed and only the first four are kept.
        type(pairing, "12345");
        assertEquals("1234", text(pairing, R.id.pin));
        assertTrue(pairing.findViewById(R.id.cancel_button).performClick());
        assertEquals("", text(pairing, R.id.pin));
        // The cancel button reads decline while the PIN is empty and cancel once digits are typed.
        assertEquals(pairing.getString(R.string.decline), text(pairing, R.id.cancel_button));
        type(pairing, "12");
        assertEquals(pairing.getString(R.string.cancel), text(pairing, R.id.cancel_button));
        // An empty string types nothing, so connect is pressed with the two digits "12" and must
        // show the PIN error.
        assertTrue(connect(pairing, "") == pairing);
        assertTrue(showsPinError(pairing));

        // Back from pairing opens the Dashboard of the stored device, whose row id arrives as the
        // ID extra.
        pairing.onBackPressed();
        Activity reached = host.follow();
        assertTrue(String.valueOf(reached), reached instanceof DashboardActivity);
        assertEquals(id, reached.getIntent().getIntExtra("ID", 0));

        // with no PIN typed, cancel closes the screen
        Activity again = host.launch(intent);
        assertTrue(again.findViewById(R.id.cancel_button).performClick());
        assertTrue(again.isFinishing());
    }

    @Test
    public void keyboardKeyMeasuresSquareOnTheSmallerSide() {
        KeyboardKey key = new KeyboardKey(host.app, Robolectric.buildAttributeSet().build());
        // With AT_MOST limits of 300x200 the key measures 200x200, and with 150x400 it measures
        // 150x150. The side is always the smaller limit.
        key.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        assertEquals(200 + "x" + 200, key.getMeasuredWidth() + "x" + key.getMeasuredHeight());
        key.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        assertEquals(150 + "x" + 150, key.getMeasuredWidth() + "x" + key.getMeasuredHeight());
    }

    @Test
    public void eachNewThermostatNotificationOpensItsOwnAddress() throws Exception {
        wizardScans();
        String[] names = { "XILON 1", "XILON 2", "XILON 3" };
        for (int i = 0; i < names.length; i++)
            new BleThermostat("C0:FF:EE:00:01:0" + i, names[i], "20000" + i, "XILON-T100").pairingMode(true).advertise();
        host.follow();
        assertEquals(3, notifications().size());
        for (int i = 0; i < names.length; i++) {
            Activity pairing = tapNotification(names[i]);
            assertEquals("C0:FF:EE:00:01:0" + i, pairing.getIntent().getStringExtra("address"));
            assertEquals(names[i], text(pairing, R.id.name));
        }
        // Each tap removes its own notification, so none are left after three taps.
        assertEquals(0, notifications().size());
    }
}
