/*
 * Launch screen that starts any of the app's background services that are not already running. It
 * schedules one-shot broadcasts to AlarmReceiver for location, weather and log upload, and sends
 * logcat output to rotating files under the app's files directory. After the base class reports
 * the service connection, and again on each resume once the manager is available, it refreshes the
 * device list and hands off through goToFirstDevice.
 */
package com.selvitra.thermostat.Activities;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.selvitra.thermostat.Activities.BaseActivities.BaseNavigationActivity;
import com.selvitra.thermostat.services.AlarmReceiver;
import com.selvitra.thermostat.services.BLE.BluetoothService;
import com.selvitra.thermostat.services.ServicesManager;
import com.selvitra.thermostat.services.connect.ConnectService;
import com.selvitra.thermostat.services.server.ServerService;
import com.selvitra.thermostat.services.widget.WidgetService;

import java.io.File;
import java.io.IOException;

public class SplashScreen extends BaseNavigationActivity {
    /**
     * Controls both the logcat redirection in onCreate and the log-upload alarm in onStart.
     */
    public static final boolean FILE_LOGS_ENABLE = true;
    /**
     * Static so a recreated activity can destroy the logcat process started by an earlier
     * instance, rather than leave two writers on the same file.
     */
    private static Process logcatProcess;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the values already hold while the base class's onCreate
        // runs.
        skipPermissions = true;
        hasDrawerMenu = false;

        super.onCreate(savedInstanceState);
        toolbar.setVisibility(View.GONE);

        // mkdir creates only the log directory itself; the files directory above it is provided by
        // the system.
        File path = new File(this.getFilesDir() + "/log");
        File logFile = new File(path, "log.txt");
        if(!path.exists()){
            path.mkdir();
        }
        if(FILE_LOGS_ENABLE) {
            try {
                // Erase logs
                Runtime.getRuntime().exec("logcat -c");
                // Restart logcat with file output

                // 250 KB + 10 files = 2,5 MB
                if (logcatProcess != null) {
                    logcatProcess.destroy();
                }
                // -r 250 rotates the file at 250 KB and -n 10 keeps ten rotated files. Clearing
                // the buffer first means the file starts from this launch.
                logcatProcess = Runtime.getRuntime().exec("logcat -r 250 -n 10 -f " + logFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        goToFirstDevice();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (servicesManager != null) {

            // The device list is reloaded before choosing where to go, since it may have changed
            // while this screen was in the background.
            devices = servicesManager.getAllDevices();

            goToFirstDevice();

        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Each service is started only when ActivityManager does not list it as running.
        if(!isMyServiceRunning(ServerService.class)){
            startService(new Intent(this, ServerService.class));
        }
        if(!isMyServiceRunning(BluetoothService.class)){
            startService(new Intent(this, BluetoothService.class));
        }
        if(!isMyServiceRunning(com.selvitra.thermostat.services.widget.WidgetService.class)){
            startService(new Intent(this, WidgetService.class));
        }
        if(!isMyServiceRunning(com.selvitra.thermostat.services.ServicesManager.class)){
            startService(new Intent(this, ServicesManager.class));
        }
        if(!isMyServiceRunning(ConnectService.class)){
            startService(new Intent(this, ConnectService.class));
        }

        // To get the location of the user.
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, AlarmReceiver.class);
        i.setAction("com.selvitra.thermostat.broadcast.message.action.get.location");
        // The three PendingIntents share request code 0 but differ in action, so they stay
        // distinct and each alarm replaces only its own earlier schedule.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, 0);
        // set schedules a single delivery 10 seconds of elapsed time from now and can wake the
        // device; every onStart arms it again.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10000, pendingIntent);
        // To get the weather.
        AlarmManager alarmManager2 = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent i2 = new Intent(this, AlarmReceiver.class);
        i2.setAction("com.selvitra.thermostat.broadcast.message.action.get.weather");
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 0, i2, 0);
        alarmManager2.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10000, pendingIntent2);

        if(FILE_LOGS_ENABLE) {
            AlarmManager alarmManager3 = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent i3 = new Intent(this, AlarmReceiver.class);
            i3.setAction("com.selvitra.thermostat.broadcast.message.action.send.logs.to.portal");
            PendingIntent pendingIntent3 = PendingIntent.getBroadcast(this, 0, i3, 0);
            // Log upload is scheduled 20 seconds out, after the location and weather alarms.
            alarmManager3.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 20000, pendingIntent3);
        }
    }




    /**
     * Matches by fully qualified class name against every running service the system reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
