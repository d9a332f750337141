/*
 * What the MQTT stand-ins (Portal, WifiThermostat) share: a Paho client on the test broker that
 * subscribes to their request topics and hands each message, as text, to handle() on one worker
 * thread of their own.
 */
package com.selvitra.thermostat.host;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

abstract class BrokerClient implements MqttCallback {
    private static final String TAG = "BrokerClient";

    protected final String broker;
    protected MqttClient client;
    protected ScheduledExecutorService worker;

    protected BrokerClient(String broker) {
        this.broker = broker;
    }

    /** Connects as clientId and subscribes to the topics, at QoS 1. */
    protected void connect(String clientId, String... topics) throws MqttException {
        worker = Executors.newSingleThreadScheduledExecutor();
        client = new MqttClient(broker, clientId, new MemoryPersistence());
        client.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options);
        int[] qos = new int[topics.length];
        Arrays.fill(qos, 1);
        client.subscribe(topics, qos);
    }

    public void stop() {
        if (worker != null) worker.shutdownNow();
        try {
            if (client != null && client.isConnected()) client.disconnect();
        } catch (MqttException e) {
            Log.d(TAG, "stop() - " + e);
        }
    }

    protected abstract void handle(String topic, String payload);

    @Override
    public void messageArrived(final String topic, final MqttMessage message) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                handle(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            }
        });
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.d(TAG, "connectionLost() - " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
