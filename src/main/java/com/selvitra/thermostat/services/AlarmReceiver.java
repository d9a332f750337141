/*
 * On a location, weather or log-upload alarm, passes the same action on through a BroadcastMessage
 * and then sets a one-shot alarm that brings that action back to this receiver. Each alarm
 * schedules the next one for its action, so a cycle runs only once something sets its first alarm.
 * Any other action is ignored.
 */
package com.selvitra.thermostat.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.selvitra.thermostat.misc.BroadcastMessage;

public class AlarmReceiver extends BroadcastReceiver
{
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mContext = context;

        String action = intent.getAction();
        if(action.equals("com.selvitra.thermostat.broadcast.message.action.get.location"))
        {
            BroadcastMessage msg = new BroadcastMessage();
            msg.clear();
            msg.setContext(mContext);
            msg.setAction("com.selvitra.thermostat.broadcast.message.action.get.location");
            msg.send();

            AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // The PendingIntent names this class and carries the action, so the alarm returns to
            // the same branch. All three branches use request code 0, and their PendingIntents
            // stay distinct because the actions differ.
            Intent getLocationIntent = new Intent(mContext, AlarmReceiver.class);
            getLocationIntent.setAction("com.selvitra.thermostat.broadcast.message.action.get.location");
            PendingIntent getLocationPendingIntent = PendingIntent.getBroadcast(mContext, 0, getLocationIntent, 0);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device. 1800000 ms is 30 minutes, and set() fires only once, which is why each
            // receipt re-arms the alarm.
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1800000L , getLocationPendingIntent);
        }
        else if(action.equals("com.selvitra.thermostat.broadcast.message.action.get.weather"))
        {
            BroadcastMessage msg = new BroadcastMessage();
            msg.clear();
            msg.setContext(mContext);
            msg.setAction("com.selvitra.thermostat.broadcast.message.action.get.weather");
            msg.send();

            AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Intent getWeatherIntent = new Intent(mContext, AlarmReceiver.class);
            getWeatherIntent.setAction("com.selvitra.thermostat.broadcast.message.action.get.weather");
            PendingIntent getWeatherPendingIntent = PendingIntent.getBroadcast(mContext, 0, getWeatherIntent, 0);
            // 1800000 + 2000 ms is 30 minutes 2 seconds, so if both cycles were armed together,
            // weather fires two seconds after location.
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1800000L + 2000L, getWeatherPendingIntent);
        }
        else if(action.equals("com.selvitra.thermostat.broadcast.message.action.send.logs.to.portal"))
        {
            BroadcastMessage msg = new BroadcastMessage();
            msg.clear();
            msg.setContext(mContext);
            msg.setAction("com.selvitra.thermostat.broadcast.message.action.send.logs.to.portal");
            msg.send();

            AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Intent getWeatherIntent = new Intent(mContext, AlarmReceiver.class);
            getWeatherIntent.setAction("com.selvitra.thermostat.broadcast.message.action.send.logs.to.portal");
            PendingIntent getWeatherPendingIntent = PendingIntent.getBroadcast(mContext, 0, getWeatherIntent, 0);
            // 3600 * 1000 * 8 = 28,800,000 ms, or eight hours. This int product stays below
            // Integer.MAX_VALUE before it is added to the long clock value.
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (3600 * 1000 * 8) , getWeatherPendingIntent);

        }

    }
}
