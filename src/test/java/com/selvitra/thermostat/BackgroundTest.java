/*
 * Robolectric tests of the app's background work, driven through AndroidHost. Each test stores
 * devices, binds the services and launches SplashScreen, then moves simulated time so alarms fire
 * and polls the database or the shadows for the result. The tests cover the weather alarm storing
 * its answer and re-arming, boot starting the services, the logs alarm pushing stored BLE logs to
 * a portal over MQTT, the location alarm falling back to the stored place, and low-battery
 * notifications. WeatherService and Portal are stopped in finally blocks, so a failed assertion
 * still shuts them down.
 */
package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.selvitra.thermostat.Activities.DashboardActivity;
import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.database.tables.AppSettingsTable;
import com.selvitra.thermostat.database.tables.DevicePortalLogTable;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.AppSettings;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.DeviceLog;
import com.selvitra.thermostat.host.AndroidHost;
import com.selvitra.thermostat.host.BleThermostat;
import com.selvitra.thermostat.host.Portal;
import com.selvitra.thermostat.host.WeatherService;
import com.selvitra.thermostat.services.server.ServerService;

import org.eclipse.paho.android.service.MqttService;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Stores a BLE device of type 0 and takes its id from the row id returned by create, cast to
     * int. Tests use that id as the notification id and as the Dashboard's ID extra.
     */
    static Device storeBleDevice(Context context) {
        Device device = new Device();
        device.name = "Kitchen";
        device.serial_number = "123456";
        device.address = "AA:BB:CC:DD:EE:01";
        device.type = 0;
        device.id = (int) new DeviceTable(context).create(device);
        return device;
    }

    @Test
    public void theWeatherAlarmStoresTheWeatherAndTheDashboardRedraws() throws Exception {
        WeatherService weather = new WeatherService();
        try {
            // The condition set here is the value the test later waits for in weather_code, which
            // shows the stored settings came from this service's answer.
            weather.setCondition(501);
            AndroidHost host = new AndroidHost();
            storeBleDevice(host.app);
            host.bindServices();
            Activity dashboard = host.launch(SplashScreen.class);
            Drawable before = dashboard.findViewById(R.id.drawer_layout).getBackground();

            // Moves simulated time 11 s so the weather alarm fires. waitFor then polls until the
            // settings row holds the condition.
            host.passTime(11000);
            host.waitFor(() -> new AppSettingsTable(host.app).get().weather_code == 501);

            AppSettings stored = new AppSettingsTable(host.app).get();
            // The icon itself is the failure message, so a mismatch shows what was stored.
            assertTrue(stored.weather_icon, stored.weather_icon.startsWith("10"));
            assertTrue(stored.sunrise > 0 && stored.sunset > stored.sunrise);
            // assertNotSame compares references, so the drawer background must have been replaced
            // by a new Drawable object.
            assertNotSame(before, dashboard.findViewById(R.id.drawer_layout).getBackground());
            // AlarmReceiver armed the next weather request, 30 minutes on
            List<String> armed = new ArrayList<>();
            // Collects the actions of all scheduled alarms from the shadow AlarmManager. Checking
            // membership rather than position keeps the assertion independent of other alarms
            // armed at the same time.
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
                armed.add(shadowOf(alarm.operation).getSavedIntent().getAction());
            assertTrue(armed.toString(), armed.contains("com.selvitra.thermostat.broadcast.message.action.get.weather"));
        } finally {
            weather.stop();
        }
    }

    @Test
    public void bootStartsTheServices() {
        AndroidHost host = new AndroidHost();
        // setPackage makes the boot broadcast explicit to the app's own package. host.follow is
        // called before the started services are read.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
        host.follow();
        Set<String> started = new HashSet<>();
        // Drains the queue of started service intents into a set of short class names, so a
        // service started twice counts once. Exactly four distinct services are expected.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; )
            started.add(i.getComponent().getShortClassName());
        assertEquals(4, started.size());
        assertTrue(started.toString(), started.contains(".services.ServicesManager"));
    }

    /**
     * The portal broker address; the system property thermostat.portal.broker overrides the
     * default.
     */
    private static final String PORTAL = System.getProperty("thermostat.portal.broker", "tcp://127.0.0.1:1883");

    /** The device as paired: the portal knows the univocal token it stores. */
    private static Device paired(Context context, Device device, Portal portal) {
        // Writes a fixed token to the stored row and registers the same serial and token with the
        // portal, so both sides hold the same pair.
        device.univocalToken = "0f1e2d3c4b5a6978";
        new DeviceTable(context).updateById(device);
        portal.register(device.serial_number, device.univocalToken);
        return device;
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void theLogsAlarmSendsTheStoredBleLogsToThePortalAndClearsThem() throws Exception {
        Portal portal = new Portal(PORTAL).start();
        try {
            AndroidHost host = new AndroidHost();
            Device device = paired(host.app, storeBleDevice(host.app), portal);
            // Log times are in seconds. With i running 3, 2, 1 the entries are at now-2700,
            // now-1800 and now-900, oldest first.
            long now = System.currentTimeMillis() / 1000;
            List<DeviceLog> logs = new ArrayList<>();
            for (int i = 3; i > 0; i--)
                logs.add(new DeviceLog(device.id, now - i * 900, new byte[] {(byte) 195, 38, 40, 0, 8, 0, 48, 90}));
            new DevicePortalLogTable(host.app).insert(device.id, logs);
            host.bindServices();
            host.launch(SplashScreen.class);

            // After 21 s, waitFor polls until no undispatched log remains for the device.
            host.passTime(21000);
            host.waitFor(() -> new DevicePortalLogTable(host.app).getNotDispatched(device.id).isEmpty());
            // the token session and the logs session are both closed again
            host.passTime(1000);
            MqttService mqtt = (MqttService) host.services.get(MqttService.class);
            Map<String, ?> sessions = ReflectionHelpers.getField(mqtt, "connections");
            for (String session : sessions.keySet()) assertFalse(session, mqtt.isConnected(session));

            List<JSONObject> received = portal.logs(device.serial_number);
            // All three logs must arrive. The first one's ambient and set temperatures are
            // compared within 0.01.
            assertEquals(3, received.size());
            assertEquals(19.5, received.get(0).getDouble("t_ambient"), 0.01);
            assertEquals(20.0, received.get(0).getDouble("t_set"), 0.01);
        } finally {
            portal.stop();
        }
    }

    @Test
    public void withoutPlayServicesTheLocationAlarmLeavesTheStoredPlaceToTheWeather() throws Exception {
        WeatherService weather = new WeatherService();
        try {
            AndroidHost host = new AndroidHost();
            storeBleDevice(host.app);
            AppSettings place = new AppSettingsTable(host.app).get();
            // The place is stored before the services bind, so any weather request built from the
            // stored settings carries it.
            place.latitude = -34.6;
            place.longitude = -58.4;
            new AppSettingsTable(host.app).update(place);
            host.bindServices();
            host.launch(SplashScreen.class);

            host.passTime(11000);
            // sunrise above 0 marks that a weather answer has been stored.
            host.waitFor(() -> new AppSettingsTable(host.app).get().sunrise > 0);

            // the request went to Google Play services, not here, and failed
            GoogleApiClient location = ReflectionHelpers.getField(host.services.get(ServerService.class), "mGoogleApiClient");
            assertFalse(location.isConnected() || location.isConnecting());
            AppSettings stored = new AppSettingsTable(host.app).get();
            assertEquals(-34.6, stored.latitude, 0);
            assertEquals(-58.4, stored.longitude, 0);
            // Matching the exact substring "lat=-34.6&lon=-58.4&" pins the coordinates'
            // formatting, their order and a following parameter.
            assertTrue(weather.requests.toString(), weather.requests.get(0).contains("lat=-34.6&lon=-58.4&"));
        } finally {
            weather.stop();
        }
    }

    @Test
    public void aBleThermostatReportingLowBatteryRaisesANotificationThatOpensItsDashboard() throws Exception {
        AndroidHost host = new AndroidHost();
        Device kitchen = storeBleDevice(host.app);
        // The second device is stored with only a serial and an address, so its name stays null.
        Device hall = new Device();
        hall.serial_number = "123457";
        hall.address = "AA:BB:CC:DD:EE:02";
        hall.id = (int) new DeviceTable(host.app).create(hall);
        host.bindServices();
        host.launch(SplashScreen.class);

        for (Device device : new Device[] {kitchen, hall}) {
            // Both thermostats advertise a battery level of 10, so each one should raise its own
            // low-battery notification.
            BleThermostat thermostat = new BleThermostat(device.address, "Xilon", device.serial_number, "XILON-T100");
            thermostat.battery = 10;
            thermostat.advertise();
        }
        host.follow();

        // Notifications are looked up by device id, so the second device's notification must not
        // have replaced the first.
        assertTrue(shadowOf(notifications(host.app)).getNotification(hall.id) != null);
        Notification kitchenLow = shadowOf(notifications(host.app)).getNotification(kitchen.id);
        // Sending the notification's PendingIntent stands for a tap. follow returns the activity
        // it opened, which must be the Dashboard with the kitchen device's ID extra.
        kitchenLow.contentIntent.send();
        Activity opened = host.follow();
        assertTrue(String.valueOf(opened), opened instanceof DashboardActivity);
        assertEquals(kitchen.id, opened.getIntent().getIntExtra("ID", 0));
    }
}
