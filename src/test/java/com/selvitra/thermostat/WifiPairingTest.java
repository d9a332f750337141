/*
 * Robolectric tests for pairing a Wi-Fi thermostat through the no-device wizard, against a
 * simulated WifiThermostat on an MQTT broker and a ThermostatMdns announcer built fresh for each
 * test. Each test walks the wizard from SplashScreen to the detection list, then either taps the
 * listed thermostat or the "+" row, which sends the network by SmartConfig to a local UDP socket
 * that then switches the thermostat to pairing and starts its announcement. The PIN is typed on
 * SmartConfigActivity's keypad, and the logins seen by HostMqttService, the stored device and the
 * dashboard title are checked.
 */
package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.integrity_project.smartconfiglib.SmartConfig;
import com.selvitra.thermostat.Activities.DashboardActivity;
import com.selvitra.thermostat.Activities.NoDeviceActivity;
import com.selvitra.thermostat.Activities.SmartConfigActivity;
import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.Activities.WizardWifiStartPairingActivity;
import com.selvitra.thermostat.Activities.WizardWifiWirelessCredentialsActivity;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.host.AndroidHost;
import com.selvitra.thermostat.host.HostMqttService;
import com.selvitra.thermostat.host.ThermostatMdns;
import com.selvitra.thermostat.host.WifiThermostat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiPairingTest {
    static final String BROKER = System.getProperty("thermostat.remote.broker", "tcp://127.0.0.1:1883");
    static final int PORT = Integer.parseInt(BROKER.substring(BROKER.lastIndexOf(':') + 1));
    static final String SSID = "HomeNet";
    private AndroidHost host;
    private WifiThermostat thermostat;
    private ThermostatMdns mdns;
    /**
     * Written by the SmartConfig receiver thread and read by the test thread, hence volatile.
     */
    private volatile String smartConfigHeard;

    @Before
    public void start() throws Exception {
        host = new AndroidHost();
        // The serial is "W" plus up to eight digits of nanoTime, so each test gets its own serial
        // and HostMqttService.passwords for it holds only that test's logins; 4321 is the PIN the
        // passing tests type.
        thermostat = new WifiThermostat(BROKER, "W" + System.nanoTime() % 100000000, "Living", 4321, "XILON-T101",
                "1.0.6", "1.0", SSID).start();
        mdns = new ThermostatMdns(host.app, thermostat, "127.0.0.1", PORT);
    }

    @After
    public void stop() {
        mdns.stop();
        thermostat.stop();
    }

    /** A finger's tap in the middle of the view. */
    static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        SystemClock.sleep(400);
    }

    /** From the wizard's first step to the Wi-Fi detection list, once the thermostat or "+" is listed. */
    private ListView detect(Activity wizard, int rows) {
        assertTrue(String.valueOf(wizard), wizard instanceof NoDeviceActivity);
        // Steps through the wizard's first screens in this order, with follow moving the host onto
        // whichever activity each click opened.
        for (int id : new int[] {R.id.yes_thermostat, R.id.wifi_layout_button, R.id.next}) {
            assertTrue(wizard.findViewById(id).performClick());
            host.follow();
        }
        ListView list = host.current().findViewById(R.id.connect_device_list);
        // rows is 1 when only the "+" row is listed and 2 when the announced thermostat comes
        // before it.
        host.waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    private void tapRow(ListView list, int position) {
        // Builds a fresh row with no recycled view and clicks it directly, so the row's own click
        // handler opens the next screen.
        assertTrue(list.getAdapter().getView(position, null, list).performClick());
        host.follow();
    }

    /** The "+" row: the phone's network and its password, confirmed; the thermostat joins once it hears SmartConfig. */
    private void credentials(ListView list, String password) throws Exception {
        // The DHCP gateway is set to loopback so SmartConfig sends its packet to the socket opened
        // below, bound to the port read from SmartConfig's static PORT field.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, lowest byte first
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        DatagramSocket gateway = new DatagramSocket((int) ReflectionHelpers.getStaticField(SmartConfig.class, "PORT"), InetAddress.getByName("127.0.0.1"));
        // Started before the "+" row is tapped, so the socket is already listening when the
        // credentials are sent; ISO_8859_1 turns each byte into one char, letting the later
        // contains checks find the plain text.
        new Thread(() -> {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[600], 600);
                gateway.receive(packet);
                smartConfigHeard = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                thermostat.setPairing(true);
                Thread.sleep(1500); // it joins the network, then announces itself
                mdns.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                gateway.close();
            }
        }).start();
        // The "+" row is always the last one in the list.
        tapRow(list, list.getAdapter().getCount() - 1);
        Activity wireless = host.current();
        assertTrue(wireless instanceof WizardWifiWirelessCredentialsActivity);
        assertEquals(SSID, ((TextView) wireless.findViewById(R.id.ssid_text)).getText().toString());
        ((EditText) wireless.findViewById(R.id.password_text)).setText(password);
        assertTrue(wireless.findViewById(R.id.accept_button).performClick());
        assertTrue(host.follow() instanceof WizardWifiStartPairingActivity);
    }

    private SmartConfigActivity enterPin(String pin) {
        assertTrue(host.current().findViewById(R.id.accept_button).performClick());
        SmartConfigActivity smartConfig = (SmartConfigActivity) host.follow();
        int[] keys = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};
        // Each digit indexes the key table: '4' - '0' is 4, so "4321" taps key4, key3, key2, key1.
        for (char c : pin.toCharArray()) touch(smartConfig.findViewById(keys[c - '0']));
        assertEquals(pin, ((TextView) smartConfig.findViewById(R.id.pin)).getText().toString());
        assertTrue(smartConfig.findViewById(R.id.connect_button).performClick());
        return smartConfig;
    }

    private void pairedAndShown() {
        // follow is called on each poll until the host has moved to the dashboard.
        host.waitFor(() -> host.follow() instanceof DashboardActivity);
        // the PIN login (the serial number, the PIN four times), then the univocal token it got
        List<String> logins = HostMqttService.passwords(thermostat.serialNumber);
        assertEquals("4321432143214321", logins.get(1));
        assertEquals(thermostat.univocalToken(), logins.get(0));
        // Exactly one device must be stored after pairing, carrying the token and the network the
        // thermostat joined.
        List<Device> stored = new DeviceTable(host.app).getAllConnect();
        assertEquals(1, stored.size());
        assertEquals(thermostat.univocalToken(), stored.get(0).univocalToken);
        assertEquals(SSID, stored.get(0).ssid);
        assertEquals("Living", host.current().getTitle().toString());
    }

    @Test
    public void aListedThermostatPairsWithItsPin() {
        host.bindServices().joinWifi(SSID);
        thermostat.setPairing(true);
        mdns.start();
        ListView list = detect(host.launch(SplashScreen.class), 2);
        assertEquals("Living", ((Device) list.getAdapter().getItem(0)).name);
        // the row of "+", recycled by the list for the thermostat, shows and opens the thermostat
        View row = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals("Living", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertTrue(row.performClick());
        host.follow();
        enterPin("4321");
        pairedAndShown();
    }

    @Test
    public void plusSendsTheNetworkBySmartConfigThenPairsWithThePin() throws Exception {
        host.bindServices().joinWifi(SSID);
        ListView list = detect(host.launch(SplashScreen.class), 1);
        credentials(list, "secret-pw");
        enterPin("4321");
        pairedAndShown();
        // The heard payload is the message, so a failure shows what SmartConfig actually sent.
        assertTrue(smartConfigHeard, smartConfigHeard.contains(SSID) && smartConfigHeard.contains("secret-pw")
                && smartConfigHeard.contains("4321432143214321") && smartConfigHeard.contains("XILON"));
    }

    @Test
    public void aWrongPinShowsTheError() throws Exception {
        host.bindServices().joinWifi(SSID);
        ListView list = detect(host.launch(SplashScreen.class), 1);
        credentials(list, "secret-pw");
        SmartConfigActivity smartConfig = enterPin("1234");

        View spinner = smartConfig.findViewById(R.id.spinner);
        // errorString is read by reflection from the spinner view; polling stops once it equals
        // the PIN-or-password error text.
        host.waitFor(() -> smartConfig.getString(R.string.pin_or_wifi_password_error).equals(ReflectionHelpers.getField(spinner, "errorString")));
        // The wrong PIN, repeated four times as with 4321, must still have been tried as a login.
        assertTrue(HostMqttService.passwords(thermostat.serialNumber).contains("1234123412341234"));
        // After the failed login the host stays on the same SmartConfigActivity instead of moving
        // on.
        assertTrue(host.current() == smartConfig);
    }
}
