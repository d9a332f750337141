package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.database.tables.AppSettingsTable;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.AppSettings;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.host.AndroidHost;
import com.selvitra.thermostat.host.WeatherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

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
            weather.setCondition(501);
            AndroidHost host = new AndroidHost();
            storeBleDevice(host.app);
            host.bindServices();
            Activity dashboard = host.launch(SplashScreen.class);
            Drawable before = dashboard.findViewById(R.id.drawer_layout).getBackground();

            host.passTime(11000);
            host.waitFor(() -> new AppSettingsTable(host.app).get().weather_code == 501);

            AppSettings stored = new AppSettingsTable(host.app).get();
            assertTrue(stored.weather_icon, stored.weather_icon.startsWith("10"));
            assertTrue(stored.sunrise > 0 && stored.sunset > stored.sunrise);
            assertNotSame(before, dashboard.findViewById(R.id.drawer_layout).getBackground());
            // AlarmReceiver armed the next weather request, 30 minutes on
            List<String> armed = new ArrayList<>();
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
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
        host.follow();
        Set<String> started = new HashSet<>();
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; )
            started.add(i.getComponent().getShortClassName());
        assertEquals(4, started.size());
        assertTrue(started.toString(), started.contains(".services.ServicesManager"));
    }
}
