/*
 * Robolectric tests drive the app's thermostat settings screens against simulated devices: a BLE
 * thermostat whose `settings` and `phones` byte arrays hold its memory, and a Wi-Fi thermostat
 * with a portal that talk over the MQTT broker named by a system property. Each test first stores
 * a device row in the app's tables and binds the services through `AndroidHost`. It then launches
 * from `SplashScreen` and reaches settings through the toolbar menu. It works the views and
 * dialogs, then waits until the change shows on the simulated thermostat, in the tables or in the
 * screen read back. The helpers always act on the latest dialog and call `host.follow()` after
 * each click, so every step sees the dialog or activity the previous step opened.
 */
package com.selvitra.thermostat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.selvitra.thermostat.Activities.DashboardActivity;
import com.selvitra.thermostat.Activities.DeviceGsmSettingsActivity;
import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.database.tables.DeviceSettingsTable;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.DeviceSettings;
import com.selvitra.thermostat.host.AndroidHost;
import com.selvitra.thermostat.host.BleThermostat;
import com.selvitra.thermostat.host.Portal;
import com.selvitra.thermostat.host.WifiThermostat;
import com.selvitra.thermostat.services.ServicesManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    /** The broker the app is pointed at (pom.xml). */
    private static final String BROKER = System.getProperty("thermostat.remote.broker");
    /**
     * JUnit builds a new instance for each test method, so every test gets its own host and app.
     */
    private final AndroidHost host = new AndroidHost();
    /**
     * Set only by `pairedWifiThermostat`, so this and `wifi` stay null in the BLE tests.
     */
    private Portal portal;
    private WifiThermostat wifi;

    @After
    public void stop() {
        // The null checks let the same teardown run after BLE tests, which start neither the Wi-Fi
        // thermostat nor the portal.
        if (wifi != null) wifi.stop();
        if (portal != null) portal.stop();
    }

    @Test
    public void bleSettingsAreReadChangedSavedOnLeavingAndFactoryReset() {
        BleThermostat thermostat = new BleThermostat("AA:BB:CC:DD:EE:01", "Kitchen", "123456", "XILON-T100");
        thermostat.settings[0] = (byte) 0xFB;   // offset -0.4 °C
        thermostat.settings[1] = 3;             // hysteresis 0.3 °C
        Device device = BackgroundTest.storeBleDevice(host.app);
        host.bindServices();
        // `SplashScreen` leads to the dashboard, whose toolbar holds the settings item that
        // `openSettings` clicks.
        Activity settings = openSettings(host.launch(SplashScreen.class));
        assertEquals("0.3°C", text(settings, R.id.hysteresis_value));
        assertEquals("-0.4°C", text(settings, R.id.temp_offset_value));
        assertEquals("Firmware version: 1.0.6-1.0", text(settings, R.id.fw_version_string));
        // Waits out the second read of the thermostat so it cannot overwrite the changes made
        // below.
        settle();

        // a language picked and then cancelled is neither shown nor saved below
        assertTrue(settings.findViewById(R.id.language).performClick());
        // Position 1 of the language list is chosen, then dismissed with the negative button.
        pick(dialog(), 1);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("English", text(settings, R.id.language));

        ((SeekBar) settings.findViewById(R.id.hysteresis)).setProgress(5);
        ((SeekBar) settings.findViewById(R.id.offset_temp)).setProgress(20);
        ((CompoundButton) settings.findViewById(R.id.autoUpdateSwitch)).setChecked(false);
        host.follow();
        // Once values have changed, the toolbar offers save, and leaving with back asks first.
        assertTrue(menu(settings, R.id.action_save));
        settings.onBackPressed();
        AlertDialog ask = dialog();
        assertEquals("Save changes?", title(ask));
        press(DialogInterface.BUTTON_POSITIVE);
        // The hysteresis byte is written first; the extra second lets the rest of the write and
        // the return to the dashboard finish.
        host.waitFor(() -> thermostat.settings[1] == 5);
        host.passTime(1000);
        assertEquals((byte) 0xF5, thermostat.settings[0]);   // -1.0 °C
        // Byte 5 is the language; it stays at index 0 because the cancelled pick was never
        // applied.
        assertEquals(0, thermostat.settings[5]);
        // The auto-update choice lands in the app's own table, not in the thermostat's bytes.
        assertEquals(0, new DeviceSettingsTable(host.app).get(device.id).autoUpdate);
        Activity dashboard = host.current();
        assertTrue(String.valueOf(dashboard), dashboard instanceof DashboardActivity);

        // Reopening shows the saved hysteresis, now read back from the thermostat as 5 tenths.
        settings = openSettings(dashboard);
        assertEquals("0.5°C", text(settings, R.id.hysteresis_value));
        settle();
        assertTrue(settings.findViewById(R.id.factory_reset_button).performClick());
        press(DialogInterface.BUTTON_POSITIVE);
        // After the reset the thermostat's hysteresis byte falls to 2, which the screen shows as
        // 0.2°C once it reads again.
        host.waitFor(() -> thermostat.settings[1] == 2);
        host.passTime(8000);        // then read again
        // `settings` was reassigned above, so it is not effectively final; the lambda below needs
        // this final copy.
        Activity reset = settings;
        host.waitFor(() -> "0.2°C".equals(text(reset, R.id.hysteresis_value)));
        assertEquals("0.0°C", text(reset, R.id.temp_offset_value));
    }

    @Test
    public void wifiSettingsAreReadAndSavedToTheThermostatAndTheTable() throws Exception {
        // Starts the portal and the Wi-Fi thermostat, and stores the device with its pairing
        // token.
        Device device = pairedWifiThermostat("W7101");
        DeviceSettings stale = new DeviceSettingsTable(host.app).get(device.id);
        stale.sendDataToServer = 0;   // the thermostat sends to the portal: the table lags behind
        new DeviceSettingsTable(host.app).update(stale);
        Activity settings = openSettings(launchConnected(device));
        // The switch shows on although the table says off, so the screen takes this value from the
        // thermostat.
        assertTrue(((CompoundButton) settings.findViewById(R.id.send_data_to_server)).isChecked());
        assertEquals("HomeNet", text(settings, R.id.ssid));
        assertEquals("Heating", text(settings, R.id.heating_cooling));
        settle();

        // One click toggles Heating to Cooling, as the reopened screen confirms below.
        assertTrue(settings.findViewById(R.id.heating_cooling).performClick());
        ((SeekBar) settings.findViewById(R.id.hysteresis)).setProgress(4);
        ((CompoundButton) settings.findViewById(R.id.send_data_to_server)).setChecked(false);
        shadowOf(settings).clickMenuItem(R.id.action_save);
        // Saving through the menu also writes the table; the wait ends once the stored flag reads
        // 0.
        host.waitFor(() -> new DeviceSettingsTable(host.app).get(device.id).sendDataToServer == 0);
        host.passTime(1000);
        // After a save without further changes the save item is gone from the toolbar.
        assertFalse(menu(settings, R.id.action_save));

        settings.onBackPressed();
        // Back returns to the dashboard, and the next activity is followed to open settings afresh
        // from the thermostat.
        Activity again = openSettings(host.follow());
        assertEquals("Cooling", text(again, R.id.heating_cooling));
        assertEquals("0.4°C", text(again, R.id.hysteresis_value));
        assertFalse(((CompoundButton) again.findViewById(R.id.send_data_to_server)).isChecked());
    }

    @Test
    public void apiKeyFromThePortalIsShownInFourBlocksCopiedAndRegenerated() throws Exception {
        Device device = pairedWifiThermostat("W7102");
        Activity settings = openSettings(launchConnected(device));
        assertTrue(settings.findViewById(R.id.api_key_button).performClick());
        // The key arrives from the portal after the click, so the wait lasts until the dialog
        // holding it appears.
        host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.api_key_block) != null);
        String key = portal.apiKey(device.serial_number);
        AlertDialog shown = dialog();
        // The key is shown in groups split after characters 8, 16 and 24; the last group holds the
        // rest, 8 characters for a 32-character key.
        assertEquals(key.substring(0, 8) + "-" + key.substring(8, 16) + "-" + key.substring(16, 24) + "-" + key.substring(24),
                ((TextView) shown.findViewById(R.id.api_key_block)).getText().toString());

        assertTrue(shown.findViewById(R.id.api_key_copy_button).performClick());
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy puts the key without the hyphens on the clipboard.
        assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        // A new dialog replaces the shown one, so the wait checks both that it is a different
        // dialog and that its key block exists.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().findViewById(R.id.api_key_block) != null);
        String regenerated = portal.apiKey(device.serial_number);
        assertNotEquals(key, regenerated);
        // Removing the hyphens from the display gives back the portal's new key.
        assertEquals(regenerated, ((TextView) dialog().findViewById(R.id.api_key_block)).getText().toString().replace("-", ""));
    }

    @Test
    public void gsmNumbersAreReadAddedTypedAndFromContactsEditedDeletedAndSaved() {
        // Registers `Contacts` under the contacts authority, so the Uri returned by the picker
        // resolves to it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        BleThermostat thermostat = new BleThermostat("AA:BB:CC:DD:EE:01", "Kitchen", "123456", "XILON-T102");
        // Slot 0 starts at byte 0 and slot 1 at byte 19, each written as ASCII.
        slot(thermostat.phones, 0, "+393331234567");
        slot(thermostat.phones, 1, "+12");              // not a number: left out
        Device device = BackgroundTest.storeBleDevice(host.app);
        // The type is changed to 2 and saved before the app starts, so the app loads the device
        // that way.
        device.type = 2;
        new DeviceTable(host.app).updateById(device);
        host.bindServices();
        Activity settings = openSettings(host.launch(SplashScreen.class));
        assertTrue(menu(settings, R.id.action_gsm));
        shadowOf(settings).clickMenuItem(R.id.action_gsm);
        Activity gsm = host.follow();
        assertTrue(String.valueOf(gsm), gsm instanceof DeviceGsmSettingsActivity);
        ListView list = gsm.findViewById(R.id.number_list);
        // Only one row is expected, because the "+12" slot is not accepted as a number.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        settle();
        // A row joins the prefix and the number with a space; "+39" is split off from
        // "+393331234567".
        assertEquals("+39 3331234567", row(list, 0));

        // Source 1 is typed entry; country position 1 is picked, then "020 7946-0018" loses its
        // space and hyphen but keeps its leading zero.
        addNumber(gsm, 1);                               // typed: United Kingdom, then the number
        pick(dialog(), 1);
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.phone_number)).setText("020 7946-0018");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("+44 02079460018", row(list, 1));
        // Source 0 is the contact picker; id 7 returns "+49 30 1234567", stored as prefix "+49"
        // and number "301234567".
        addNumber(gsm, 0);                               // from contacts
        contactPicked(gsm, 7);
        assertEquals("+49 301234567", row(list, 2));
        addNumber(gsm, 0);
        // Any id other than 7 returns text that is not a number, which brings an error dialog and
        // adds no row.
        contactPicked(gsm, 8);
        assertEquals("Wrong phone number", title(dialog()));
        assertEquals(3, list.getAdapter().getCount());

        // Clicking a row's number edits it: the first dialog is confirmed, then the number is
        // retyped with the +39 prefix kept.
        list.getAdapter().getView(0, null, list).findViewById(R.id.number).performClick();    // edit
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.phone_number)).setText("333 7654321");
        press(DialogInterface.BUTTON_POSITIVE);
        // Deletes the typed +44 row, so the contact's number moves up to slot 1.
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete).performClick();
        shadowOf(gsm).clickMenuItem(R.id.action_save);
        host.waitFor(() -> thermostat.phones[19] == '+');
        assertEquals("+393337654321", slot(thermostat.phones, 0));
        assertEquals("+49301234567", slot(thermostat.phones, 1));
        // The third slot holds no number after the save.
        assertEquals("", slot(thermostat.phones, 2));
    }

    @Test
    public void bleSettingsOfOldFirmwareCarryTheStatusAndTheLanguageOnly() {
        BleThermostat thermostat = new BleThermostat("AA:BB:CC:DD:EE:01", "Kitchen", "123456", "XILON-T100");
        thermostat.settings[5] = 1;     // language
        byte[] before = thermostat.settings.clone();
        Device device = boundDevice(BackgroundTest.storeBleDevice(host.app));
        // Firmware 0.0.4 is old, so the settings message carries only the status and the language.
        device.fwVersion = "0.0.4";
        device.eco = 1;
        device.mode = 2;
        device.scheduler = 3;
        manager().setSettings(device, 0, 0, 1, 0, 40, 0, 1, 10, 0, 0);
        host.waitFor(() -> thermostat.settings[5] == 0);
        // The status packs mode 2 at bit 3 (16), scheduler 3 at bit 5 (96) and eco 1 at bit 1 (2),
        // for 114 in total.
        assertEquals(2 << 3 | 3 << 5 | 1 << 1, thermostat.status());   // eco, mode, scheduler
        // Only the language byte may differ from the snapshot; every other byte must come back
        // unchanged.
        before[5] = 0;
        assertArrayEquals(before, thermostat.settings);    // offset, hysteresis, delay, brightness, colour untouched
    }

    @Test
    public void mqttSettingsCarryTheAdvancedFieldsFromFirmware103() throws Exception {
        Device device = boundDevice(pairedWifiThermostat("W7103"));
        List<JSONObject> sent = new CopyOnWriteArrayList<>();
        // The nanoTime suffix keeps the client id unique, since an MQTT broker drops an earlier
        // client that connects with the same id.
        MqttClient listener = new MqttClient(BROKER, "listener-" + System.nanoTime(), new MemoryPersistence());
        listener.connect();
        try {
            // The callback runs on the MQTT client's thread while the test polls, which is why
            // `sent` is a copy-on-write list.
            listener.subscribe("v1/W7103/remote/req/set/config", (topic, m) -> sent.add(new JSONObject(new String(m.getPayload(), StandardCharsets.UTF_8))));
            // The first measurement shows that the app's own MQTT client is connected before
            // settings are sent.
            host.waitFor(() -> device.t_ambient > 0);
            device.fwVersion = "1.0.3";
            manager().setSettings(device, 1, 1, 0, 0, 40, 1, 4, -30, 2, 0xFF12AB34);
            host.waitFor(() -> sent.size() == 1);
            // Firmware 1.0.3 adds `delay`, `lock`, `t_color`, `t_hyst` and `t_offset` to the basic
            // keys.
            assertEquals("brightness_level delay language lock message_id season send_to_portal t_color t_hyst t_offset", keys(sent.get(0)));
            // 0xFF12AB34 is sent as "12AB34" without its top byte, and the offset as the plain int
            // -30.
            assertEquals("12AB34 -30", sent.get(0).getString("t_color") + " " + sent.get(0).getInt("t_offset"));
            device.fwVersion = "1.0.2";
            manager().setSettings(device, 0, 0, 1, 0, 10, 1, 4, -30, 2, 0x12AB34);
            host.waitFor(() -> sent.size() == 2);
            // Below 1.0.3 only the five basic keys and the message id are sent.
            assertEquals("brightness_level language message_id season send_to_portal", keys(sent.get(1)));
        } finally {
            // Disconnects even when an assertion fails, so the listener does not outlive the test.
            listener.disconnect();
        }
    }

    /** The phone's contacts, as the picker's result Uri names them: only their number is read. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the requested projection; each row carries a single value, so a
            // one-column projection is expected.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only id 7 yields a phone number; every other id yields text that the app must
            // reject.
            cursor.addRow(new Object[] { ContentUris.parseId(uri) == 7 ? "+49 30 1234567" : "Anna's office" });
            return cursor;
        }

        /**
         * Returning true lets Robolectric install the provider; the remaining methods are unused
         * stubs.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // --- helpers

    private Device pairedWifiThermostat(String serial) throws Exception {
        portal = new Portal(BROKER).start();
        // The simulated thermostat reports on network HomeNet and is linked to the portal before
        // it starts.
        wifi = new WifiThermostat(BROKER, serial, "Hall", 1234, "XILON-T101", "1.0.6", "1.0", "HomeNet").withPortal(portal).start();
        return storeWifiDevice(host.app, wifi);
    }

    /** A Wi-Fi thermostat paired before (its univocal token known to the portal), on the network HomeNet. */
    static Device storeWifiDevice(Context context, WifiThermostat wifi) {
        Device device = new Device();
        // Type 1 here; the GSM test saves its BLE device with type 2.
        device.type = 1;
        device.name = wifi.name();
        device.serial_number = wifi.serialNumber;
        device.ssid = "HomeNet";
        // `pair()` supplies the token the portal already knows, so the app can log in without
        // pairing again.
        device.univocalToken = wifi.pair();
        // `create` returns a long row id, cast to the int id the app uses.
        device.id = (int) new DeviceTable(context).create(device);
        return device;
    }

    /** The app started, once its MQTT client is logged in and the thermostat's measurements arrive. */
    private Activity launchConnected(Device device) {
        host.bindServices();
        Activity dashboard = host.launch(SplashScreen.class);
        Device connected = manager().getDeviceById(device.id);
        // Waits on the services' own copy of the device until its first ambient temperature is
        // above zero.
        host.waitFor(() -> connected.t_ambient > 0);
        return dashboard;
    }

    /** The device as the app's services hold it, with no screen open. */
    private Device boundDevice(Device stored) {
        host.bindServices();
        return manager().getDeviceById(stored.id);
    }

    private ServicesManager manager() {
        // The services map is keyed by class, so the cast matches the key.
        return (ServicesManager) host.services.get(ServicesManager.class);
    }

    private static String keys(JSONObject json) {
        Set<String> keys = new TreeSet<>();
        // The TreeSet sorts the keys, so the joined string does not depend on the JSON's order.
        json.keys().forEachRemaining(keys::add);
        return String.join(" ", keys);
    }

    private Activity openSettings(Activity from) {
        shadowOf(from).clickMenuItem(R.id.action_settings);
        Activity settings = host.follow();
        // The settings view becomes visible only after the thermostat's values are loaded.
        host.waitFor(() -> settings.findViewById(R.id.settings_view).isShown());
        return settings;
    }

    /**
     * Lets the second read land: the host answers each bindService the activity makes (onCreate,
     * and onResume while unbound) with onServiceConnected, where Android answers the first only.
     */
    private void settle() {
        // A fixed 1.5 s of wall-clock time, spent inside `waitFor` so the host keeps running in
        // the meantime.
        long until = System.currentTimeMillis() + 1500;
        host.waitFor(() -> System.currentTimeMillis() > until);
    }

    private void addNumber(Activity gsm, int source) {
        assertTrue(gsm.findViewById(R.id.add_number).performClick());
        // Picks the number source, then follows to whatever it opens: a dialog or the contact
        // picker.
        pick(dialog(), source);
        host.follow();
    }

    /** A dialog button: the dialog runs its listener on the main looper. */
    private void press(int button) {
        assertTrue(dialog().getButton(button).performClick());
        host.follow();
    }

    private void contactPicked(Activity gsm, long id) {
        // Takes the pick intent the screen started and answers it with `Phone.CONTENT_URI` plus
        // the contact id.
        Intent pick = shadowOf(gsm).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(gsm).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id)));
        host.follow();
    }

    private static void pick(AlertDialog dialog, int position) {
        ListView items = dialog.getListView();
        // The item view is built from the adapter, and the position also serves as the item id.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Joins the prefix and number views with one space, as in "+44 02079460018".
        return ((TextView) row.findViewById(R.id.prefix)).getText() + " " + ((TextView) row.findViewById(R.id.number)).getText();
    }

    private static boolean menu(Activity activity, int item) {
        // True only while the toolbar menu holds the item.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(item) != null;
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Always the most recent dialog, cast to the AppCompat type the app builds.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void slot(byte[] phones, int slot, String number) {
        byte[] b = number.getBytes(StandardCharsets.US_ASCII);
        // Each slot is 19 bytes wide; "+393331234567" fills bytes 0 to 12 of slot 0, and the rest
        // stay as they were.
        System.arraycopy(b, 0, phones, slot * 19, b.length);
    }

    private static String slot(byte[] phones, int slot) {
        byte[] s = Arrays.copyOfRange(phones, slot * 19, slot * 19 + 19);
        // NUL padding is dropped, so a slot returns just the digits written into it.
        return new String(s, StandardCharsets.US_ASCII).replace("\0", "");
    }
}
