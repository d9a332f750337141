/*
 * Stand-in for Android's part that Robolectric leaves undone, used by the start command (AppStart)
 * and by the tests: it creates the services the app binds and hands their binders back, starts the
 * activities the app starts, and delivers the alarms the app arms when they fall due. Paho's
 * MqttService runs as HostMqttService (it records the app's MQTT logins for the stand-ins that check
 * them); joinWifi puts the phone on a Wi-Fi network; waitFor runs the main looper in step with the
 * real clock while the MQTT stand-ins answer. A service the app starts with startService or
 * startForegroundService that it does not bind (DfuService, started by Nordic's DfuServiceInitiator)
 * is created and started as Android would; an IntentService does its work on its own thread while
 * the main looper keeps running (waitFor).
 */
package com.selvitra.thermostat.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import com.selvitra.thermostat.services.BLE.BluetoothService;
import com.selvitra.thermostat.services.ServicesManager;
import com.selvitra.thermostat.services.connect.ConnectService;
import com.selvitra.thermostat.services.server.ServerService;
import com.selvitra.thermostat.services.widget.WidgetService;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

/**
 * Sets up one Robolectric phone and drives the app as the system would. The constructor prepares
 * the phone, and bindServices must run before launch so that the app's bindService calls find
 * binders. launch, passTime and waitFor all end in follow, which idles the main looper, polls
 * startServices and builds each activity the app asked for. The services, startedServices and
 * activities fields record what runs, newest activity last, and current() reads that list from the
 * end.
 */
public class AndroidHost {
    private static final String TAG = "AndroidHost";

    /** The services the app binds, in the order they are created: ServicesManager binds the others. */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Service>[] SERVICES = new Class[] {
            MqttService.class, BluetoothService.class, ServerService.class, ConnectService.class,
            WidgetService.class, ServicesManager.class };

    public final Application app;
    public final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /** The services the app started without binding them, the latest instance of each class. */
    public final Map<Class<?>, ServiceController<? extends Service>> startedServices = new LinkedHashMap<>();
    private final Set<Intent> startsHandled = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private int startId;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    public AndroidHost() {
        app = RuntimeEnvironment.getApplication();
        // a phone with Bluetooth LE switched on, whose user granted the app's permissions
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Creates each service and hands its binder to whoever binds it, as Android would on bindService. */
    public AndroidHost bindServices() {
        ShadowApplication shadowApp = shadowOf(app);
        for (Class<? extends Service> cls : SERVICES) {
            Intent intent = new Intent(app, cls);
            // Paho's MqttService runs as HostMqttService, which also records the app's MQTT logins
            Class<? extends Service> implementation = cls == MqttService.class ? HostMqttService.class : cls;
            // All six services are created here, in this fixed order, and live for the whole run.
            // Android would create a bound service only when something binds it, and destroy it
            // once the last client unbinds.
            Service service = Robolectric.buildService(implementation, intent).create().get();
            IBinder binder = service.onBind(intent);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
            services.put(cls, service);
            Log.d(TAG, "bindServices() - " + cls.getSimpleName());
            ShadowLooper.idleMainLooper();
        }
        return this;
    }

    /** Launches an activity and follows the activities it starts; returns the one reached. */
    public Activity launch(Class<? extends Activity> cls) {
        return launch(new Intent(app, cls).setAction(Intent.ACTION_MAIN));
    }

    public Activity launch(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        activities.add(controller);
        return follow();
    }

    /** Runs the main looper and starts each activity the app starts, until none is started. */
    public Activity follow() {
        ShadowApplication shadowApp = shadowOf(app);
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            startServices();
            Intent next = shadowApp.getNextStartedActivity();
            if (next == null) break;
            Class<? extends Activity> cls = activityClass(next);
            // An intent without a component is skipped, not resolved against intent filters as
            // Android would resolve it. Implicit starts therefore never open anything, not even
            // the app's own activities.
            if (cls == null) {
                Log.d(TAG, "follow() - leaves the app: " + next);
                continue;
            }
            Log.d(TAG, "follow() - start " + cls.getSimpleName());
            activities.add(Robolectric.buildActivity(cls, next).setup());
        }
        return current();
    }

    /** The top activity that is not finishing. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** Lets time pass, delivering the alarms the app arms as they fall due. */
    public void passTime(long millis) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadowAlarms = shadowOf(alarmManager);
        long end = android.os.SystemClock.elapsedRealtime() + millis;
        while (true) {
            ShadowAlarmManager.ScheduledAlarm due = null;
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowAlarms.getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= end && (due == null || alarm.getTriggerAtMs() < due.getTriggerAtMs()))
                    due = alarm;
            }
            if (due == null) break;
            long wait = due.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime();
            if (wait > 0) ShadowLooper.idleMainLooper(wait, TimeUnit.MILLISECONDS);
            // The alarm is cancelled before it is sent, so a repeating alarm fires only once here.
            // Android would arm it again for its next interval.
            alarmManager.cancel(due.operation);
            try {
                Log.d(TAG, "passTime() - alarm " + due.operation);
                due.operation.send();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            follow();
        }
        long rest = end - android.os.SystemClock.elapsedRealtime();
        if (rest > 0) ShadowLooper.idleMainLooper(rest, TimeUnit.MILLISECONDS);
        follow();
    }

    /**
     * Runs the main looper in step with the real clock (the network stand-ins and the broker
     * answer in real time) until the condition holds; fails after 20 s.
     */
    public void waitFor(Callable<Boolean> condition) {
        long start = System.currentTimeMillis();
        long last = start;
        try {
            while (true) {
                long now = System.currentTimeMillis();
                ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
                startServices();
                last = now;
                if (condition.call()) break;
                if (now - start > 20000) throw new AssertionError("timed out waiting");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        follow();
    }

    /**
     * Creates each service the app started that is not one of those it binds (bindServices creates
     * them) and delivers the start: to the running instance, or to a new one once the last has
     * stopped itself. The started intents stay recorded for the tests that read them.
     */
    @SuppressWarnings("unchecked")
    public void startServices() {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (!startsHandled.add(intent) || intent.getComponent() == null) continue;
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (Arrays.asList(SERVICES).contains(cls)) continue;
            ServiceController<? extends Service> running = startedServices.get(cls);
            // A service that stopped itself is replaced without onDestroy being called on the old
            // instance, which Android would call on stopSelf. A single counter also numbers the
            // starts of all services, where Android counts them per service.
            if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                running = Robolectric.buildService(cls, intent).create();
                startedServices.put(cls, running);
            }
            Log.d(TAG, "startServices() - " + cls.getSimpleName());
            running.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The phone joins a Wi-Fi network: the active network, the Wi-Fi connection info and the broadcast. */
    public void joinWifi(String ssid) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Log.d(TAG, "joinWifi() - " + ssid);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_EXTRA_INFO, "\"" + ssid + "\""));
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null) return null;
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
