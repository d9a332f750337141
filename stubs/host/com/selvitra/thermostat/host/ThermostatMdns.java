/*
 * Stand-in for a Wi-Fi thermostat's mDNS announcement, written from ConnectService's discovery
 * (startDiscoverServices, MyDiscoveryListener, MyResolveListener, serviceResolved): the service
 * "_xilon._tcp" with TXT records sn, name and flags ("1" while in pairing mode), resolving to the
 * host and port of its MQTT broker. Robolectric's NsdManager shadow keeps the listeners the app
 * registers and calls none of them, so this answers them on the main looper, as Android would:
 * each discovery listener of the type hears onServiceFound once, each resolve listener of the
 * found service hears onServiceResolved once, with the thermostat's current name and pairing flag.
 */
package com.selvitra.thermostat.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class ThermostatMdns {
    private static final String TAG = "ThermostatMdns";
    public static final String SERVICE_TYPE = "_xilon._tcp";
    private static final long POLL = 200; // milliseconds

    private final WifiThermostat thermostat;
    private final String host;
    private final int port;
    private final ShadowNsdManager nsd;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final NsdServiceInfo found = new NsdServiceInfo();

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            announce();
            handler.postDelayed(this, POLL);
        }
    };

    public ThermostatMdns(Context context, WifiThermostat thermostat, String host, int port) {
        this.thermostat = thermostat;
        this.host = host;
        this.port = port;
        nsd = shadowOf((NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE));
        found.setServiceName("XILON-" + thermostat.serialNumber);
        found.setServiceType(SERVICE_TYPE);
    }

    public ThermostatMdns start() {
        handler.post(poll);
        Log.d(TAG, "start() - " + found.getServiceName() + " at " + host + ":" + port);
        return this;
    }

    /**
     * Stopping only ends the polling, so no discovery listener ever hears onServiceLost. Android
     * reports a service that stops announcing itself that way.
     */
    public void stop() {
        handler.removeCallbacks(poll);
    }

    private void announce() {
        // the shadow answers null, not an empty list, while nothing is registered
        List<NsdManager.DiscoveryListener> discovering = nsd.getDiscoveryListeners(SERVICE_TYPE);
        List<NsdManager.ResolveListener> resolving = nsd.getResolveListeners(found);
        for (NsdManager.DiscoveryListener listener : discovering == null ? Collections.<NsdManager.DiscoveryListener>emptyList() : discovering) {
            // Each listener object is answered once for the life of this instance. A listener that
            // is used again for a new discovery never hears onServiceFound again, although Android
            // would report the service afresh.
            if (answered.add(listener)) {
                Log.d(TAG, "announce() - onServiceFound " + found.getServiceName());
                listener.onServiceFound(found);
            }
        }
        for (NsdManager.ResolveListener listener : resolving == null ? Collections.<NsdManager.ResolveListener>emptyList() : resolving) {
            if (answered.add(listener)) {
                NsdServiceInfo resolved = resolved();
                Log.d(TAG, "announce() - onServiceResolved " + resolved);
                listener.onServiceResolved(resolved);
            }
        }
    }

    private NsdServiceInfo resolved() {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(found.getServiceName());
        info.setServiceType(SERVICE_TYPE);
        try {
            info.setHost(InetAddress.getByName(host));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        info.setPort(port);
        info.setAttribute("sn", thermostat.serialNumber);
        info.setAttribute("name", thermostat.name());
        info.setAttribute("flags", thermostat.isPairing() ? "1" : "0");
        return info;
    }
}
