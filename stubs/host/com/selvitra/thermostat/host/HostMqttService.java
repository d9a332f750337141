/*
 * Paho's MqttService as Android would run it for the app, plus a record of each MQTT login the
 * app's clients make (MqttClientManager, MqttAction). The test broker is an anonymous mosquitto,
 * which accepts any username and password, so the stand-ins that play the side that checks logins
 * (WifiThermostat: PIN and univocal token; Portal: univocal token and JWT) read them here.
 */
package com.selvitra.thermostat.host;

import android.util.Log;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

import java.util.ArrayList;
import java.util.List;

public class HostMqttService extends MqttService {
    private static final String TAG = "HostMqttService";

    /** Every login, oldest first: {username, password}. */
    private static final List<String[]> logins = new ArrayList<>();

    @Override
    public void connect(String clientHandle, MqttConnectOptions options, String invocationContext, String activityToken)
            throws MqttException {
        String username = options.getUserName() == null ? "" : options.getUserName();
        String password = options.getPassword() == null ? "" : new String(options.getPassword());
        synchronized (logins) {
            logins.add(new String[] { username, password });
        }
        Log.d(TAG, "connect() - " + clientHandle + " as " + username);
        super.connect(clientHandle, options, invocationContext, activityToken);
    }

    /** The password of the latest login with this username, or null. */
    public static String lastPassword(String username) {
        synchronized (logins) {
            for (int i = logins.size() - 1; i >= 0; i--) {
                if (logins.get(i)[0].equals(username)) return logins.get(i)[1];
            }
        }
        return null;
    }

    /** The passwords of all logins with this username, latest first. */
    public static List<String> passwords(String username) {
        List<String> found = new ArrayList<>();
        synchronized (logins) {
            for (int i = logins.size() - 1; i >= 0; i--) {
                if (logins.get(i)[0].equals(username)) found.add(logins.get(i)[1]);
            }
        }
        return found;
    }
}
