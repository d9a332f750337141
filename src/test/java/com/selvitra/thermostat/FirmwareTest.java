/*
 * Drives firmware updates end to end under Robolectric. It covers a BLE thermostat offered a newer
 * version through a notification, a Wi-Fi thermostat upgraded over MQTT, a direct DFU upload of a
 * zip from the downloads folder, and the version comparison those flows rest on. Each flow test
 * stores a device, binds the host's services and launches the splash screen. It then moves from
 * activity to activity with follow() and waits on visible state with waitFor(). The portal and the
 * Wi-Fi thermostat are started per test against the broker named by the system property, and
 * stop() shuts them after every test. The BLE thermostat field's fwVersion is what the assertions
 * read after an update.
 */
package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvitra.thermostat.Activities.DfuActivity;
import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.Activities.UpdateFirmware;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.host.AndroidHost;
import com.selvitra.thermostat.host.BleThermostat;
import com.selvitra.thermostat.host.Portal;
import com.selvitra.thermostat.host.ThermostatMdns;
import com.selvitra.thermostat.host.WifiThermostat;
import com.selvitra.thermostat.services.ServicesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /** The broker the app is pointed at (pom.xml). */
    private static final String BROKER = System.getProperty("thermostat.remote.broker");
    private final AndroidHost host = new AndroidHost();
    /**
     * The device stored by BackgroundTest.storeBleDevice is the one this object answers for: after
     * the BLE update and after the DFU upload, the assertions read the new version from this
     * field.
     */
    private final BleThermostat thermostat = new BleThermostat("AA:BB:CC:DD:EE:01", "Kitchen", "123456", "XILON-T100");
    /**
     * Only the two portal tests assign these; the other tests leave them null, which is why stop()
     * checks before stopping.
     */
    private Portal portal;
    private WifiThermostat wifi;

    @After
    public void stop() {
        // Wi-Fi thermostat first, then the portal it was attached to with withPortal.
        if (wifi != null) wifi.stop();
        if (portal != null) portal.stop();
    }

    @Test
    public void bleUpdateFromTheAutoCheckNotificationDownloadsAndRunsTheDfu() throws Exception {
        // The portal knows the thermostat by serial and token. The stored device gets the same
        // token and the current version, so the app's check matches it and 1.0.8 comes back as
        // newer.
        portal = new Portal(BROKER).start();
        portal.register(thermostat.serial, thermostat.token());
        Device device = BackgroundTest.storeBleDevice(host.app);
        device.univocalToken = thermostat.token();
        device.fwVersion = thermostat.fwVersion;
        // Written back before bindServices, so the token and version are in the table when the
        // services start.
        new DeviceTable(host.app).updateById(device);
        host.bindServices();
        host.launch(SplashScreen.class);
        // The existing comment gives the trigger: settings read first, portal asked second, so the
        // notification can only follow the advertisement.
        thermostat.advertise();     // heard after 6 h unread: its settings are read, then the portal asked
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test goes on once the first notification is posted; index 0 below is that offer.
        host.waitFor(() -> shadowOf(notifications).size() > 0);
        Notification offer = shadowOf(notifications).getAllNotifications().get(0);
        // Content text is the device name followed by the offered version.
        assertEquals("Kitchen 1.0.8", shadowOf(offer).getContentText().toString());

        // Sending the PendingIntent is what a tap on the notification does; follow() returns the
        // activity it started.
        offer.contentIntent.send();
        Activity update = host.follow();
        assertTrue(String.valueOf(update), update instanceof UpdateFirmware);
        // The install button appears only once the offer and change log are loaded, so the text
        // checks wait for it.
        host.waitFor(() -> update.findViewById(R.id.install_button).isShown());
        assertEquals("New firmware version 1.0.8 available", text(update, R.id.new_fw_title));
        ListView changes = update.findViewById(R.id.change_log_description_list);
        // Row 1 of the change-log list is the first bullet checked here.
        assertEquals("• New scheduler editor support", ((TextView) changes.getAdapter().getView(1, null, changes)
                .findViewById(R.id.description)).getText().toString());

        assertTrue(update.findViewById(R.id.install_button).performClick());
        // The title changes at once on the click, before any download has finished.
        assertEquals("Downloading firmware 1.0.8…", text(update, R.id.new_fw_title));
        host.waitFor(() -> text(update, R.id.spinner_string).equals("Firmware updated to version 1.0.8"));
        assertEquals("1.0.8", thermostat.fwVersion);
        ProgressBar progress = update.findViewById(R.id.progress_bar);
        // A determinate bar at 90 or more, with the percentage label equal to it, shows that real
        // progress was reported rather than an indefinite spinner.
        assertTrue(!progress.isIndeterminate() && progress.getProgress() >= 90);
        assertEquals(progress.getProgress() + "%", text(update, R.id.progress_string));
    }

    @Test
    public void wifiUpdateIsAnUpgradeOverMqttConfirmedByTheNewVersion() throws Exception {
        portal = new Portal(BROKER).start();
        // Starts at 1.0.6 on the shared broker and is attached to the portal, so the portal can
        // offer 1.0.8 for it. HomeNet is the network the host joins below.
        wifi = new WifiThermostat(BROKER, "W7201", "Hall", 1234, "XILON-T101", "1.0.6", "1.0", "HomeNet").withPortal(portal).start();
        Device device = DeviceSettingsTest.storeWifiDevice(host.app, wifi);
        host.bindServices();
        new ThermostatMdns(host.app, wifi, "127.0.0.1", URI.create(BROKER).getPort()).start();
        host.joinWifi("HomeNet");
        Activity dashboard = host.launch(SplashScreen.class);
        // Gives the app 6 s of simulated time to discover and connect before the condition below
        // is polled.
        host.passTime(6000);
        Device connected = ((ServicesManager) host.services.get(ServicesManager.class)).getDeviceById(device.id);
        // A t_ambient above 0 shows that measurements have arrived over that connection.
        host.waitFor(() -> connected.mqttClientManager.currentBroker == 1 && connected.t_ambient > 0);   // the local broker
        shadowOf(dashboard).clickMenuItem(R.id.action_settings);
        Activity settings = host.follow();
        host.waitFor(() -> settings.findViewById(R.id.settings_view).isShown());
        assertTrue(settings.findViewById(R.id.firmware_update).performClick());
        Activity update = host.follow();
        host.waitFor(() -> update.findViewById(R.id.install_button).isShown());

        assertTrue(update.findViewById(R.id.install_button).performClick());
        // Unlike the BLE path's "Downloading…", this path reports installing from the start.
        assertEquals("Installing firmware version 1.0.8…", text(update, R.id.new_fw_title));
        host.waitFor(() -> connected.ignored);     // upgrade accepted: the app lets the thermostat restart
        // The version is read from the thermostat itself, so it proves the upgrade went through,
        // not just the app's display.
        assertEquals("1.0.8", wifi.fwVersion());
        host.passTime(31000);       // then looks for it by mDNS after 30 s
        host.waitFor(() -> text(update, R.id.spinner_string).equals("Firmware updated to version 1.0.8"));
    }

    @Test
    public void dfuActivityUploadsTheDownloadedZip() throws Exception {
        // Nordic's DFU settings (its preferences): packet receipt notifications every 12 packets
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("settings_packet_receipt_notification_enabled", true).commit();
        // DfuActivity receives only the device id, so the zip must already sit here as app-new.zip
        // for it to find.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(downloads, "app-new.zip"))) {
            // The zip is built for version 2.0.0, which the thermostat must report afterwards.
            out.write(Portal.buildDfuZip("2.0.0"));
        }
        Device device = BackgroundTest.storeBleDevice(host.app);
        host.bindServices();
        // The "ID" extra selects the stored device the upload targets.
        Activity dfu = host.launch(new Intent(host.app, DfuActivity.class).putExtra("ID", device.id));

        assertTrue(dfu.findViewById(R.id.uploadButton).performClick());
        // The completion toast is the signal to stop waiting; the progress text must show the same
        // words.
        host.waitFor(() -> "Update completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Update completed", text(dfu, R.id.textViewProgress));
        assertEquals("2.0.0", thermostat.fwVersion);
        assertEquals(1024, thermostat.dfuImage.length);
        // ISO-8859-1 maps each byte to one char, so the 1024-byte image can be checked for its
        // leading header text.
        assertTrue(new String(thermostat.dfuImage, "ISO-8859-1").startsWith("SELVITRA THERMOSTAT FIRMWARE 2.0.0"));
    }

    @Test
    public void versionsCompareNumericallyFieldByFieldTheNewerFirstGivingMinusOne() {
        Device device = new Device();
        // -1 means the first argument is newer: 1.0.8 against 1.0.6 is decided at the third field,
        // 8 > 6.
        assertEquals(-1, device.compareFwString("1.0.8", "1.0.6"));
        assertEquals(1, device.compareFwString("1.0.6", "1.0.8"));
        assertEquals(0, device.compareFwString("1.0.6", "1.0.6"));
        // Fields compare as numbers: 10 > 9, so 1.0.10 is newer although the string "1.0.10" sorts
        // before "1.0.9".
        assertEquals(-1, device.compareFwString("1.0.10", "1.0.9"));
        assertEquals(-1, device.compareFwString("1.1", "1.0.9"));
        assertEquals(-1, device.compareFwString("1.0.1", "1.0"));
        // A missing field counts as 0, so 1.0.0 and 1.0 are equal and 1.0.1 beats 1.0.
        assertEquals(0, device.compareFwString("1.0.0", "1.0"));
        assertEquals(1, device.compareFwString("0.0", "0.0.5"));    // a device never read
        assertEquals(-1, device.compareFwString("1.0-beta", "1.0"));  // unreadable: taken as newer
        // A null first version also returns -1, the same as an unreadable one.
        assertEquals(-1, device.compareFwString(null, "1.0"));
    }

    private static String text(Activity activity, int id) {
        // The view behind the id must be a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
