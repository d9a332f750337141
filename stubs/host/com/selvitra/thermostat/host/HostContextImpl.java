/*
 * Stand-in for Android's part of bindService that Robolectric leaves out: Android connects a
 * ServiceConnection to a service once, however often it is bound again before it is unbound;
 * Robolectric calls onServiceConnected on every bindService. Registered for every run in
 * src/test/resources/robolectric.properties.
 */
package com.selvitra.thermostat.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

@Implements(className = "android.app.ContextImpl")
public class HostContextImpl extends ShadowContextImpl {
    private static final String TAG = "HostContextImpl";

    private final Map<ServiceConnection, ComponentName> connected = new HashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        if (intent.getComponent() != null && intent.getComponent().equals(connected.get(conn))) {
            Log.d(TAG, "bindService() - already bound: " + intent.getComponent().getShortClassName());
            return true;
        }
        connected.put(conn, intent.getComponent());
        return super.bindService(intent, conn, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        connected.remove(conn);
        super.unbindService(conn);
    }
}
