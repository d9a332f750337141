/*
 * When boot completes, starts the server, Bluetooth, widget and services-manager services in that
 * order, skipping any the activity manager already lists as running. Any other action does
 * nothing.
 */
package com.selvitra.thermostat.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvitra.thermostat.services.BLE.BluetoothService;
import com.selvitra.thermostat.services.server.ServerService;
import com.selvitra.thermostat.services.widget.WidgetService;

public class BootBroadcastReceiver extends BroadcastReceiver
{
    static final String ACTION = "android.intent.action.BOOT_COMPLETED";
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Stored first because isMyServiceRunning reads mContext instead of taking a context
        // argument.
        mContext = context;

        if (intent.getAction().equals(ACTION))
        {
            // The check comes before each start, so a service that is already running gets no
            // second start intent.
            if(!isMyServiceRunning(ServerService.class))
            {
                context.startService(new Intent(context, ServerService.class));
            }
            if(!isMyServiceRunning(BluetoothService.class))
            {
                context.startService(new Intent(context, BluetoothService.class));
            }
            if(!isMyServiceRunning(WidgetService.class))
            {
                context.startService(new Intent(context, WidgetService.class));
            }
            if(!isMyServiceRunning(ServicesManager.class))
            {
                context.startService(new Intent(context, ServicesManager.class));
            }

        }
    }

    /**
     * Walks the running-service list, where Integer.MAX_VALUE sets no cap, and matches on the
     * fully qualified class name. It returns false when nothing matches, including when the list
     * is empty.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

}
