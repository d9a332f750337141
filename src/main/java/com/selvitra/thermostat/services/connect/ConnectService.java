/*
 * Keeps the saved thermostat devices in memory, each with its own MQTT client manager, and keeps
 * their connections in step with Wi-Fi changes, screen and app lifecycle calls, and local mDNS
 * discovery. Discovery uses NsdManager on API N and newer and a JmDNS background thread on older
 * versions. Both paths end in serviceResolved, which either updates a known device's local broker
 * address or reports a new one. MQTT action results arrive through onMqttClientActionFinish and
 * onMqttClientActionFail and are forwarded to the one client set by registerClient.
 * discoverServicesStatus, activityHasStartedDiscoveryServices and searchingPairingDevice together
 * decide when discovery may start or stop.
 */
package com.selvitra.thermostat.services.connect;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.selvitra.thermostat.database.tables.DeviceLogTable;
import com.selvitra.thermostat.database.tables.DeviceSettingsTable;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.database.tables.WidgetBigSettingsTable;
import com.selvitra.thermostat.database.tables.WidgetLightSettingsTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.DeviceLog;
import com.selvitra.thermostat.elements.DeviceSettings;
import com.selvitra.thermostat.elements.Scheduler.Scheduler;
import com.selvitra.thermostat.services.MQTT.MqttClientAction;
import com.selvitra.thermostat.services.MQTT.MqttClientManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a bound service that also receives device events (Device.DeviceListener) and MQTT action
 * results (MqttClientManagerListener). It translates both into ConnectServicesManagerCallbacks
 * calls.
 */
public class ConnectService extends Service implements
        Device.DeviceListener,
        MqttClientManager.MqttClientManagerListener {
    private static final String TAG = "ConnectService";
    private static final String SRCVERS = "1D90645";

    //txtRecord format:
    //<len><key=value><len><key=value>...
    //keys used: sn, flags, name
    //flags = 0x01 pair mode
    private static final String MDNS_SERVICE_NAME = "XILON";
    /**
     * NsdManager takes the bare service type. JmDNS needs the fully qualified form, so the JmDNS
     * constant below appends ".local.".
     */
    private static final String MDNS_SERVICE_TYPE_XILON = "_xilon._tcp";
    private static final String MDNS_SERVICE_TYPE_JMDNS_XILON = MDNS_SERVICE_TYPE_XILON + ".local.";

    /**
     * JmDNS discovery stays open for 60 s before the stop runnable ends it, three times longer
     * than the 20 s used for NsdManager discovery.
     */
    private static final int DISCOVER_SERVICES_TIMEOUT_JMDNS = 60000;                               //  60 seconds
    private static final int DISCOVER_SERVICES_TIMEOUT = 20000;                                     //  20 seconds
    /**
     * Connectivity broadcasts often arrive in bursts. Each one restarts this 5 s timer, so
     * connectionChange runs only once, 5 s after the last broadcast.
     */
    private static final int CONNECTION_CHANGE_TIMEOUT = 5000;                                      //  5 seconds
    /**
     * In a pairing search, a service resolved within 1 s of the start is not offered. Instead it
     * triggers a restart of discovery (see serviceResolved).
     */
    private static final int SKIPPING_PAIRING_DEVICES_TIMEOUT = 1000;                               //  1 second

    /**
     * Discovery states. startDiscoverServices sets STARTING and acts only from STOPPED. STARTED is
     * set by onDiscoveryStarted or the JmDNS thread. stopDiscoverServices sets STOPPING. STOPPED
     * comes back from onDiscoveryStopped, onStartDiscoveryFailed or the end of the JmDNS thread. A
     * start requested while the state is STOPPING is therefore ignored.
     */
    private static final int DISCOVER_SERVICES_STOPPED = 0;
    private static final int DISCOVER_SERVICES_STARTING = 1;
    private static final int DISCOVER_SERVICES_STARTED = 2;
    private static final int DISCOVER_SERVICES_STOPPING = 3;

    private Context mContext;
    /**
     * The only callback target. Every forward is null-checked, except onOldConnectDeviceFound in
     * serviceResolved, so events are dropped while no client is registered.
     */
    private ConnectServicesManagerCallbacks servicesManager = null;

    private final IBinder mBinder = new MyBinder();

    /**
     * Filled from DeviceTable.getAllConnect(). pairing() adds and removes entries, and a failed
     * pairing action removes one. getAllDevices hands out this same list object.
     */
    private List<Device> devices;   //  WiFi devices

    private int discoverServicesStatus = DISCOVER_SERVICES_STOPPED;
    private Handler stopDiscoverServicesHandler;
    private Runnable stopDiscoverServicesRunnable;
    /**
     * These three fields hold the values from the latest connectivity broadcast. connectionChange
     * and getCurrentSSID read them later, after the debounce delay.
     */
    private boolean noConnectivity = false;
    private int connectionType = 0;
    private String ssid = "";
    private Handler connectionChangeHandler;
    private Runnable connectionChangeRunnable;

    private JmDNS jmdns;
    /**
     * Volatile because the JmDNS thread polls this flag in a loop, while stopDiscoverServices
     * clears it from the main thread.
     */
    private volatile boolean jmdnsThRun = true;
    private Thread jmdnsTh;

    /**
     * True between startSearchDevicesOnNetwork and stopSearchDevicesOnNetwork. While it is set,
     * stopDiscoverServices returns at once, so timeouts and connectivity changes cannot end a
     * search the UI asked for.
     */
    private boolean activityHasStartedDiscoveryServices = false;
    /**
     * Chooses the branch in serviceResolved. True means only devices advertising pair mode are
     * offered as new. False means resolved services are matched against saved devices.
     */
    private boolean searchingPairingDevice = false;

    private Handler skippingPairingDevicesHandler;
    private Runnable skippingPairingDevicesRunnable;
    private boolean skippingPairingDevices = false;

    /**
     * Counts NsdManager resolve failures across the whole service lifetime. Successful resolves do
     * not reset it; only reaching 5 does.
     */
    private int mdnsResolveFailedCounter = 0;

    /**
     * Gives a client in the same process direct access to the service instance after binding, so
     * it can call the public methods below.
     */
    public class MyBinder extends Binder {
        public ConnectService getService() {
            return ConnectService.this;
        }
    }

    /**
     * The order matters. Devices must be loaded before initMqttClients, which iterates them. The
     * Handlers are created here, so their runnables run on the thread that calls onCreate. The
     * receiver is registered last, so connectivity events only arrive once everything it touches
     * exists.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate() - Create Connect Service");
        mContext = this;

        loadDevicesFromDB();
        initMqttClients();

        mNsdManager = (NsdManager) mContext.getApplicationContext().getSystemService(NSD_SERVICE);

        stopDiscoverServicesHandler = new Handler();
        stopDiscoverServicesRunnable = new Runnable() {
            @Override
            public void run() {
                stopDiscoverServices();
            }
        };
        connectionChangeHandler = new Handler();
        connectionChangeRunnable = new Runnable() {
            @Override
            public void run() {
                connectionChange();
            }
        };

        skippingPairingDevicesHandler = new Handler();
        skippingPairingDevicesRunnable = new Runnable() {
            @Override
            public void run() {
                skippingPairingDevices = false;
            }
        };

        //  Register a network connection change receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand() - Start Command Service as STICKY");
        // START_STICKY asks the system to recreate the service after it is killed, keeping device
        // connections managed without a bound client.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        // Undoes the registerReceiver call from onCreate.
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }

    //  network connection change receiver
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Runs for every connectivity broadcast. It only records the new state and schedules
        // connectionChange; the actual reconnect work happens after the debounce delay.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive() - " + action);

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                try {
                    noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    connectionType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);
                    // The extra-info string is used first. When it is null, WifiManager is asked
                    // instead, but only once the supplicant has reached COMPLETED, meaning
                    // association has finished. Otherwise the SSID stays null.
                    ssid = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);

                    if (ssid == null) {
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo info = wifiManager.getConnectionInfo();

                        if (info.getSupplicantState() == SupplicantState.COMPLETED) {
                            ssid = info.getSSID();
                        }
                    }

                    if (ssid != null) {
                        // Removes one leading and one trailing double quote. For example,
                        // "\"Home\"" becomes "Home". Quotes inside the name are kept.
                        ssid = ssid.replaceAll("^\"", "").replaceAll("\"$", "");
                    }

                    // Removing the pending run before posting restarts the 5 s window. For
                    // example, three broadcasts 1 s apart give a single connectionChange call 5 s
                    // after the third.
                    connectionChangeHandler.removeCallbacks(connectionChangeRunnable);
                    connectionChangeHandler.postDelayed(connectionChangeRunnable, CONNECTION_CHANGE_TIMEOUT);

                } catch (Exception ex) {
                    // If reading the extras throws, the fields may be partly updated and no
                    // connectionChange is scheduled for this broadcast.
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Reacts to the settled network state in three cases. With no connectivity, discovery stops
     * and every device is marked unavailable and disconnected. On Wi-Fi, devices saved on the
     * current SSID trigger local discovery, and the others reconnect at once. On any other network
     * type, discovery stops and all devices reconnect. Finally the client learns whether Wi-Fi is
     * up and which SSID is in use.
     */
    void connectionChange() {
        Log.d(TAG, "connectivity changed");
        Log.d(TAG, "noConnectivity: " + noConnectivity);
        Log.d(TAG, "WiFi connection: " + (connectionType == ConnectivityManager.TYPE_WIFI));
        Log.d(TAG, "SSID: " + ssid);

        if (noConnectivity == true) {
            Log.i(TAG, "No connectivity available");

            stopDiscoverServices();

            for (Device d : devices) {
                d.setNotAvailable();
                d.mqttClientManager.disconnect();
            }
        } else if (connectionType == ConnectivityManager.TYPE_WIFI) {
            for (Device d : devices) {
                if ((d.ssid != null) && d.ssid.equals(ssid)) {
                    // This can run once per matching device, but only the first call acts, because
                    // startDiscoverServices works only from STOPPED. Devices on this SSID are not
                    // reconnected here; serviceResolved reconnects them once their broker address
                    // is found.
                    startDiscoverServices();
                } else {
                    d.mqttClientManager.reconnect(0);
                }
            }
        }
        else {
            stopDiscoverServices();

            for (Device d : devices) {
                d.mqttClientManager.reconnect(0);
            }
        }

        if (servicesManager != null)
            servicesManager.onNetworkConnectionChanged(((connectionType == ConnectivityManager.TYPE_WIFI) && (noConnectivity == false)), ssid);
    }

    /**
     * Clears the old list before replacing it. Any caller still holding the list from
     * getAllDevices sees it empty rather than stale. Each loaded device gets this service as its
     * listener, so its availability and battery events come back here.
     */
    private void loadDevicesFromDB() {
        DeviceTable deviceTable = new DeviceTable(mContext);

        if (devices != null)
            devices.clear();
        devices = deviceTable.getAllConnect();

        Log.d(TAG, "==== WiFi devices ====");
        for (Device device : devices) {
            Log.d(TAG, "==== Device ====");
            Log.d(TAG, "ID: " + device.id);
            Log.d(TAG, "sn: " + device.serial_number);
            Log.d(TAG, "--------------------------");

            device.setDeviceListener(this);
        }
    }

    /**
     * Gives every device a fresh MqttClientManager, replacing any earlier one. The listener is
     * registered before connect(), so results from the first connection are not missed.
     */
    private void initMqttClients() {
        Log.d(TAG,"initMqttClients() - there are " + devices.size() + " devices");

        for (Device device : devices) {
            Log.d(TAG,"initMqttClients() - sn: " + device.serial_number);

            device.mqttClientManager = new MqttClientManager(mContext.getApplicationContext(), device);
            device.mqttClientManager.registerListener(this);
            device.mqttClientManager.connect();
        }
    }

    //==============================================================================================
    //  jmdns lib
    //==============================================================================================

    private ServiceListener jmdnsListener = new ServiceListener() {
        // JmDNS reports a service in two steps. serviceAdded only carries the name, so it asks for
        // resolution. The full details, including host, port and TXT bytes, arrive later in
        // serviceResolved.
        @Override
        public void serviceResolved(ServiceEvent event) {
            Log.e("serviceResolved=====", "=====" + new String(event.getInfo().getTextBytes()));
            ServiceInfo info = event.getInfo();
            // Only the first address is used. A resolved service with no host addresses throws
            // here on the JmDNS callback thread.
            String host = info.getHostAddresses()[0];
            int port = info.getPort();

            byte[] txtRecord = info.getTextBytes();
            HashMap<String, byte[]> txtRecordHashMap = parseTxtRecord(txtRecord);

            // The raw TXT bytes are turned into the same key-to-bytes map shape that
            // NsdServiceInfo.getAttributes gives. This lets both discovery paths share
            // ConnectService.serviceResolved.
            ConnectService.this.serviceResolved(info.getNiceTextString(), host, port, txtRecordHashMap);
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            Log.e("serviceRemoved=====", "=====" + event.getName());
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            Log.e("serviceAdded=====", "=====");
            // The third argument is JmDNS's wait time. With a value of 1 the call returns almost
            // at once, and the answer is delivered through serviceResolved above.
            jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
        }
    };

    /**
     * Runs on its own thread for one JmDNS discovery session. It acquires a Wi-Fi multicast lock,
     * because Android filters multicast packets without one. It creates JmDNS on the phone's Wi-Fi
     * address and registers the listener. It then waits until jmdnsThRun is cleared, then removes
     * the listener, closes JmDNS and releases the lock.
     */
    private Runnable jmdnsThRunnable = new Runnable() {
        @Override
        public void run() {
            // The state becomes STARTED as soon as the thread runs, even before JmDNS exists. A
            // create failure below still ends with STOPPED once the thread finishes.
            discoverServicesStatus = DISCOVER_SERVICES_STARTED;

            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("jmdns");
            // Reference counted, so the single acquire below is matched by the single release at
            // the end of run().
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();

            try {
                WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wm.getConnectionInfo();
                int adr = wifiInfo.getIpAddress();

                InetAddress inetAddress = getDeviceIpAddress(wifiManager);
                jmdns = JmDNS.create(inetAddress, "asdasdasdasd");
            } catch (Exception e) {
                Log.e(TAG, "jmdns error on create");
                e.printStackTrace();
            }

            // If JmDNS could not be created, clearing jmdnsThRun makes the wait loop below exit
            // immediately, and the thread goes straight to cleanup.
            if (jmdns != null)
                jmdns.unregisterAllServices();
            else
                jmdnsThRun = false;

            Log.e("====", "searching for paring? " + searchingPairingDevice);

            if (jmdns != null)
                jmdns.addServiceListener(MDNS_SERVICE_TYPE_JMDNS_XILON, jmdnsListener);
            else
                jmdnsThRun = false;

            Log.e("===", "start");
            // The thread stays here, with the listener registered, until stopDiscoverServices or
            // the timeout runnable sets jmdnsThRun to false.
            while (jmdnsThRun) {

            }
            Log.e("===", "stop");

            discoverServicesStatus = DISCOVER_SERVICES_STOPPED;
            if (jmdns != null)
                jmdns.removeServiceListener(MDNS_SERVICE_TYPE_JMDNS_XILON, jmdnsListener);
            // Catches all exceptions, so a null jmdns from a failed create, or an error while
            // closing, still reaches the multicast lock release.
            try {
                jmdns.unregisterAllServices();
                jmdns.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            multicastLock.release();
            Log.e("===", "stopped");
        }
    };

    /**
     * Parses DNS-SD TXT data, which is a sequence of length-prefixed "key=value" strings. For
     * example, [5,'s','n','=','1','2'] gives sn -> "12". The & 0xFF reads lengths from 128 to 255
     * correctly. A length that runs past the end stops parsing. A later duplicate key overwrites
     * an earlier one.
     */
    private HashMap<String, byte[]> parseTxtRecord(byte[] txtRecord) {
        HashMap<String, byte[]> txtRecordHashMap = new HashMap<>();

        for (int i = 0; i < txtRecord.length; ) {
            int recordLen = txtRecord[i] & 0xFF;
            if (i + 1 + recordLen > txtRecord.length)
                break;
            byte[] recordArray = new byte[recordLen];
            for (int j = 0; j < recordLen; j++) {
                recordArray[j] = txtRecord[i + j + 1];
            }

            String record = new String(recordArray);
            if (record.contains("=")) {
                // split("=") keeps only the text up to a second '=': "name=a=b" stores "a".
                // "flag=" splits into a single element and is skipped.
                String[] s = record.split("=");
                if (s.length >= 2)
                    txtRecordHashMap.put(s[0], s[1].getBytes());
            }

            i += (recordLen + 1);
        }

        return txtRecordHashMap;
    }

    /**
     * WifiInfo.getIpAddress packs the IPv4 address with the first octet in the lowest byte, so the
     * bytes are taken low to high. For example, 0x0A01A8C0 becomes C0 A8 01 0A, which is
     * 192.168.1.10.
     */
    private InetAddress getDeviceIpAddress(WifiManager wifi) {
        InetAddress result = null;
        try {
            result = InetAddress.getByName("10.0.0.2");

            // figure out our wifi address
            WifiInfo wifiinfo = wifi.getConnectionInfo();
            int intaddr = wifiinfo.getIpAddress();
            byte[] byteaddr = new byte[]{(byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff),
                    (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff)};
            result = InetAddress.getByAddress(byteaddr);
        } catch (UnknownHostException ex) {
            Log.w(TAG, String.format("getDeviceIpAddress Error: %s", ex.getMessage()));
        }
        return result;
    }

    /**
     * Compares dotted numeric version strings but returns -1 when A is higher and 1 when B is
     * higher, the reverse of compareTo. After the shared components, only the next component of
     * the longer string counts. For example, "1.0.4" vs "1.0.3" gives -1, and "1.0" vs "1.0.3"
     * gives 1, since 0 < 3. A null or non-numeric part makes it return -1, as if A were higher.
     */
    private int compareFwString(String fwStringA, String fwStringB) {
        try {
            String[] a = fwStringA.split("\\.");
            String[] b = fwStringB.split("\\.");

            int len = Math.min(a.length, b.length);
            int i = 0;
            while (i < len) {
                if (Integer.valueOf(a[i]) > Integer.valueOf(b[i])) {
                    return -1;
                } else if (Integer.valueOf(a[i]) < Integer.valueOf(b[i])) {
                    return 1;
                }
                i++;
            }

            int an = 0, bn = 0;
            if (i < a.length) {
                an = Integer.valueOf(a[i]);
            }
            if (i < b.length) {
                bn = Integer.valueOf(b[i]);
            }

            if (an > bn) {
                return -1;
            } else if (an < bn) {
                return 1;
            }

            return 0;
        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG, "compareFwString() - catch an error");
            return -1;
        }
    }

    //==============================================================================================
    //  Nsd lib
    //==============================================================================================

    private class MyResolveListener implements NsdManager.ResolveListener {

        /**
         * A new instance is created for every resolve in onServiceFound, because NsdManager will
         * not accept a resolve listener that is still in use.
         */
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Log.e(TAG, "NsdManager.ResolveListener - Resolve failed" + errorCode);
            // after 5 failed resolves stop discovery and restart it after 2 seconds
            mdnsResolveFailedCounter++;
            // On the fifth failure the counter resets, discovery is stopped, and a start is queued
            // 2 s later. The stop is skipped while an activity search is active, and the delayed
            // start only takes effect if the state has reached STOPPED by then.
            if (mdnsResolveFailedCounter >= 5) {

                mdnsResolveFailedCounter = 0;

                stopDiscoverServices();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startDiscoverServices();
                    }
                }, 2000);
            }
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            Log.e(TAG, "NsdManager.ResolveListener - Resolve Succeeded. " + serviceInfo);

            String serviceName = serviceInfo.getServiceName();
            String host = serviceInfo.getHost().getHostAddress();
            int port = serviceInfo.getPort();

            Log.d(TAG, "DiscoveryListener - serviceName: " + serviceName);

            // getAttributes already returns the TXT record as key to raw bytes, the same shape
            // parseTxtRecord builds for the JmDNS path.
            Map<String, byte[]> txtRecord = serviceInfo.getAttributes();

            serviceResolved(serviceInfo.getServiceName(), host, port, txtRecord);
        }
    }

    /**
     * Ignores any service whose TXT record lacks sn, flags or name. flags is parsed as a decimal
     * integer, so "1" means pair mode and non-numeric text throws NumberFormatException. Normal
     * mode updates a saved device with a matching serial, or reports an unknown one. Pairing mode
     * only offers devices in pair mode.
     */
    private void serviceResolved(String serviceName, String host, int port, Map<String, byte[]> txtRecord) {
        Log.d(TAG, "DiscoveryListener - serviceName: " + serviceName);
        Log.d(TAG, "DiscoveryListener - host: " + host);
        Log.d(TAG, "DiscoveryListener - port: " + port);
        Log.d(TAG, "DiscoveryListener - txtRecord: " + txtRecord);

        if (txtRecord.containsKey("sn") == false)
            return;

        if (txtRecord.containsKey("flags") == false)
            return;

        if (txtRecord.containsKey("name") == false)
            return;

        String name = new String(txtRecord.get("name"));
        int pairing = Integer.parseInt(new String(txtRecord.get("flags")));
        String sn = new String(txtRecord.get("sn"));

        Log.d(TAG, "DiscoveryListener - host: " + host);
        Log.d(TAG, "DiscoveryListener - port: " + port);
        Log.d(TAG, "DiscoveryListener - sn: '" + sn + "'");
        Log.d(TAG, "DiscoveryListener - name: " + name);
        Log.d(TAG, "DiscoveryListener - flags: " + pairing);
        Log.d(TAG, "DiscoveryListener - searchingPairingDevice: " + searchingPairingDevice);
        Log.d(TAG, "DiscoveryListener - activityHasStartedDiscoveryServices: " + activityHasStartedDiscoveryServices);

        if (searchingPairingDevice == false) {

            boolean deviceFound = false;
            DeviceTable deviceTable = new DeviceTable(mContext);
            for (Device device : devices) {
                if (device.serial_number.equals(sn)) {
                    deviceFound = true;

                    device.localBrokerAddress = "tcp://" + host + ":" + port;
                    device.setAvailable();
                    device.pairing = pairing;
                    device.name = name;
                    device.ssid = ssid;

                    // Discovery started in the background (by connectivity, screen or app state)
                    // reconnects the MQTT client with the new address. Discovery started by the UI
                    // only reports the device and leaves reconnecting to the client.
                    if (activityHasStartedDiscoveryServices == false) {
                        Log.d(TAG,"serviceResolved() - not started by an activity => reconnect");
                        device.mqttClientManager.reconnect(1);
                    }
                    else {
                        Log.d(TAG, "DiscoveryListener - onOldConnectDeviceFound ");
                        servicesManager.onOldConnectDeviceFound(device);
                    }

                    // Saves the updated address, name, pairing flag and SSID, so they survive
                    // reloads.
                    deviceTable.updateById(device);
                    break;
                }
            }
            Log.d(TAG, "DiscoveryListener - found " + deviceFound);

            // Unknown serials are reported only during a UI search with a client registered.
            // Background discovery never creates devices.
            if ((activityHasStartedDiscoveryServices == true) && (deviceFound == false) && (servicesManager != null)) {
                Device device = new Device();
                device.serial_number = sn;
                device.name = name;
                device.pairing = pairing;
                device.localBrokerAddress = "tcp://" + host + ":" + port;
                device.type = 1;
                device.ssid = ssid;
                servicesManager.onNewConnectDeviceFound(device);
                Log.d(TAG, "DiscoveryListener - onNewConnectDeviceFound ");
            }
        }
        else if ((activityHasStartedDiscoveryServices == true) && (servicesManager != null)) {
            // Inside the 1 s window after a pairing search starts, the first resolved service is
            // not offered. The pending timer is cancelled, the flag cleared, and discovery asked
            // to stop and restart in pairing mode after 2 s. Each restart opens a new 1 s window.
            if (skippingPairingDevices == true) {
                skippingPairingDevicesHandler.removeCallbacks(skippingPairingDevicesRunnable);

                Log.d(TAG,"serviceResolved() - skipping device...restart discovery");
                skippingPairingDevices = false;

                stopDiscoverServices();
                skippingPairingDevicesHandler.postDelayed(new Runnable() {
                    public void run() {
                        startDiscoverServices(true);
                    }
                }, 2000);
            }
            else {
                // Only devices advertising flags 1 (pair mode) are offered during a pairing
                // search; others are ignored.
                if (pairing == 1) {
                    Device device = new Device();
                    device.name = serviceName;
                    device.localBrokerAddress = "tcp://" + host + ":" + port;
                    device.type = 1;
                    device.ssid = ssid;
                    device.serial_number = sn;
                    device.name = name;
                    device.pairing = pairing;

                    servicesManager.onNewConnectDeviceFound(device);
                }
            }
        }
    }

    private void startDiscoverServices() {
        startDiscoverServices(false);
    }

    /**
     * Acts only from STOPPED, so repeated calls while discovery runs are harmless and do not
     * change the mode. It records the mode, cancels any pending auto-stop and opens the 1 s skip
     * window for pairing searches. It then starts NSD or JmDNS depending on API level and arms the
     * matching auto-stop timeout.
     */
    private void startDiscoverServices(boolean searchingPairingDevice) {
        Log.d(TAG,"startDiscoverServices()");

        if (discoverServicesStatus == DISCOVER_SERVICES_STOPPED) {
            this.searchingPairingDevice = searchingPairingDevice;
            discoverServicesStatus = DISCOVER_SERVICES_STARTING;

            stopDiscoverServicesHandler.removeCallbacks(stopDiscoverServicesRunnable);

            if (searchingPairingDevice == true) {
                skippingPairingDevices = true;
                skippingPairingDevicesHandler.postDelayed(skippingPairingDevicesRunnable, SKIPPING_PAIRING_DEVICES_TIMEOUT);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.d(TAG,"startDiscoverServices() - >= N");
                // A new listener for every session, since NsdManager rejects a listener that is
                // still registered. The field keeps the latest one for stopServiceDiscovery.
                mDiscoveryListener = new MyDiscoveryListener();

                mNsdManager = (NsdManager) mContext.getApplicationContext().getSystemService(NSD_SERVICE);
                mNsdManager.discoverServices(
                        MDNS_SERVICE_TYPE_XILON, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);

                stopDiscoverServicesHandler.postDelayed(stopDiscoverServicesRunnable, DISCOVER_SERVICES_TIMEOUT);
            }
            else {
                Log.d(TAG,"startDiscoverServices() - <= N");

                jmdnsThRun = true;
                // A Thread can only be started once. The existing one is reused only if it was
                // created but never started; otherwise a new thread wraps the same runnable.
                if ((jmdnsTh == null) || (jmdnsTh.getState() != Thread.State.NEW))
                    jmdnsTh = new Thread(jmdnsThRunnable);
                jmdnsTh.start();

                stopDiscoverServicesHandler.postDelayed(stopDiscoverServicesRunnable, DISCOVER_SERVICES_TIMEOUT_JMDNS);
            }
        }
    }

    /**
     * Does nothing while a UI search is active. For NSD it only requests the stop, and STOPPED is
     * set later in onDiscoveryStopped. For JmDNS, clearing jmdnsThRun lets the thread finish, and
     * the thread sets STOPPED itself.
     */
    private void stopDiscoverServices() {
        Log.d(TAG,"stopDiscoverServices()");

        if (activityHasStartedDiscoveryServices == true)
            return;

        Log.d(TAG,"stopDiscoverServices() - stopping...");
        if (discoverServicesStatus != DISCOVER_SERVICES_STOPPED) {
            discoverServicesStatus = DISCOVER_SERVICES_STOPPING;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            }
            else {
                jmdnsThRun = false;
            }
        }
    }

    /**
     * Fetched in onCreate and fetched again on each NSD start.
     */
    private NsdManager mNsdManager;
    private NsdManager.DiscoveryListener mDiscoveryListener = new MyDiscoveryListener();

    /**
     * Translates NsdManager lifecycle callbacks into discoverServicesStatus. A failed stop goes
     * back to STARTED, so a later stopDiscoverServices can try again.
     */
    private class MyDiscoveryListener implements NsdManager.DiscoveryListener {

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Log.d(TAG, "DiscoveryListener - onDiscoveryStarted");
            discoverServicesStatus = DISCOVER_SERVICES_STARTED;
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            Log.d(TAG, "DiscoveryListener - onServiceFound " + service);
            // Every found service gets its own resolve listener, so several services can be
            // resolved at the same time.
            mNsdManager.resolveService(service, new MyResolveListener());
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            Log.d(TAG, "DiscoveryListener - onServiceLost " + service);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.d(TAG, "DiscoveryListener - onDiscoveryStopped");
            discoverServicesStatus = DISCOVER_SERVICES_STOPPED;
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "DiscoveryListener - onStartDiscoveryFailed errorCode: " + errorCode + " " + serviceType);
            discoverServicesStatus = DISCOVER_SERVICES_STOPPED;
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "DiscoveryListener - onStopDiscoveryFailed errorCode: " + errorCode + " " + serviceType);
            discoverServicesStatus = DISCOVER_SERVICES_STARTED;
        }
    }

    @Override
    public void onMqttClientActionFail(Device device, MqttClientAction action) {
        Log.d(TAG, "onMqttClientActionFail() - " + action.type);

        switch (action.type) {
            case 2:     //  pairing
                if (servicesManager != null)
                    servicesManager.onConnectNotPairing(device);

                // Removes the device only from the in-memory list. The database is not changed
                // here.
                devices.remove(device);
                break;
            case 4:     //  set set-point
                if (servicesManager != null) {
                    try {
                        servicesManager.onConnectNotSetSetPoint(device, (action.getReqPacket().getInt("t_set") / 10.0f));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 5:     //  set mode
                if (servicesManager != null) {
                    try {
                        servicesManager.onConnectNotSetMode(device, action.getReqPacket().getInt("mode"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 6:     //  set eco
                if (servicesManager != null) {
                    try {
                        servicesManager.onConnectNotSetEco(device, action.getReqPacket().getInt("eco"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 7:     //  set scheduler
                if (servicesManager != null) {
                    try {
                        servicesManager.onConnectNotSetScheduler(device, action.getReqPacket().getInt("scheduler"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 8:     //  set name
                if (servicesManager != null)
                    servicesManager.onConnectNotSetName(device);
                break;
            case 9:     //  read schedulers
                if (servicesManager != null) {
                    servicesManager.onConnectNotReadSchedulers(device);
                }
                break;
            case 10:    //  save schedulers
                if (servicesManager != null) {
                    servicesManager.onConnectNotSavedSchedulers(device);
                }
                break;
            case 11:    //  get settings
                if (servicesManager != null) {
                    servicesManager.onConnectNotGetSettings(device);
                }
                break;
            // Failures of the main-app settings request use the same callback as the plain
            // settings request.
            case 12:    //  get settings for main app
                if (servicesManager != null) {
                    servicesManager.onConnectNotGetSettings(device);
                }
                break;
            case 13:    //  set settings
                if (servicesManager != null)
                    try {
                        servicesManager.onConnectNotSetSettings(device, action.getReqPacket().getInt("season"), action.getReqPacket().getInt("language"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                break;
            case 14:    //  get logs
                if (servicesManager != null)
                    servicesManager.onConnectNotGetLogs(device);
                break;
            case 15:    //  start OTA wifi
                if (servicesManager != null)
                    servicesManager.onConnectNotStartOTAwifi(device);
                break;
        }
    }

    @Override
    public void onMqttClientActionFinish(Device device, MqttClientAction action) {
        Log.d(TAG, "onMqttClientActionFinish() - " + action.type);
        Log.d(TAG, "onMqttClientActionFinish() - pairing: " + device.pairing);

        switch (action.type) {
            case 2:     //  pairing
                // A finished pairing action is reported only when the device still carries pairing
                // flag 1.
                if (device.pairing == 1) {
                    if (servicesManager != null)
                        servicesManager.onConnectPairing(device);
                }
                break;
            case 4:     //  set set-point
                if (servicesManager != null) {
                    try {
                        servicesManager.onConnectSetSetPoint(device, (action.getReqPacket().getInt("t_set") / 10.0f));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 5:     //  set mode
                if (servicesManager != null) {
                    try {
                        servicesManager.onConnectSetMode(device, action.getReqPacket().getInt("mode"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 6:     //  set eco
                if (servicesManager != null) {
                    try {
                        servicesManager.onConnectSetEco(device, action.getReqPacket().getInt("eco"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 7:     //  set scheduler
                if (servicesManager != null) {
                    try {
                        servicesManager.onConnectSetScheduler(device, action.getReqPacket().getInt("scheduler"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 8:     //  set name
                if (servicesManager != null)
                    servicesManager.onConnectSetName(device);
                break;
            case 9:     //  read schedulers
                JSONObject objRead = action.getResPacket();
                try {
                    if ((objRead.has("schedulers") == false) && (servicesManager != null)) {
                        servicesManager.onConnectNotReadSchedulers(device);
                    }

                    String result = objRead.getString("schedulers");

                    int len = result.length();
                    byte[] data = new byte[len / 2];
                    for (int i = 0; i < len; i += 2) {
                        // Decodes two hex characters into one byte. For example, "0a1f" becomes
                        // {0x0A, 0x1F}, half as many bytes as characters.
                        data[i / 2] = (byte) ((Character.digit(result.charAt(i), 16) << 4)
                                + Character.digit(result.charAt(i + 1), 16));
                    }

                    if (servicesManager != null)
                        servicesManager.onConnectReadSchedulers(device, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (servicesManager != null) {
                        servicesManager.onConnectNotReadSchedulers(device);
                    }
                }
                break;
            case 10:    //  save schedulers
                if (servicesManager != null) {
                    servicesManager.onConnectSavedSchedulers(device);
                }
                break;
            case 11:    //  get settings
                try {
                    JSONObject json = action.getResPacket();

                    // The new name is stored only on the in-memory device. The firmware version is
                    // passed to the client and not stored on the device here.
                    device.name = json.getString("name");
                    String fwVersion = json.getString("fw_version");
                    String hwVersion = json.getString("hw_version");
                    String model = json.getString("model");

                    if (servicesManager != null)
                        servicesManager.onConnectGetSettings(device, fwVersion, hwVersion, model);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "MqttClientAction() - JSON exception");

                    if (servicesManager != null) {
                        servicesManager.onConnectNotGetSettings(device);
                    }
                }
                break;
            case 12:    //  get settings for main app
                try {
                    JSONObject json = action.getResPacket();

                    device.season = json.getInt("season");
                    device.language = json.getInt("language");
                    int sendToServer = json.getInt("send_to_portal");
                    device.ssid = json.getString("ssid");
                    device.brightness_level = json.getInt("brightness_level");
                    if (json.has("lock")) {
                        device.lock = json.getInt("lock");
                    }
                    if (json.has("t_color")) {
                        // t_color arrives as a hex string. For example, "FF8000" is stored as
                        // 0xFF8000. Keys that are missing leave the device's current values
                        // unchanged.
                        device.temp_color = Integer.parseInt(json.getString("t_color"), 16);
                    }
                    if (json.has("t_offset")) {
                        device.offset_temp = json.getInt("t_offset");
                    }
                    if (json.has("delay")) {
                        device.delay = json.getInt("delay");
                    }
                    if (json.has("t_hyst")) {
                        device.hysteresis = json.getInt("t_hyst");
                    }

                    DeviceSettingsTable deviceSettingsTable = new DeviceSettingsTable(mContext);
                    DeviceSettings deviceSettings = deviceSettingsTable.get(device.id);
                    // send_to_portal is kept in DeviceSettingsTable, apart from the device row
                    // saved just below.
                    deviceSettings.sendDataToServer = sendToServer;
                    deviceSettingsTable.update(deviceSettings);

                    DeviceTable deviceTable = new DeviceTable(mContext);
                    deviceTable.updateById(device);

                    JSONObject obj = new JSONObject("{}");
                    // Each main-app settings refresh (type 12) is always followed by a type 11
                    // request, so name and version information come right after.
                    device.mqttClientManager.addAction(11, obj);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "MqttClientAction() - JSON exception");

                    if (servicesManager != null) {
                        servicesManager.onConnectNotGetSettings(device);
                    }
                }
                break;
            case 13:    //  set settings
                try {
                    if (servicesManager != null)
                        servicesManager.onConnectSetSettings(device, action.getReqPacket().getInt("season"), action.getReqPacket().getInt("language"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 14:    //  get logs
                if (servicesManager != null) {
                    List<DeviceLog> deviceLogs = new ArrayList<>();

                    List<JSONObject> jsonPackets = action.getAllResPackets();

                    // The phone's clock in seconds is used only when the first packet has no
                    // timestamp.
                    long currentTime = System.currentTimeMillis() / 1000;                           //  from milliseconds to seconds
                    if (jsonPackets.size() > 0) {
                        if (jsonPackets.get(0).has("timestamp"))
                            try {
                                // The first packet's timestamp dates the first log received. Each
                                // following log is placed earlier in time.
                                currentTime = jsonPackets.get(0).getLong("timestamp");
                            } catch (JSONException e) {
                                Log.d(TAG, "onGetLogs() - there is no timestamp...");
                            }

                        for (JSONObject json : jsonPackets) {
                            if (json.has("logs") == false)
                                continue;
                            try {
                                JSONArray arrayLogs = json.getJSONArray("logs");
                                for (int i = 0; i < arrayLogs.length(); i++) {
                                    String s = arrayLogs.getString(i);

                                    byte[] v = new byte[s.length() / 2];

                                    for (int j = 0; j < s.length(); j += 2) {
                                        // Every two hex characters become one byte. For example,
                                        // "1a2b" becomes {0x1A, 0x2B}.
                                        String a = s.substring(j, j + 2);
                                        int value = Integer.parseInt(a, 16);

                                        v[j / 2] = (byte) (value & 0xFF);
                                    }

                                    DeviceLog deviceLog = new DeviceLog(device.id, currentTime, v);
                                    deviceLogs.add(deviceLog);

                                    // Each log is 900 s (3600 / 4, i.e. 15 minutes) older than the
                                    // one before. Starting at timestamp 1000000, the logs are
                                    // dated 1000000, 999100, 998200, and so on.
                                    currentTime -= 3600 / 4;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The logs are built newest first. Sorting puts them in DeviceLog's natural
                    // order before they are handed over.
                    Collections.sort(deviceLogs);

                    servicesManager.onConnectGetLogs(device, deviceLogs);
                }
                break;
            case 15:    //  start OTA wifi
                if (servicesManager != null)
                    servicesManager.onConnectStartOTAwifi(device);
                break;
        }
    }

    @Override
    public void onMqttClientActionParseMeasurements(Device device) {
        if (servicesManager != null)
            servicesManager.onConnectParseMeasurements(device);
        device.setAvailable();

        if (device.getLastFwVersionTimestamp + 6 * 3600 * 1000 <= System.currentTimeMillis()) {
            Log.d(TAG,"onMqttClientActionParseMeasurements() - get FW version");
            getSettings(device);
        }

        if (device.lastGetSchedulersTimestamp + 24 * 3600 * 1000 <= System.currentTimeMillis()) {
            Log.d(TAG,"onMqttClientActionParseMeasurements() - get schedulers");
            getSchedulers(device);
        }
    }

    @Override
    public void onMqttClientActionPartialPacketReceived(Device device, int totalPackets, int receivedPackets) {
        if (servicesManager != null)
            servicesManager.onConnectPartialPacketReceived(device, totalPackets, receivedPackets);
    }

    /**
     * Implemented by the one client passed to registerClient. Each onConnectX / onConnectNotX pair
     * reports the success or failure of one action type, and the rest report availability,
     * battery, discovery and network changes.
     */
    public interface ConnectServicesManagerCallbacks {
        void onNewConnectDeviceFound(Device device);

        void onOldConnectDeviceFound(Device device);

        void onConnectDeviceNotAvailable(Device device);

        void onConnectDeviceAvailable(Device device);

        void onConnectLowBattery(Device device);

        void onConnectNotLowBattery(Device device);

        void onConnectParseMeasurements(Device device);

        void onConnectPartialPacketReceived(Device device, int totalPackets, int receivedPackets);

        void onConnectPairing(Device device);

        void onConnectNotPairing(Device device);

        void onConnectSetSetPoint(Device device, float set_point);

        void onConnectNotSetSetPoint(Device device, float set_point);

        void onConnectSetMode(Device device, int mode);

        void onConnectNotSetMode(Device device, int mode);

        void onConnectSetEco(Device device, int eco);

        void onConnectNotSetEco(Device device, int eco);

        void onConnectSetScheduler(Device device, int scheduler);

        void onConnectNotSetScheduler(Device device, int scheduler);

        void onConnectSetName(Device device);

        void onConnectNotSetName(Device device);

        void onConnectDeviceConnect(Device device);

        void onConnectNotReadSchedulers(Device device);

        void onConnectReadSchedulers(Device device, byte[] schedulers);

        void onConnectSavedSchedulers(Device device);

        void onConnectNotSavedSchedulers(Device device);

        void onConnectSetSettings(Device device, int season, int language);

        void onConnectNotSetSettings(Device device, int season, int language);

        void onConnectGetSettings(Device device, String fwVersion, String hwVersion, String model);

        void onConnectNotGetSettings(Device device);

        void onConnectGetLogs(Device device, List<DeviceLog> deviceLogs);

        void onConnectNotGetLogs(Device device);

        void onConnectStartOTAwifi(Device device);

        void onConnectNotStartOTAwifi(Device device);

        void onNetworkConnectionChanged(boolean connectedToWiFi, String ssid);
    }

    //==============================================================================================
    //  Public methods
    //==============================================================================================

    public Device getDeviceById(int id) {
        // Linear search by database id over the in-memory list. It returns null when no device has
        // that id.
        for (Device d : devices)
            if (d.id == id)
                return d;
        return null;
    }

    public List<Device> getAllDevices() {
        // Returns the live list, not a copy. Changes made by pairing, failed pairing and reloads
        // show through it, and loadDevicesFromDB clears this same object.
        return devices;
    }

    /**
     * Disconnects every current manager before the list is rebuilt, so old managers do not stay
     * connected alongside the new ones created by initMqttClients.
     */
    public void loadDevices() {
        Log.i(TAG, "loadDevice() - reload devices");
        if (devices != null)
            for (Device device : devices) {
                device.mqttClientManager.disconnect();
            }

        loadDevicesFromDB();
        initMqttClients();
    }

    public void registerClient(ConnectServicesManagerCallbacks listener) {
        // Replaces any earlier client. Passing null stops all forwarded callbacks.
        servicesManager = listener;
    }

    /**
     * Stops background discovery and drops every MQTT connection, marking devices unavailable so
     * the UI reflects it.
     */
    public void screenOff() {
        Log.i(TAG, "screenOff() - disconnect all devices");
        stopDiscoverServices();
        for (Device d : devices) {
            d.setNotAvailable();
            d.mqttClientManager.disconnect();
        }
    }

    /**
     * Marks all devices available first, even when it then returns because no home-screen widget
     * exists. With widgets present, it starts discovery once if any device is saved on the current
     * SSID, then reconnects every device.
     */
    public void screenOn() {
        Log.i(TAG, "screenOn() - check widgets");
        for (Device d : devices) {
            d.setAvailable();
        }

        WidgetLightSettingsTable widgetLightTable = new WidgetLightSettingsTable(mContext);
        WidgetBigSettingsTable widgetBigTable = new WidgetBigSettingsTable(mContext);

        if ((widgetLightTable.get().size() == 0) && (widgetBigTable.get().size() == 0))
            return;

        Log.i(TAG, "screenOn() - There are widgets then connect all devices");
        for (Device d : devices) {
            if ((d.ssid != null) && d.ssid.equals(ssid)) {
                startDiscoverServices();
                break;
            }
        }
        for (Device d : devices)
            d.mqttClientManager.reconnect();
    }

    /**
     * Connections are kept while any light or big widget exists. Only with no widgets at all are
     * devices marked unavailable and disconnected.
     */
    public void appBackground() {
        Log.i(TAG, "appBackground() - check widgets");

        WidgetLightSettingsTable widgetLightTable = new WidgetLightSettingsTable(mContext);
        if (widgetLightTable.get().size() > 0)
            return;
        WidgetBigSettingsTable widgetBigTable = new WidgetBigSettingsTable(mContext);
        if (widgetBigTable.get().size() > 0)
            return;

        Log.i(TAG, "appBackground() - No widgets then disconnect all devices");
        for (Device d : devices) {
            d.setNotAvailable();
            d.mqttClientManager.disconnect();
        }
    }

    /**
     * Unlike screenOn, this reconnects every device without checking for widgets. Discovery is
     * started at most once, when a device is saved on the current SSID.
     */
    public void appForeground() {
        Log.i(TAG, "appForeground() - connect all devices");
        for (Device d : devices) {
            if (d.ssid == null)
                continue;
            if (d.ssid.equals(ssid)) {
                startDiscoverServices();
                break;
            }
        }
        for (Device d : devices) {
            d.setAvailable();
            Log.d(TAG, "appStateChangeRunnable() - RECONNECT device");
            d.mqttClientManager.reconnect();
        }
    }

    /**
     * The flag is set before starting, so stop requests from timeouts or connectivity are ignored
     * for the whole search. If background discovery is already running, the new mode is not
     * applied, because startDiscoverServices acts only from STOPPED.
     */
    public void startSearchDevicesOnNetwork(boolean searchingPairingDevice) {
        activityHasStartedDiscoveryServices = true;

        startDiscoverServices(searchingPairingDevice);
    }

    public void stopSearchDevicesOnNetwork() {
        // The flag must be cleared first, because stopDiscoverServices returns early while it is
        // set.
        activityHasStartedDiscoveryServices = false;

        stopDiscoverServices();
    }

    public String getCurrentSSID() {
        // Returns the recorded SSID on Wi-Fi, and also when the last broadcast said there was no
        // connectivity. For any other network type it returns null.
        if ((connectionType == ConnectivityManager.TYPE_WIFI) || (noConnectivity == true)) {
            // Android reports "<unknown ssid>" when the name is not available, so that value
            // triggers a fresh read from WifiManager, just like null.
            if ((ssid == null) || ssid.contains("unknown ssid")) {
                Log.i(TAG, "getCurrentSSID() - retry to get SSID");

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();

                if ((info != null) && (info.getSupplicantState() == SupplicantState.COMPLETED)) {
                    ssid = info.getSSID();

                    if (ssid != null)
                        ssid = ssid.replaceAll("^\"", "").replaceAll("\"$", "");
                }

            }
            return ssid;
        }
        else
            return null;
    }

    public void pairing(Device device, int pairingPin) {
        // The PIN is zero-padded to four digits and repeated four times. For example, 42 gives
        // "0042" and then "0042004200420042".
        String strPairingPin = String.format("%04d", pairingPin);
        strPairingPin = strPairingPin + strPairingPin + strPairingPin + strPairingPin;
        Log.e(TAG, "Device serial-number " + device.serial_number);

        // An older entry with the same serial is deleted from the database and from the list. Only
        // in that case are all the other devices disconnected.
        for (int i = 0; i < devices.size(); i++) {
            if (device.serial_number.equals(devices.get(i).serial_number)) {
                Log.e(TAG, "Remove device from DB " + devices.get(i).serial_number + " id: " + devices.get(i).id);
                new DeviceTable(mContext).deleteById(devices.get(i));

                Log.e(TAG, "Remove device from list " + devices.get(i).serial_number + " id: " + devices.get(i).id);
                devices.remove(i);

                for (Device d : devices) {
                    Log.e(TAG, "Disconnect device " + d.serial_number);
                    d.mqttClientManager.disconnect();
                }
                break;
            }
        }

        devices.add(device);
        device.setDeviceListener(this);
        // This MqttClientManager constructor also takes the local broker address, serial number
        // and PIN, unlike the one in initMqttClients.
        device.mqttClientManager = new MqttClientManager(mContext.getApplicationContext(), device, device.localBrokerAddress, device.serial_number, strPairingPin);
        device.mqttClientManager.registerListener(this);
        device.mqttClientManager.connect();
    }

    public void setSetPoint(Device device, float t_set) {
        Log.e(TAG, "setSetPoint() - t_set: " + t_set);

        try {
            JSONObject obj = new JSONObject("{}");
            // The set-point is sent in tenths of a degree, truncated. For example, 21.5 gives 215
            // and 21.57 gives 215. Action type 4 matches the "set set-point" branch of the result
            // handlers.
            obj.put("t_set", (int) (t_set * 10));
            device.mqttClientManager.addAction(4, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "MqttClientAction() - JSON exception");
        }
    }

    public void setMode(Device device, int mode) {
        try {
            JSONObject obj = new JSONObject("{}");
            obj.put("mode", mode);
            device.mqttClientManager.addAction(5, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "MqttClientAction() - JSON exception");
        }
    }

    public void setEco(Device device, int eco) {
        try {
            JSONObject obj = new JSONObject("{}");
            obj.put("eco", eco);
            device.mqttClientManager.addAction(6, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "MqttClientAction() - JSON exception");
        }
    }

    public void setScheduler(Device device, int scheduler) {
        try {
            JSONObject obj = new JSONObject("{}");
            obj.put("scheduler", scheduler);
            device.mqttClientManager.addAction(7, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "MqttClientAction() - JSON exception");
        }
    }

    public void setName(Device device, String name) {
        try {
            JSONObject obj = new JSONObject("{}");
            obj.put("name", name);
            device.mqttClientManager.addAction(8, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "MqttClientAction() - JSON exception");
        }
    }

    /**
     * Sends an empty request of type 9. The schedulers come back as a hex string that
     * onMqttClientActionFinish decodes.
     */
    public void getSchedulers(Device device) {
        try {
            JSONObject obj = new JSONObject("{}");
            device.mqttClientManager.addAction(9, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "MqttClientAction() - JSON exception");
        }
    }

    public void setSchedulers(Device device, List<Scheduler> schedulers) {
        byte[] packet = device.packSchedulers(schedulers);

        StringBuilder builder = new StringBuilder();
        // Each byte is written as two lower-case hex digits, negative bytes included. For example,
        // {0x0A, (byte) 0xAB} gives "0aab".
        for (byte b : packet)
            builder.append(String.format("%02x", b));

        String hexValue = builder.toString();

        try {
            JSONObject obj = new JSONObject("{}");
            obj.put("schedulers", hexValue);
            device.mqttClientManager.addAction(10, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            if (servicesManager != null) {
                servicesManager.onConnectNotSavedSchedulers(device);
            }
        }
    }

    /**
     * Requests type 12, the main-app settings. When it finishes, a type 11 request is queued
     * automatically.
     */
    public void getSettings(Device device) {
        try {
            JSONObject obj = new JSONObject("{}");
            device.mqttClientManager.addAction(12, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "MqttClientAction() - JSON exception");
        }
    }

    public void setSettings(Device device, int season, int language, int sendDataToServer, int temperatureUnit, int sensorScale,
                            int lock, int hysteresis, int offset_temp, int delay, int temp_color) {
        try {
            JSONObject obj = new JSONObject("{}");
            obj.put("season", season);
            obj.put("language", language);
            obj.put("send_to_portal", sendDataToServer);
            obj.put("brightness_level", sensorScale);
            // The extended fields are sent only when compareFwString returns 0 or less, meaning
            // the stored firmware is 1.0.3 or higher, or cannot be parsed.
            if (compareFwString(device.fwVersion, "1.0.3") <= 0) {
                obj.put("lock", lock);
                // The colour is masked to 24 bits and written as six upper-case hex digits. For
                // example, 0xFF336699 gives "336699".
                obj.put("t_color", String.format("%06X", 0xFFFFFF & temp_color));
                obj.put("t_offset", offset_temp);
                obj.put("delay", delay);
                obj.put("t_hyst", hysteresis);
            }

            device.mqttClientManager.addAction(13, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "MqttClientAction() - JSON exception");
        }
    }

    public void getLogs(Device device) {
        try {
            JSONObject obj = new JSONObject("{}");

            DeviceLogTable deviceLogTable = new DeviceLogTable(mContext);
            long lastLogTimestamp = deviceLogTable.getLastTimestamp(device.id);

            // The local UTC offset in seconds is added to the current time, so the comparison with
            // the stored last log timestamp is made in local-time seconds.
            int GMTOffset = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
            // The count of 15-minute slots since the last stored log. For example, a last log 2
            // hours ago gives 7200 / 60 / 15 = 8. A negative result (last log in the future)
            // becomes 0.
            int logsStored = (int) ((((System.currentTimeMillis() / 1000) + GMTOffset) - lastLogTimestamp) / 60 / 15);

            if (logsStored < 0)
                logsStored = 0;

            // A 24-hour margin (96 slots) is always added, so 8 becomes 104. The total is capped
            // at 2880 slots, which is 30 days of 15-minute logs.
            logsStored += (24 * 4);                 //  add 24 hours to the count
            if (logsStored > 2880)
                logsStored = 2880;

            obj.put("num_logs", logsStored);
            device.mqttClientManager.addAction(14, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "MqttClientAction() - JSON exception");
        }
    }

    public void startOTAwifi(Device device, JSONArray array) {
        try {
            JSONObject obj = new JSONObject("{}");
            // The caller's file array is sent unchanged as action type 15. A JSON failure is
            // reported as an OTA start failure.
            obj.put("files", array);
            device.mqttClientManager.addAction(15, obj);
        } catch (JSONException e) {
            e.printStackTrace();

            if (servicesManager != null) {
                servicesManager.onConnectNotStartOTAwifi(device);
            }
        }
    }

    @Override
    public void onDeviceNotAvailable(Device device) {
        Log.d(TAG, "Not available " + device.serial_number);

        if (servicesManager != null)
            servicesManager.onConnectDeviceNotAvailable(device);

        if (device.mqttClientManager.currentBroker != -2) {
            device.mqttClientManager.reconnect(0);

            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startDiscoverServices();
                }
            }, 5000);
        }
    }

    @Override
    public void onDeviceAvailable(Device device) {
        if (servicesManager != null)
            servicesManager.onConnectDeviceAvailable(device);
    }

    @Override
    public void onDeviceLowBattery(Device device) {
        if (servicesManager != null)
            servicesManager.onConnectLowBattery(device);
    }

    @Override
    public void onDeviceNotLowBattery(Device device) {
        if (servicesManager != null)
            servicesManager.onConnectNotLowBattery(device);
    }

    @Override
    public void onDeviceWrongTimestamp(Device device) {
        // A device reporting a wrong clock is answered by having the MQTT manager send the current
        // timestamp.
        device.mqttClientManager.setTimestamp();
    }

    @Override
    public void onDeviceDemoUpdate(Device device) {
    }

    @Override
    public void onDeviceConnect(Device device) {
        if (servicesManager != null)
            servicesManager.onConnectDeviceConnect(device);
    }

    @Override
    public void onDeviceAttention(Device device) {
    }
}
