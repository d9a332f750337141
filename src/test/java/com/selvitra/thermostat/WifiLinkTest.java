/*
 * Checks how the app links to a paired Wi-Fi thermostat over MQTT. Away from the thermostat's
 * network it uses the remote broker, with a server token the Portal issues in exchange for the
 * univocal token. On that network it uses the local broker that mDNS announces, with a local
 * token. Each test starts a Portal and a WifiThermostat on the broker named by the
 * thermostat.remote.broker property, then stores a Wi-Fi device row before the services are bound.
 * The assertions read the live Device from ConnectService, reach its Paho client by reflection,
 * and use HostMqttService's record of the passwords each login offered.
 */
package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.database.tables.WidgetLightSettingsTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.TemperatureSelector;
import com.selvitra.thermostat.host.AndroidHost;
import com.selvitra.thermostat.host.HostMqttService;
import com.selvitra.thermostat.host.Portal;
import com.selvitra.thermostat.host.ThermostatMdns;
import com.selvitra.thermostat.host.WifiThermostat;
import com.selvitra.thermostat.services.MQTT.MqttClientManager;
import com.selvitra.thermostat.services.connect.ConnectService;
import com.selvitra.thermostat.services.server.ServerService;
import com.selvitra.thermostat.widget.WidgetMessage;
import com.selvitra.thermostat.widget.light.WidgetLightProvider;
import com.selvitra.thermostat.widget.light.WidgetLightSettings;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {
    /**
     * Falls back to localhost port 1883 when the property is unset; the local-broker case reuses
     * this port.
     */
    private static final String BROKER = System.getProperty("thermostat.remote.broker", "tcp://127.0.0.1:1883");
    private static final String SSID = "Thermo-Home";

    private Portal portal;
    private WifiThermostat thermostat;
    private AndroidHost host;
    private Device stored;

    @Before
    public void start() throws Exception {
        // The portal is started first and handed to the thermostat through withPortal.
        portal = new Portal(BROKER).start();
        // a serial of its own: no other test's MQTT client logs in for it
        thermostat = new WifiThermostat(BROKER, "W" + System.nanoTime() % 100000000, "Living", 1234, "XILON-W100",
                "1.0.6", "1.0", SSID).withPortal(portal).start();
        host = new AndroidHost();
        stored = new Device();
        // No localBrokerAddress is stored, so until mDNS supplies one the app has only the remote
        // broker to use.
        stored.type = Device.TYPE_WIFI;
        stored.serial_number = thermostat.serialNumber;
        stored.name = "Living";
        stored.ssid = SSID;
        stored.univocalToken = thermostat.pair();
        // create's long key is narrowed to int and kept for the lookups in linked() and
        // DeviceTable.
        stored.id = (int) new DeviceTable(host.app).create(stored);
    }

    @After
    public void stop() {
        thermostat.stop();
        portal.stop();
    }

    /** The app's own object for the stored thermostat, as ConnectService keeps it. */
    private Device linked() {
        // ConnectService, not ServicesManager: the Device it returns owns the mqttClientManager
        // these tests inspect.
        return ((ConnectService) host.services.get(ConnectService.class)).getDeviceById(stored.id);
    }

    private static boolean connected(Device device) {
        // mqttClient is private in MqttClientManager and is read by reflection.
        MqttAndroidClient client = ReflectionHelpers.getField(device.mqttClientManager, "mqttClient");
        try {
            return client.isConnected();
        } catch (IllegalArgumentException e) {   // not yet known to Paho's service
            return false;
        }
    }

    @Test
    public void theThermostatIsReachedRemotelyThenLocallyOnItsWifiAndItsMeasurementsReachDashboardAndWidget() {
        // a light widget placed for it
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        // A widget is created in Robolectric's AppWidgetManager, and its settings row ties it to
        // the stored device before the services bind.
        WidgetLightSettings light = new WidgetLightSettings();
        light.widgetID = widgets.createWidget(WidgetLightProvider.class, R.layout.widget_light_layout);
        light.deviceID = stored.id;
        new WidgetLightSettingsTable(host.app).create(light);
        host.bindServices();
        // No Wi-Fi has been joined yet, so the phone counts as away from the thermostat's network.
        Activity dashboard = host.launch(SplashScreen.class);
        Device device = linked();
        View widget = widgets.getViewFor(light.widgetID);

        // away from its Wi-Fi: the remote broker, univocal token -> JWT from the portal
        host.waitFor(() -> connected(device) && HostMqttService.passwords("_JWT").contains(device.serverToken) && device.t_set > 0);
        // Once updated, the widget shows the device's name and hides its no-device view.
        assertEquals("Living", ((TextView) widget.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, widget.findViewById(R.id.no_device).getVisibility());
        // Robolectric keeps every broadcast the app sent; the loop walks back from the newest to
        // the last one sent to the light widget provider, whose Device extra must carry the same
        // ambient temperature.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        Intent shown = sent.get(sent.size() - 1);
        for (int i = sent.size() - 1; !WidgetMessage.RECEIVER_WIDGET_LIGHT_PROVIDER.equals(shown.getAction()); i--) shown = sent.get(i);
        assertEquals(device.t_ambient, ((Device) shown.getParcelableExtra(WidgetMessage.EXTRA_DEVICE)).t_ambient, 0);
        assertEquals(MqttClientManager.REMOTE_BROKER, device.mqttClientManager.currentBroker);
        // The Dashboard's selector shows the thermostat's set-point within 0.01.
        assertEquals(thermostat.tSet(), ((TemperatureSelector) dashboard.findViewById(R.id.temperature_selector)).getTemperature(), 0.01);

        // on its own Wi-Fi: the local broker mDNS finds, univocal token -> local token
        int port = URI.create(BROKER).getPort();
        ThermostatMdns mdns = new ThermostatMdns(host.app, thermostat, "127.0.0.1", port).start();
        try {
            // Joining the stored SSID is what turns the app toward the local broker.
            host.joinWifi(SSID);
            host.waitFor(() -> device.mqttClientManager.currentBroker == MqttClientManager.LOCAL_BROKER && connected(device)
                    && HostMqttService.passwords("_JWT").contains(device.localToken));
            // The address mDNS found is written back to the device's row in DeviceTable.
            assertEquals("tcp://127.0.0.1:" + port, new DeviceTable(host.app).getById(stored.id).localBrokerAddress);
        } finally {
            // Stopped in finally, so a failed wait does not leave the announcement running into
            // the next test.
            mdns.stop();
        }
    }

    @Test
    public void losingTheNetworkDisconnectsAndRegainingItReconnects() {
        host.bindServices();
        Device device = linked();
        host.waitFor(() -> connected(device) && device.t_set > 0);

        // Clearing the active network and broadcasting CONNECTIVITY_ACTION with
        // EXTRA_NO_CONNECTIVITY imitates losing the connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        host.waitFor(() -> !connected(device));
        // Once disconnected, the device must also report itself unavailable.
        assertFalse(device.isAvailable());

        // another Wi-Fi than the thermostat's: the remote broker again
        host.joinWifi("Office");
        host.waitFor(() -> connected(device));
        assertEquals(MqttClientManager.REMOTE_BROKER, device.mqttClientManager.currentBroker);
    }

    @Test
    public void theLocalBrokerIsChosenOnlyOnTheDevicesOwnWifiOnceItsAddressIsKnown() {
        host.bindServices();
        // A separate manager built on the stored row, apart from the one the services keep;
        // connect is called by hand after each network change.
        MqttClientManager manager = new MqttClientManager(host.app, stored);

        manager.connect();
        assertEquals(MqttClientManager.REMOTE_BROKER, manager.currentBroker);   // mobile data
        host.joinWifi(SSID);
        manager.connect();
        assertEquals(MqttClientManager.REMOTE_BROKER, manager.currentBroker);   // its Wi-Fi, no address found yet
        // The address is set only on the in-memory row the manager was built with, and that alone
        // is enough to change its choice.
        stored.localBrokerAddress = BROKER;
        manager.connect();
        assertEquals(MqttClientManager.LOCAL_BROKER, manager.currentBroker);
        // Another SSID sends it back to the remote broker even though the address is known.
        host.joinWifi("Office");
        manager.connect();
        assertEquals(MqttClientManager.REMOTE_BROKER, manager.currentBroker);
    }

    @Test
    public void anExpiredServerTokenIsNotOfferedButReplacedByANewOne() {
        // Token expiry is held in seconds since the epoch; now - 60 makes the stored token a
        // minute past expiry.
        long now = System.currentTimeMillis() / 1000;
        stored.serverToken = "expired.server.token";
        stored.serverTokenExpire = now - 60;
        // Saved before the services bind, so the app loads the expired token.
        new DeviceTable(host.app).updateById(stored);
        host.bindServices();

        // the thermostat's link
        Device device = linked();
        // The wait needs a remote login whose JWT password is the device's current server token,
        // and the next line needs that token's expiry to be later than now.
        host.waitFor(() -> connected(device) && HostMqttService.passwords("_JWT").contains(device.serverToken));
        assertTrue(device.serverTokenExpire > now);

        // a portal request
        ((ServerService) host.services.get(ServerService.class)).getApiKey(stored, false);
        host.waitFor(() -> portal.apiKey(stored.serial_number) != null);
        // The stored object itself now has a fresh expiry, so the request updated the Device it
        // was given.
        assertTrue(stored.serverTokenExpire > now);

        // No login anywhere offered the expired token.
        assertFalse(HostMqttService.passwords("_JWT").contains("expired.server.token"));
        // The last login under the thermostat's serial used the univocal token from pairing.
        assertEquals(stored.univocalToken, HostMqttService.lastPassword(stored.serial_number));
    }
}
