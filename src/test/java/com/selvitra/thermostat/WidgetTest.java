/*
 * Exercises both home-screen widget kinds the way a launcher would: bind a widget id, run its
 * configure activity, then watch the views ShadowAppWidgetManager holds as thermostats advertise
 * and buttons are pressed. start() stores the devices, binds the services, launches the splash
 * screen and sets the host and widgets fields the helpers read. Tests that skip it set those
 * fields themselves. Broadcasts to the providers are found by action with lastMessage, and
 * delete() removes a widget, after which its settings table must be empty. The light-widget tests
 * also pin the one-second wait between the last press and the set point being sent.
 */
package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selvitra.thermostat.Activities.DashboardActivity;
import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.database.tables.WidgetBigSettingsTable;
import com.selvitra.thermostat.database.tables.WidgetLightSettingsTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.host.AndroidHost;
import com.selvitra.thermostat.host.BleThermostat;
import com.selvitra.thermostat.widget.WidgetMessage;
import com.selvitra.thermostat.widget.big.WidgetBigConfigureActivity;
import com.selvitra.thermostat.widget.big.WidgetBigProvider;
import com.selvitra.thermostat.widget.big.WidgetBigSettings;
import com.selvitra.thermostat.widget.light.WidgetLightConfigureActivity;
import com.selvitra.thermostat.widget.light.WidgetLightProvider;
import com.selvitra.thermostat.widget.light.WidgetLightSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Both fields are set per test, by start() or directly, before any helper runs.
     */
    private AndroidHost host;
    private ShadowAppWidgetManager widgets;

    /** The app started with these stored BLE devices, their stand-ins advertising. */
    private List<BleThermostat> start(String... names) {
        host = new AndroidHost();
        List<BleThermostat> thermostats = new ArrayList<>();
        // Devices go into a fresh table in name order, so they get ids 1, 2… and the tests look
        // them up by those ids. "0" + (i + 1) keeps a well-formed address only for up to nine
        // names.
        for (int i = 0; i < names.length; i++) {
            Device device = new Device();
            device.name = names[i];
            device.serial_number = "12345" + i;
            device.address = "AA:BB:CC:DD:EE:0" + (i + 1);
            device.type = 0;
            new DeviceTable(host.app).create(device);
            // Each BleThermostat carries the same address, name and serial as the stored device it
            // answers for.
            thermostats.add(new BleThermostat(device.address, device.name, device.serial_number, "XILON-T100"));
        }
        host.bindServices();
        host.launch(SplashScreen.class);
        widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        return thermostats;
    }

    /** As the launcher does: a widget id bound to the provider, then its configure activity; the result Android gets at finish(). */
    private int addWidget(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Activity> configure, Runnable choose) {
        int id = widgets.createWidget(provider, layout);
        // The size before launching is the index of the activity the launch adds.
        int launched = host.activities.size();
        host.launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(host.app, configure.getName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Activity activity = host.activities.get(launched).get();
        // choose runs while the configure activity is open, e.g. to click through its device
        // dialog.
        if (choose != null) choose.run();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 100 queued main-thread tasks run until the activity finishes, so the work posted
        // by dialog clicks gets done without looping forever. The assertion fails if it never
        // finishes.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) main.runOneTask();
        assertTrue(activity.isFinishing());
        int result = shadowOf(activity).getResultCode();
        host.follow();
        // Any result other than RESULT_OK, such as a cancel, gives -1.
        return result == Activity.RESULT_OK ? id : -1;
    }

    private Intent lastMessage(String receiver) {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Searched from the newest broadcast back; null when none has that action.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (receiver.equals(sent.get(i).getAction())) return sent.get(i);
        return null;
    }

    private void delete(Class<? extends AppWidgetProvider> provider, int id) {
        // The explicit component delivers the deletion to that provider only.
        host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(host.app, provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        host.follow();
    }

    @Test
    public void lightWidgetShowsTheAmbientTemperatureAndSetsTheSetPoint() {
        BleThermostat kitchen = start("Kitchen").get(0);
        int id = addWidget(WidgetLightProvider.class, R.layout.widget_light_layout, WidgetLightConfigureActivity.class, null);
        assertTrue("RESULT_OK", id > 0);
        // With a single stored device the configure activity binds it without asking.
        assertNull("one device is bound without a choice", ShadowDialog.getLatestDialog());
        // Device id 1 is Kitchen, the only device stored.
        assertEquals(1, new WidgetLightSettingsTable(host.app).getByDeviceID(1).size());

        kitchen.tAmbient = 19.5f;
        // The advertisement carries the 19.5 °C set just before it.
        kitchen.advertise();
        host.follow();
        View view = widgets.getViewFor(id);
        assertEquals("Kitchen", ((TextView) view.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.no_device).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.t_ambient).getVisibility());
        Intent shown = lastMessage(WidgetMessage.RECEIVER_WIDGET_LIGHT_PROVIDER);
        assertEquals(WidgetMessage.EXTRA_ACTION_UPDATE_DEVICE_T_AMBIENT, shown.getStringExtra(WidgetMessage.EXTRA_ACTION));
        // The message carries the whole Device, whose t_ambient must be the advertised value.
        assertEquals(19.5f, ((Device) shown.getParcelableExtra(WidgetMessage.EXTRA_DEVICE)).t_ambient, 0);

        // The first press only shows the set point, 20.0. The second moves it to 20.5, and one
        // second later the spinner shows the value being sent.
        view.findViewById(R.id.increase).performClick();
        host.follow();
        widgets.getViewFor(id).findViewById(R.id.increase).performClick();
        host.passTime(1000);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.spinner).getVisibility());
        // The thermostat itself must end up at 20.5 before the confirmation message is checked.
        host.waitFor(() -> kitchen.tSet == 20.5f);
        host.waitFor(() -> WidgetMessage.EXTRA_ACTION_UPDATE_DEVICE_SETTING_TEMPERATURE.equals(
                lastMessage(WidgetMessage.RECEIVER_WIDGET_LIGHT_PROVIDER).getStringExtra(WidgetMessage.EXTRA_ACTION)));
        assertEquals(20.5f, lastMessage(WidgetMessage.RECEIVER_WIDGET_LIGHT_PROVIDER).getFloatExtra(WidgetMessage.EXTRA_TEMPERATURE, 0), 0);
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.spinner).getVisibility());
        // Once confirmed, the spinner hides and the ambient temperature shows again.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.t_ambient).getVisibility());

        delete(WidgetLightProvider.class, id);
        // Deleting the only widget leaves no light-widget rows.
        assertEquals(0, new WidgetLightSettingsTable(host.app).get().size());
    }

    @Test
    public void bigWidgetShowsTheChosenDeviceDialAndOpensItsDashboard() {
        BleThermostat hall = start("Kitchen", "Hall").get(1);
        int id = addWidget(WidgetBigProvider.class, R.layout.widget_big_layout, WidgetBigConfigureActivity.class, () -> {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Item 1 is Hall, the second stored device, id 2.
            shadowOf(dialog.getListView()).performItemClick(1);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
        assertTrue("RESULT_OK", id > 0);
        // The row stored for device 2 holds the new widget's id.
        assertEquals(id, new WidgetBigSettingsTable(host.app).getByDeviceID(2).get(0).widgetID);

        Bundle size = new Bundle();
        // A 180 × 180 size is sent as an options change; the dial drawable must then be 180 wide.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
        host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(host.app, WidgetBigProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size));
        host.follow();
        hall.advertise();
        host.follow();
        View view = widgets.getViewFor(id);
        assertEquals(View.GONE, view.findViewById(R.id.no_device).getVisibility());
        ImageView dial = view.findViewById(R.id.quadrante);
        assertEquals(180, dial.getDrawable().getIntrinsicWidth());
        Device shown = lastMessage(WidgetMessage.RECEIVER_WIDGET_BIG_PROVIDER).getParcelableExtra(WidgetMessage.EXTRA_DEVICE);
        assertEquals("Hall", shown.name);

        // Tapping the dial opens the dashboard for the bound device, id 2, within a second.
        dial.performClick();
        host.passTime(1000);
        Activity reached = host.current();
        assertTrue(String.valueOf(reached), reached instanceof DashboardActivity);
        assertEquals(2, reached.getIntent().getIntExtra("ID", 0));

        delete(WidgetBigProvider.class, id);
        assertEquals(0, new WidgetBigSettingsTable(host.app).get().size());
    }

    @Test
    public void lightWidgetPressesShowMoveAndSendTheSetPointOneSecondAfterTheLast() {
        BleThermostat kitchen = start("Kitchen").get(0);
        int id = addWidget(WidgetLightProvider.class, R.layout.widget_light_layout, WidgetLightConfigureActivity.class, null);
        kitchen.advertise();
        host.follow();

        // the first press only shows the set-point; each next one moves it by 0.5 and restarts the second
        float[] shown = { 20.0f, 19.5f, 19.0f, 19.5f };
        // Each press is followed by 900 ms, below the one-second wait, so the wait restarts and
        // nothing is sent between presses.
        int[] buttons = { R.id.decrease, R.id.decrease, R.id.decrease, R.id.increase };
        for (int i = 0; i < buttons.length; i++) {
            widgets.getViewFor(id).findViewById(buttons[i]).performClick();
            host.passTime(900);
            Intent message = lastMessage(WidgetMessage.RECEIVER_WIDGET_LIGHT_PROVIDER);
            // The first press sends the device's set point with the device. Later presses send
            // only the temporary value as a float: 20.0 → 19.5 → 19.0 → 19.5.
            assertEquals(i == 0 ? WidgetMessage.EXTRA_ACTION_UPDATE_DEVICE_T_SET : WidgetMessage.EXTRA_ACTION_UPDATE_TO_T_SET_TEMPORARY,
                    message.getStringExtra(WidgetMessage.EXTRA_ACTION));
            float value = i == 0 ? ((Device) message.getParcelableExtra(WidgetMessage.EXTRA_DEVICE)).t_set
                    : message.getFloatExtra(WidgetMessage.EXTRA_TEMPERATURE, 0);
            assertEquals(shown[i], value, 0);
        }
        // 900 + 99 = 999 ms after the last press the spinner is still hidden; 1 ms more reaches
        // 1000 and sending starts.
        host.passTime(99);
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.spinner).getVisibility());
        host.passTime(1);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.spinner).getVisibility());
        host.waitFor(() -> kitchen.tSet == 19.5f);

        // the result shows for 5 s, then the ambient temperature returns
        host.waitFor(() -> widgets.getViewFor(id).findViewById(R.id.spinner).getVisibility() == View.GONE);
        // Five seconds after the result appears, the widget is told to show the ambient
        // temperature again.
        host.passTime(5000);
        assertEquals(WidgetMessage.EXTRA_ACTION_UPDATE_DEVICE_T_AMBIENT,
                lastMessage(WidgetMessage.RECEIVER_WIDGET_LIGHT_PROVIDER).getStringExtra(WidgetMessage.EXTRA_ACTION));
    }

    @Test
    public void widgetUpdatesGoOnlyToPlacedWidgetsWhileTheScreenIsOn() {
        host = new AndroidHost();
        // WidgetMessage is used directly here, without starting the app.
        WidgetMessage message = new WidgetMessage(host.app);
        ArrayList<WidgetLightSettings> placed = new ArrayList<>();
        placed.add(new WidgetLightSettings());
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();

        // With no placed widgets nothing is broadcast.
        message.sendLightDeviceUpdateTambient(new Device(), new ArrayList<>());
        message.sendBigDeviceUpdateTambient(new Device(), new ArrayList<>());
        assertEquals(0, sent.size());
        // With the screen off, even a placed widget gets no update.
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        message.sendLightDeviceUpdateTambient(new Device(), placed);
        assertEquals(0, sent.size());
        // A removal still goes out with the screen off, to the widget service, as the first
        // broadcast.
        message.removeWidgetLight(7);
        assertEquals(WidgetMessage.RECEIVER_WIDGET_SERVICE, sent.get(0).getAction());
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        // With the screen back on, the update reaches the light provider as the second broadcast.
        message.sendLightDeviceUpdateTambient(new Device(), placed);
        assertEquals(WidgetMessage.RECEIVER_WIDGET_LIGHT_PROVIDER, sent.get(1).getAction());
    }

    @Test
    public void configureWithNoDeviceOrCancelledAddsNoWidget() {
        // No names, so no device is stored and the light configure activity returns no widget.
        start();
        assertEquals(-1, addWidget(WidgetLightProvider.class, R.layout.widget_light_layout, WidgetLightConfigureActivity.class, null));
        // Two devices make the big configure activity ask; the negative button cancels.
        new DeviceTable(host.app).create(new Device());
        new DeviceTable(host.app).create(new Device());
        assertEquals(-1, addWidget(WidgetBigProvider.class, R.layout.widget_big_layout, WidgetBigConfigureActivity.class,
                () -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
        assertEquals(0, new WidgetLightSettingsTable(host.app).get().size() + new WidgetBigSettingsTable(host.app).get().size());
        // A cancelled or failed configuration stores no row and sends nothing to the widget
        // service.
        assertNull(lastMessage(WidgetMessage.RECEIVER_WIDGET_SERVICE));
    }

    @Test
    public void widgetsPlacedBeforeTheStartShowTheirDevice() {
        host = new AndroidHost();
        widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        // Both settings rows exist before the services are bound, as for widgets left from an
        // earlier run.
        WidgetLightSettings light = new WidgetLightSettings();
        light.widgetID = widgets.createWidget(WidgetLightProvider.class, R.layout.widget_light_layout);
        light.deviceID = BackgroundTest.storeBleDevice(host.app).id;
        new WidgetLightSettingsTable(host.app).create(light);
        WidgetBigSettings big = new WidgetBigSettings();
        big.widgetID = widgets.createWidget(WidgetBigProvider.class, R.layout.widget_big_layout);
        big.deviceID = light.deviceID;
        // The big widget's stored size, 180, is used without an options-change broadcast.
        big.min_width = big.max_height = 180;
        new WidgetBigSettingsTable(host.app).create(big);
        BleThermostat kitchen = new BleThermostat("AA:BB:CC:DD:EE:01", "Kitchen", "123456", "XILON-T100");
        host.bindServices();
        host.launch(SplashScreen.class);

        // The advertisement comes only after start, so the views must pick up the device from the
        // stored rows.
        kitchen.advertise();
        host.follow();
        assertEquals("Kitchen", ((TextView) widgets.getViewFor(light.widgetID).findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, widgets.getViewFor(big.widgetID).findViewById(R.id.no_device).getVisibility());
    }
}
