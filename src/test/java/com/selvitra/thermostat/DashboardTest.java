/*
 * Robolectric tests that start the app from SplashScreen with stored BLE devices, then drive the
 * Dashboard and the screens reached from it through touch events, clicks and simulated time.
 * Shared helpers split the work: thermostat and start set up and launch, and tap and drag
 * synthesise touches. draw renders a frame, and text, dialog, rows and names read the results
 * back. Several assertions read private fields of views and charts by reflection, so they depend
 * on those field names.
 */
package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.selvitra.thermostat.Activities.DashboardActivity;
import com.selvitra.thermostat.Activities.NoDeviceActivity;
import com.selvitra.thermostat.Activities.SchedulersActivity;
import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.Scheduler.Scheduler;
import com.selvitra.thermostat.host.AndroidHost;
import com.selvitra.thermostat.host.BleThermostat;
import com.selvitra.thermostat.services.ServicesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Dashboard, drawer, charts, schedulers and scheduler editor from SplashScreen, with BLE thermostat
 * stand-ins (the demo device's: WizardTest). */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static final String TAG = "DashboardTest";

    /** A stored BLE device and the thermostat that answers for it. */
    private static BleThermostat thermostat(AndroidHost host, String name, String address) {
        Device stored = new Device();
        stored.name = name;
        // The serial is "SN" plus the name, for example "SNKitchen". The returned thermostat uses
        // the same address, name and serial as the row.
        stored.serial_number = "SN" + name;
        stored.address = address;
        // Rows are created in call order. In the drawer test the kitchen device is id 1 and the
        // hall device id 2, which getById(2) relies on.
        new DeviceTable(host.app).create(stored);
        return new BleThermostat(address, name, stored.serial_number, "XILON-T100");
    }

    /** Starts the app from SplashScreen; each thermostat advertises once. */
    private static Activity start(AndroidHost host, BleThermostat... thermostats) {
        // bindServices returns the host, so launch can be chained.
        host.bindServices().launch(SplashScreen.class);
        for (BleThermostat t : thermostats) t.advertise();
        // Two seconds of simulated time let the adverts be handled. current then returns whichever
        // activity is in front.
        host.passTime(2000);
        return host.current();
    }

    /** A finger down and up at a fraction of the view's size. */
    static void tap(View v, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        Log.d(TAG, "tap() - " + v.getClass().getSimpleName() + " at " + fx + "," + fy);
        // Coordinates are fractions of the view's size: fx 0.5 taps the horizontal center. The up
        // event is at the same point, 50 ms later in event time.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * fx, v.getHeight() * fy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() * fx, v.getHeight() * fy, 0));
    }

    /** A slow vertical drag in ten steps while time passes. */
    private static void drag(AndroidHost host, View v, float x, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        // Goes down at y0, then makes ten moves 50 ms apart, each a tenth of the way further. From
        // 0.9 to 0.1 of the height, each step moves 0.08 of it. A 200 ms pause comes before the up
        // event at y1.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 10; i++) {
            host.passTime(50);
            v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
        }
        host.passTime(200);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y1, 0));
    }

    /** Draws the screen, as the display does each frame. */
    private static void draw(Activity a) {
        View screen = a.getWindow().getDecorView();
        // Draws the decor view into an offscreen bitmap of the screen's size. createBitmap throws
        // when either size is 0, so the screen must already be laid out.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void dashboardShowsTheAdvertisedMeasuresAndSendsEachChange() {
        AndroidHost host = new AndroidHost();
        BleThermostat thermostat = thermostat(host, "Kitchen", "AA:BB:CC:DD:EE:01");
        thermostat.tAmbient = 20.0f;
        thermostat.mode = 2; // AUTO
        Activity dashboard = start(host, thermostat);
        View monitor = dashboard.findViewById(R.id.thermonitor);
        View selector = dashboard.findViewById(R.id.temperature_selector);
        // Monitor temperature, monitor humidity and selector temperature are checked together as
        // "20.0 48 20.0".
        assertEquals("20.0 48 20.0", getField(monitor, "temperature") + " " + getField(monitor, "humidity") + " "
                + getField(selector, "temperature"));

        // tap the temperature, one step up, choose it
        tap(monitor, 0.3f, 0.5f);
        host.passTime(1000);
        tap(selector, 0.9f, 0.5f);
        tap(selector, 0.5f, 0.5f);
        host.passTime(2000);
        assertEquals(20.5f, thermostat.tSet, 0);
        assertEquals("Temperature set to 20.F", getField(selector, "stringToShowWhenSelecting"));
        host.passTime(5000);

        // eco, scheduler (AUTO only) and mode: each sent after the debounce, the banner says so
        float[][] at = { { 0.72f, 0.38f }, { 0.5f, 0.13f }, { 0.5f, 0.87f } };
        String[] banners = { "Eco mode set", "Scheduler set", "Mode set" };
        for (int i = 0; i < 3; i++) {
            tap(monitor, at[i][0], at[i][1]);
            host.passTime(3000);
            assertEquals(banners[i], text(dashboard, R.id.notification_text));
            thermostat.advertise();
        }
        // All three end at 1: the mode started at 2 (AUTO) and was changed to 1 by the mode tap.
        assertEquals("eco 1 scheduler 1 mode 1", "eco " + thermostat.eco + " scheduler " + thermostat.scheduler + " mode " + thermostat.mode);

        // swipe up: the comfort panel's PMV verdict for 20 °C, walls 19 °C, 48 %, winter
        View panels = dashboard.findViewById(R.id.layouts_container);
        // Drags at the horizontal center from 90% to 10% of the container's height.
        drag(host, panels, panels.getWidth() / 2f, panels.getHeight() * 0.9f, panels.getHeight() * 0.1f);
        host.passTime(5000);
        assertEquals("Outside comfort zone", text(dashboard, R.id.comfort_result_text));
        assertEquals("Raise the temperature above 22.5° for good comfort", text(dashboard, R.id.comfort_tip_text));
        assertEquals("20.0° 48%", text(dashboard, R.id.comfort_temp_value) + " " + text(dashboard, R.id.comfort_hum_value));

        // the weather background, and its blurred copy now fully shown behind the panel
        assertTrue(dashboard.findViewById(R.id.drawer_layout).getBackground() instanceof BitmapDrawable);
        // An alpha of 255 means the blurred background is fully opaque.
        assertEquals(255, dashboard.findViewById(R.id.coordinatorLayout).getBackground().getAlpha());
    }

    /** Taps the toolbar's drawer button; the screen is drawn while the drawer slides in. */
    static RecyclerView openDrawer(AndroidHost host, Activity a) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which includes the navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        // Sixty frames of 16 ms each, about 960 ms, are each drawn, so the drawer's slide runs to
        // its end before isDrawerOpen is checked.
        for (int frame = 0; frame < 60; frame++) {
            host.passTime(16);
            draw(a);
        }
        assertTrue(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(a.findViewById(R.id.nav_view)));
        return a.findViewById(R.id.device_recycler_view);
    }

    /** The texts of each row's views with these ids ("+" for one without). */
    private static String rows(ViewGroup list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                TextView view = list.getChildAt(i).findViewById(id);
                // Views are joined with spaces, and "+" stands for a row without the view, such as
                // the add-device row at the end.
                row.append(row.length() > 0 ? " " : "").append(view == null ? "+" : view.getText());
            }
            rows.add(row.toString());
        }
        return rows.toString();
    }

    @Test
    public void drawerListsSwitchesAndEditsTheDevices() {
        AndroidHost host = new AndroidHost();
        BleThermostat kitchen = thermostat(host, "Kitchen", "AA:BB:CC:DD:EE:01");
        BleThermostat hall = thermostat(host, "Hall", "AA:BB:CC:DD:EE:02");
        Activity dashboard = start(host, kitchen, hall);
        assertEquals("Hall", dashboard.getTitle());
        RecyclerView list = openDrawer(host, dashboard);
        // The stored devices are listed in order, followed by the add row.
        assertEquals("[Kitchen, Hall, +]", rows(list, R.id.device_name));
        list.getChildAt(0).performClick();
        dashboard = host.follow();
        assertEquals("Kitchen", dashboard.getTitle());

        // edit mode: drag Kitchen below Hall by its sort handle; kept after a restart
        list = openDrawer(host, dashboard);
        dashboard.findViewById(R.id.device_management_icon).performClick();
        host.passTime(1000);
        float row = list.getChildAt(0).getHeight();
        // The drag starts at half the first row's height, at the x of the middle of its sort
        // handle. It ends at 1.7 row heights, inside the second row.
        drag(host, list, list.getChildAt(0).findViewById(R.id.sort_device).getWidth() / 2f, row / 2, row * 1.7f);
        host.passTime(1000);
        assertEquals("[Hall, Kitchen, +]", rows(list, R.id.device_name));
        // A new host and a fresh start read the order back from storage.
        host = new AndroidHost();
        dashboard = start(host, kitchen, hall);
        list = openDrawer(host, dashboard);
        assertEquals("[Hall, Kitchen, +]", rows(list, R.id.device_name));

        // rename Hall: the thermostat and the table get the new name
        dashboard.findViewById(R.id.device_management_icon).performClick();
        host.passTime(1000);
        list.getChildAt(0).findViewById(R.id.edit_name_device).performClick();
        ((EditText) dialog().findViewById(R.id.device_name)).setText("Lounge");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.passTime(3000);
        assertEquals("Lounge", hall.name);
        // Row id 2 is the hall device, created second.
        assertEquals("Lounge", new DeviceTable(host.app).getById(2).name);

        // remove Kitchen
        list.getChildAt(1).findViewById(R.id.remove_device).performClick();
        assertEquals("Delete Kitchen?", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.passTime(1000);
        assertEquals("[Lounge, +]", rows(list, R.id.device_name));
        assertEquals(1, new DeviceTable(host.app).getAll().size());

        // "add new device" opens the wizard
        list.getChildAt(1).performClick();
        Activity wizard = host.follow();
        assertTrue(String.valueOf(wizard), wizard instanceof NoDeviceActivity);
    }

    /** The data the chart was given. */
    static LineData data(Activity charts) {
        // The chart keeps its LineData in the private field mData.
        return getField(charts.findViewById(R.id.chart), "mData");
    }

    /** Taps the chart, as drawn, on the last point of its first line. */
    static void tapLastPoint(Activity charts) {
        draw(charts);
        View chart = charts.findViewById(R.id.chart);
        LineDataSet line = data(charts).getDataSetByIndex(0);
        Entry last = line.getEntryForIndex(line.getEntryCount() - 1);
        // The last entry's values are turned into pixels with the chart's left-axis transformer,
        // then divided by the chart's size to give tap's fractions.
        float[] pt = { last.getX(), last.getY() };
        ((Transformer) getField(chart, "mLeftAxisTransformer")).pointValuesToPixel(pt);
        tap(chart, pt[0] / chart.getWidth(), pt[1] / chart.getHeight());
    }

    @Test
    public void chartsDrawTheThermostatLogsThenTheCachedOnes() {
        AndroidHost host = new AndroidHost();
        BleThermostat thermostat = thermostat(host, "Kitchen", "AA:BB:CC:DD:EE:01");
        thermostat.tAmbient = 21.3f;
        thermostat.humidity = 40;
        // recordLog adds the newest log, so each chart line has 9 entries.
        thermostat.recordLog(); // the newest after 8 at 19.5 °C and 48 %
        start(host, thermostat).findViewById(R.id.charts).performClick();
        Activity charts = host.follow();
        host.passTime(3000);
        assertEquals(9, data(charts).getDataSetByIndex(0).getEntryCount()); // ambient
        assertEquals(9, data(charts).getDataSetByIndex(1).getEntryCount()); // set-point
        assertEquals(View.VISIBLE, charts.findViewById(R.id.legend).getVisibility());
        // The legend's time is lastLogTime, in seconds, times 1000, formatted as dd/MM HH:mm in
        // UTC.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String newest = format.format(new Date(thermostat.lastLogTime * 1000));
        tapLastPoint(charts);
        assertEquals("21.3° - " + newest, text(charts, R.id.legend_string));

        // the switch: humidity alone
        tap(charts.findViewById(R.id.switch_layout), 0.5f, 0.5f);
        host.passTime(2000);
        assertEquals(View.VISIBLE, charts.findViewById(R.id.legend_humidity).getVisibility());
        assertEquals(0, data(charts).getDataSetByIndex(1).getEntryCount());
        assertEquals(48f, data(charts).getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
        tapLastPoint(charts);
        assertEquals("40.0% - " + newest, text(charts, R.id.legend_string));

        // opened again within 15 minutes: the table's logs, not the thermostat's
        thermostat.recordLog();
        charts.findViewById(R.id.home).performClick();
        host.follow().findViewById(R.id.charts).performClick();
        charts = host.follow();
        host.passTime(3000);
        assertEquals(9, data(charts).getDataSetByIndex(0).getEntryCount());
    }

    /** The scheduler names, the checked one marked with a star. */
    static String names(Activity schedulers) {
        ListView list = schedulers.findViewById(R.id.scheduler_list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            // A left compound drawable marks the checked scheduler with a star. trim drops the
            // trailing space.
            names.append(name.getText()).append(name.getCompoundDrawables()[0] != null ? "* " : " ");
        }
        return names.toString().trim();
    }

    static Activity openSchedulers(AndroidHost host, Activity tabs) {
        tabs.findViewById(R.id.schedulers).performClick();
        Activity schedulers = host.follow();
        host.passTime(3000);
        assertTrue(String.valueOf(schedulers), schedulers instanceof SchedulersActivity);
        return schedulers;
    }

    @Test
    public void schedulersListTheFourWithTheActiveOneAndResetInvalidOnes() throws Exception {
        AndroidHost host = new AndroidHost();
        BleThermostat thermostat = thermostat(host, "Kitchen", "AA:BB:CC:DD:EE:01");
        thermostat.scheduler = 2;
        Activity schedulers = openSchedulers(host, start(host, thermostat));
        // The scheduler index is zero-based, so value 2 stars the third entry.
        assertEquals("Scheduler 1 Scheduler 2 Scheduler 3* Scheduler 4", names(schedulers));

        // the thermostat's schedulers turn invalid (Sunday's first event at 24:30)
        thermostat.schedulers[13] = 98;
        schedulers.findViewById(R.id.home).performClick();
        schedulers = openSchedulers(host, host.follow());
        // Confirming the dialog resets the schedulers to Work, Comfort, Weekend and Free. The
        // third entry, Weekend, stays starred.
        assertEquals("Invalid schedulers", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.passTime(3000);
        assertEquals("Work Comfort Weekend* Free", names(schedulers));
        List<Scheduler> saved = new Device().parseSchedulers(thermostat.schedulers);
        // The reset data read back from the thermostat gives Work 34 events and Free none.
        assertEquals("Work 34 0", saved.get(0).getName() + " " + saved.get(0).getTotalEvents() + " " + saved.get(3).getTotalEvents());

        // back before the services manager has connected still returns to the Dashboard
        host = new AndroidHost();
        // declareComponentUnbindable makes binding to ServicesManager fail. Back must still open
        // the Dashboard, with the ID taken from device_id 1.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, ServicesManager.class));
        host.launch(new Intent(host.app, SchedulersActivity.class).putExtra("device_id", 1)).onBackPressed();
        Activity back = host.follow();
        assertTrue(String.valueOf(back), back instanceof DashboardActivity);
        assertEquals(1, back.getIntent().getIntExtra("ID", 0));
    }

    /** Confirms the latest dialog, whose buttons answer through the main looper. */
    static void ok(AndroidHost host) {
        // The extra 500 ms let the button's answer run on the main looper.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.passTime(500);
    }

    @Test
    public void schedulerEditorChangesDaysAndEventsAndSavesToTheThermostat() throws Exception {
        AndroidHost host = new AndroidHost();
        BleThermostat thermostat = thermostat(host, "Kitchen", "AA:BB:CC:DD:EE:01");
        Activity schedulers = openSchedulers(host, start(host, thermostat));
        ((ListView) schedulers.findViewById(R.id.scheduler_list)).getChildAt(0).performClick();
        Activity editor = host.follow();
        host.passTime(1000);
        ListView events = editor.findViewById(R.id.event_list);
        // Each event row shows its from hour and its temperature.
        assertEquals("Monday [07:00 21.F, 09:15 18.A, 17:45 21.F, 23:30 18.A]",
                text(editor, R.id.day_name) + " " + rows(events, R.id.from_hour, R.id.temperature));

        // Tuesday: edit, add 12:00 at 22 °C, add the proposed event as it is, remove 09:15
        editor.findViewById(R.id.right).performClick();
        editor.findViewById(R.id.action_button).performClick();
        editor.findViewById(R.id.action_button).performClick();
        host.passTime(500);
        ((TimePicker) dialog().findViewById(R.id.time)).setHour(12);
        ((TimePicker) dialog().findViewById(R.id.time)).setMinute(0);
        tap(dialog().findViewById(R.id.temperature_selector), 0.9f, 0.5f);
        ok(host);
        editor.findViewById(R.id.action_button).performClick();
        ok(host);
        events.getChildAt(1).findViewById(R.id.remove).performClick();
        host.passTime(500);
        String tuesday = "[07:00 21.F, 12:00 22.A, 17:45 21.F, 23:30 18.A, 23:30 21.F]";
        assertEquals("Tuesday " + tuesday, text(editor, R.id.day_name) + " " + rows(events, R.id.from_hour, R.id.temperature));

        // copy to Wednesday (listed Mon, Wed, Thu ...), then Thursday copies from Tuesday (Mon, Tue, Wed ...)
        shadowOf(editor).clickMenuItem(R.id.action_copy_to);
        // The copy-to list leaves out the current day, so item 1 on Tuesday is Wednesday. Later,
        // the copy-from list on Thursday puts Tuesday at item 1.
        dialog().getListView().performItemClick(null, 1, 1);
        ok(host);
        editor.findViewById(R.id.right).performClick();
        host.passTime(100);
        assertEquals(tuesday, rows(events, R.id.from_hour, R.id.temperature));
        editor.findViewById(R.id.right).performClick();
        shadowOf(editor).clickMenuItem(R.id.action_copy_from);
        dialog().getListView().performItemClick(null, 1, 1);
        ok(host);
        assertEquals("Thursday " + tuesday, text(editor, R.id.day_name) + " " + rows(events, R.id.from_hour, R.id.temperature));

        // rename, save, read back from the thermostat
        shadowOf(editor).clickMenuItem(R.id.action_change_name);
        ((EditText) dialog().findViewById(R.id.edit_scheduler_name)).setText("Home");
        ok(host);
        assertEquals("Home", editor.getTitle());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        host.passTime(3000);
        Scheduler saved = new Device().parseSchedulers(thermostat.schedulers).get(0);
        assertEquals("Home", saved.getName());
        // Day 1 keeps Monday's 4 events. Days 2 to 4 each have 12:00 as their second event, so the
        // copy to Wednesday and the copy into Thursday were saved.
        assertEquals(4, saved.getDay(1).getEvents().size());
        for (int day = 2; day <= 4; day++) assertEquals(12, saved.getDay(day).getEvents().get(1).hour);
        editor.onBackPressed();
        schedulers = host.follow();
        host.passTime(3000);
        // The saved scheduler, now named Home, is listed first and carries the star.
        assertEquals("Home* Scheduler 2 Scheduler 3 Scheduler 4", names(schedulers));
    }
}
