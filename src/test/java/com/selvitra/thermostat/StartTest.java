/*
 * Robolectric tests for where the app goes from its splash screen, driven through AndroidHost:
 * each test builds a host, binds its services, launches SplashScreen and checks the activity
 * reached and its contents. With an empty device table the start lands on the no-device wizard;
 * with a device written to DeviceTable before bindServices, it lands on that device's dashboard. A
 * further test checks that a screen destroyed right after creation leaves the host's count of
 * bound service connections unchanged.
 */
package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.selvitra.thermostat.Activities.DashboardActivity;
import com.selvitra.thermostat.Activities.NoDeviceActivity;
import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.Activities.WizardNoDeviceFragment;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoStoredDeviceTheStartOpensTheWizard() {
        AndroidHost host = new AndroidHost().bindServices();
        Activity reached = host.launch(SplashScreen.class);

        // Passing the reached activity as the message names the wrong activity when the assertion
        // fails.
        assertTrue(String.valueOf(reached), reached instanceof NoDeviceActivity);
        Fragment step = ((NoDeviceActivity) reached).getSupportFragmentManager()
                .findFragmentById(R.id.content_base_navigation);
        assertTrue(step instanceof WizardNoDeviceFragment);
        assertEquals(View.VISIBLE, reached.findViewById(R.id.yes_thermostat).getVisibility());
    }

    @Test
    public void aScreenClosedBeforeTheServicesConnectReleasesItsBinding() {
        AndroidHost host = new AndroidHost().bindServices();
        // Taken before NoDeviceActivity is built, so any connection the activity binds must be
        // gone again after destroy for the counts to match.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();

        Robolectric.buildActivity(NoDeviceActivity.class).create().destroy();

        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void withAStoredDeviceTheStartOpensItsDashboard() {
        AndroidHost host = new AndroidHost();
        Device stored = new Device();
        stored.name = "Kitchen";
        stored.serial_number = "123456";
        stored.address = "AA:BB:CC:DD:EE:01";
        stored.type = 0;
        // create returns the new row's id, which the dashboard must receive as its "ID" int extra;
        // the device is stored before bindServices so it is in the table when the services start.
        long id = new DeviceTable(host.app).create(stored);
        host.bindServices();

        Activity reached = host.launch(SplashScreen.class);

        assertTrue(String.valueOf(reached), reached instanceof DashboardActivity);
        // With a default of 0, a missing extra only passes if the stored id is itself 0.
        assertEquals(id, reached.getIntent().getIntExtra("ID", 0));
        // the device as BluetoothService loaded it, handed on by ServicesManager
        assertEquals("Kitchen", reached.getTitle().toString());
    }
}
