/*
 * Runs one request/response exchange with an MQTT broker on behalf of a device, after first
 * getting a server token if the device has none or it has expired. start() calls checkToken(),
 * which either opens a token session (serial number and univocal token as credentials) or goes
 * straight to doAction(), which opens an action session ("_JWT" plus the server token). Each
 * session connects, subscribes to its response topic, then publishes packet to the matching
 * request topic. The shared mqttCallback matches replies by message_id, stores the token or the
 * response, and ends through finish() or fail(). Those methods disconnect first when status is
 * CONNECTED, then notify the MqttActionListener.
 */
package com.selvitra.thermostat.services.MQTT;

import android.content.Context;
import android.util.Log;

import com.selvitra.thermostat.elements.Device;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttAction {

    private static final String TAG = "MqttAction";
    /**
     * The broker address comes from the system property "thermostat.portal.broker", falling back
     * to the default URI when the property is unset.
     */
    private static final String MQTT_SERVER = System.getProperty("thermostat.portal.broker", "ssl://mqtt.example");
    /**
     * Used as the username for action sessions, with device.serverToken as the password; token
     * sessions use the serial number instead.
     */
    private static final String JWT_USERNAME = "_JWT";
    /**
     * QoS used for every subscription this class makes.
     */
    private static final int QOS = 1;

    /**
     * status drives the end of an action: connect callbacks set CONNECTED, and finish()/fail() set
     * FINISH/FAIL. Both read the previous value to decide between disconnecting first and
     * notifying the listener.
     */
    private static final int STATUS_NONE = 0;
    private static final int STATUS_CONNECTED = 1;
    private static final int STATUS_FAIL = 2;
    private static final int STATUS_FINISH = 3;

    /**
     * Values accepted for type; doAction() maps each to its connection callback and fails the
     * action for any other value.
     */
    public static final int ACTION_GET_FW_VERSION = 1;
    public static final int ACTION_GET_DOWNLOAD_FW = 2;
    public static final int ACTION_SEND_LOGS = 3;
    public static final int ACTION_GET_API_KEY = 4;

    private MqttActionListener mqttActionListener = null;

    public Device device = null;
    public long id = 0;
    public Context context = null;
    public int type = -1;
    /**
     * Starts at NONE, so a failure before any connect succeeds notifies the listener without
     * trying to disconnect.
     */
    public int status = STATUS_NONE;
    /**
     * Request body published to the request topic; once a successful action response arrives it is
     * replaced by that response, so listeners read the result here in onFinish.
     */
    public JSONObject packet = null;
    /**
     * Shared by every client connect() creates, so replies and connection losses from both the
     * token session and the action session land in the same handlers.
     */
    private MqttCallback mqttCallback = null;
    /**
     * Replaced on each connect(); subscribe, publish and disconnect always act on the most
     * recently created client.
     */
    private MqttAndroidClient client = null;

    /**
     * Each connection callback follows the same sequence: mark CONNECTED, subscribe to its
     * response topic, and publish packet to its request topic once the subscription succeeds.
     */
    private IMqttActionListener tokenConnectionCallback = null;
    private IMqttActionListener fwVersionConnectionCallback = null;
    private IMqttActionListener fwDownloadConnectionCallback = null;
    private IMqttActionListener sendLogsConnectionCallback = null;
    private IMqttActionListener getApiKeyConnectionCallback = null;

    /**
     * All topics are filled in by the constructor from the device serial number.
     */
    private String topicTokenRequest = "";
    private String topicTokenResponse = "";
    private String topicFwVersionRequest = "";
    private String topicFwVersionResponse = "";
    private String topicFwDownloadRequest = "";
    private String topicFwDownloadResponse = "";
    private String topicSendLogsRequest = "";
    private String topicSendLogsResponse = "";
    private String topicGetApiKeyRequest = "";
    private String topicGetApiKeyResponse = "";

    /**
     * Only builds state; no network traffic happens until start(). device must be non-null,
     * because its serial number is read here directly.
     */
    public MqttAction(final Context ctx, final long id, final Device device, final int actionType) {
        this.device = device;
        this.id = id;
        context = ctx;
        type = actionType;

        // MQTT packet
        try {
            packet = new JSONObject("{}");
        } catch (final JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "MqttAction() - JSON exception");
            fail();
        }

        // For serial number "X1" this gives "v1/X1/req/token" and "v1/X1/res/token"; the API key
        // topics carry an extra "3party" segment.
        topicTokenRequest = "v1/" + device.serial_number + "/req/token";
        topicTokenResponse = "v1/" + device.serial_number + "/res/token";
        topicFwVersionRequest = "v1/" + this.device.serial_number + "/req/fw/version";
        topicFwVersionResponse = "v1/" + this.device.serial_number + "/res/fw/version";
        topicFwDownloadRequest = "v1/" + this.device.serial_number + "/req/fw/download";
        topicFwDownloadResponse = "v1/" + this.device.serial_number + "/res/fw/download";
        topicSendLogsRequest = "v1/" + this.device.serial_number + "/req/logs/send";
        topicSendLogsResponse = "v1/" + this.device.serial_number + "/res/logs/send";
        topicGetApiKeyRequest = "v1/" + this.device.serial_number + "/3party/req/api_key";
        topicGetApiKeyResponse = "v1/" + this.device.serial_number + "/3party/res/api_key";

        // MQTT callback
        mqttCallback = new MqttCallback() {
            @Override
            public void connectionLost(final Throwable cause) {
                Log.i(TAG, "mqttCallback() - onConnectionLost");
                // if not fail or finish -> FAIL
                if (status == STATUS_CONNECTED) {
                    fail();
                }
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                Log.d(TAG, "messageArrived() - topic: " + topic);

                // get packet
                final JSONObject pack = new JSONObject(new String(message.getPayload()));

                // check message_id
                if (pack.getLong("message_id") != packet.getLong("message_id")) {
                    // discard the message
                    Log.d(TAG, "messageArrived() - discard because " + pack.getLong("message_id") + " != " + packet.getLong("message_id"));
                    return;
                }

                // get token action
                if (topic.equals(topicTokenResponse)) {
                    // This local shadows the status field; it holds the server's reply code.
                    final int status = pack.getInt("status");
                    // Any reply code other than 200 ends the action through fail(); since status
                    // is CONNECTED here, the client is disconnected first.
                    if (status != 200) {
                        Log.e(TAG, "messageArrived() - status: " + status);
                        Log.e(TAG, "messageArrived() - topic: " + topic);
                        fail();
                        return;
                    }
                    final String token = pack.getString("token");
                    // expire is later compared with the current time in whole seconds since the
                    // epoch.
                    final long expire = pack.getLong("expire");

                    // save server token inside device
                    device.serverToken = token;
                    device.serverTokenExpire = expire;
                    Log.i(TAG, "expire: " + device.serverTokenExpire);
                    // close the token session before the next connection replaces the client;
                    // its callback goes first, so the end of this session is no lost connection
                    try {
                        client.setCallback(null);
                        client.disconnect();
                    } catch (final MqttException e) {
                        e.printStackTrace();
                        Log.e(TAG, "messageArrived() - token session disconnect exception");
                    }
                    // check token again
                    checkToken();
                }
                // get firmware version action
                else if (topic.equals(topicFwVersionResponse)) {
                    final int status = pack.getInt("status");
                    if (status != 200) {
                        Log.e(TAG, "messageArrived() - status: " + status);
                        Log.e(TAG, "messageArrived() - topic: " + topic);
                        fail();
                        return;
                    }

                    // Replacing packet with the reply hands the result to the listener; because
                    // status is CONNECTED, finish() disconnects before onFinish is called.
                    packet = pack;
                    finish();
                }
                // get firmware download action
                else if (topic.equals(topicFwDownloadResponse)) {
                    final int status = pack.getInt("status");
                    if (status != 200) {
                        Log.e(TAG, "messageArrived() - status: " + status);
                        Log.e(TAG, "messageArrived() - topic: " + topic);
                        fail();
                        return;
                    }

                    packet = pack;
                    finish();
                }
                // send logs
                else if (topic.equals(topicSendLogsResponse)) {
                    final int status = pack.getInt("status");
                    if (status != 200) {
                        Log.e(TAG, "messageArrived() - status: " + status);
                        Log.e(TAG, "messageArrived() - topic: " + topic);
                        fail();
                        return;
                    }

                    packet = pack;
                    finish();
                }
                // get api key action
                else if (topic.equals(topicGetApiKeyResponse)) {
                    final int status = pack.getInt("status");
                    if (status != 200) {
                        Log.e(TAG, "messageArrived() - status: " + status);
                        Log.e(TAG, "messageArrived() - topic: " + topic);
                        fail();
                        return;
                    }

                    packet = pack;
                    finish();
                }

                // Also reached for a reply on a topic that matches none of the branches, which is
                // then ignored apart from this log line.
                Log.d(TAG, "messageArrived() - payload length: " + message.getPayload().length);
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
                Log.d(TAG, "mqttCallback() - deliveryComplete");
            }
        };

        // token connection callback
        tokenConnectionCallback = new IMqttActionListener() {
            @Override
            public void onSuccess(final IMqttToken asyncActionToken) {
                // Marking CONNECTED before subscribing makes any later fail() disconnect this
                // client instead of just notifying.
                status = STATUS_CONNECTED;
                Log.d(TAG, "tokenConnectionCallback - onSuccess()");

                final String topic = topicTokenResponse;
                // subscribe to the topic
                try {
                    // The request is published only from the subscription callback, so the
                    // subscription is in place before the reply can be sent.
                    client.subscribe(topic, QOS).setActionCallback(new IMqttActionListener() {
                        @Override
                        public void onSuccess(final IMqttToken asyncActionToken) {
                            Log.i(TAG, "subscribe - onSuccess");
                            // client connected to Mqtt Server
                            final String topic = topicTokenRequest;
                            // The serialized packet carries the message_id that the reply must
                            // echo.
                            final String message = packet.toString();
                            try {
                                final byte[] encodedPayload = message.getBytes("UTF-8");
                                final MqttMessage mqttMessage = new MqttMessage(encodedPayload);
                                // publish topic
                                client.publish(topic, mqttMessage);
                            } catch (final UnsupportedEncodingException | MqttException e) {
                                e.printStackTrace();
                                Log.e(TAG, "tokenConnectionCallback - publish() catch exception");
                                fail();
                            }
                        }

                        @Override
                        public void onFailure(final IMqttToken asyncActionToken, final Throwable throwable) {
                            Log.e(TAG, "tokenConnectionCallback - subscribe() onFail");
                            fail();
                        }
                    });
                } catch (final MqttException e) {
                    e.printStackTrace();
                    Log.e(TAG, "tokenConnectionCallback catch excteption");
                    fail();
                }
            }

            @Override
            public void onFailure(final IMqttToken asyncActionToken, final Throwable throwable) {
                // fail() checks status to decide whether to disconnect; on a first connect it is
                // still NONE, so the listener is told at once.
                throwable.printStackTrace();
                Log.e(TAG, "tokenConnectionCallback connect() - onFailure, mqtt action not connected");
                fail();
            }
        };

        // fw version action
        fwVersionConnectionCallback = new IMqttActionListener() {
            @Override
            public void onSuccess(final IMqttToken asyncActionToken) {
                status = STATUS_CONNECTED;
                Log.d(TAG, "fwVersionConnectionCallback - onSuccess()");

                final String topic = topicFwVersionResponse;
                // subscribe to the topic
                try {
                    client.subscribe(topic, QOS).setActionCallback(new IMqttActionListener() {
                        @Override
                        public void onSuccess(final IMqttToken asyncActionToken) {
                            Log.i(TAG, "fwVersionConnectionCallback subscribe - onSuccess()");
                            // client connected to Mqtt Server
                            final String topic = topicFwVersionRequest;
                            final String message = packet.toString();
                            try {
                                final byte[] encodedPayload = message.getBytes("UTF-8");
                                final MqttMessage mqttMessage = new MqttMessage(encodedPayload);
                                // publish topic
                                client.publish(topic, mqttMessage);
                            } catch (final UnsupportedEncodingException | MqttException e) {
                                e.printStackTrace();
                                Log.e(TAG, "fwVersionConnectionCallback - publish() catch exception");
                                fail();
                            }
                        }

                        @Override
                        public void onFailure(final IMqttToken asyncActionToken, final Throwable exception) {
                            Log.e(TAG, "fwVersionConnectionCallback - subscribe() onFail");
                            fail();
                        }
                    });
                } catch (final MqttException e) {
                    e.printStackTrace();
                    Log.e(TAG, "fwVersionConnectionCallback catch excteption");
                    fail();
                }
            }

            @Override
            public void onFailure(final IMqttToken asyncActionToken, final Throwable throwable) {
                throwable.printStackTrace();
                Log.e(TAG, "fwVersionConnectionCallback connect() - onFailure, mqtt action not connected");
                fail();
            }
        };

        // fw download action
        fwDownloadConnectionCallback = new IMqttActionListener() {
            @Override
            public void onSuccess(final IMqttToken asyncActionToken) {
                status = STATUS_CONNECTED;
                Log.d(TAG, "fwDownloadConnectionCallback - onSuccess()");

                final String topic = topicFwDownloadResponse;
                // subscribe to the topic
                try {
                    client.subscribe(topic, QOS).setActionCallback(new IMqttActionListener() {
                        @Override
                        public void onSuccess(final IMqttToken asyncActionToken) {
                            Log.i(TAG, "fwDownloadConnectionCallback subscribe - onSuccess()");
                            // client connected to Mqtt Server
                            final String topic = topicFwDownloadRequest;
                            final String message = packet.toString();
                            try {
                                final byte[] encodedPayload = message.getBytes("UTF-8");
                                final MqttMessage mqttMessage = new MqttMessage(encodedPayload);
                                // publish topic
                                client.publish(topic, mqttMessage);
                            } catch (final UnsupportedEncodingException | MqttException e) {
                                e.printStackTrace();
                                Log.e(TAG, "fwDownloadConnectionCallback - publish() catch exception");
                                fail();
                            }
                        }

                        @Override
                        public void onFailure(final IMqttToken asyncActionToken, final Throwable exception) {
                            Log.e(TAG, "fwDownloadConnectionCallback - subscribe() onFail");
                            fail();
                        }
                    });
                } catch (final MqttException e) {
                    e.printStackTrace();
                    Log.e(TAG, "fwDownloadConnectionCallback catch excteption");
                    fail();
                }
            }

            @Override
            public void onFailure(final IMqttToken asyncActionToken, final Throwable throwable) {
                throwable.printStackTrace();
                Log.e(TAG, "fwDownloadConnectionCallback connect() - onFailure, mqtt action not connected");
                fail();
            }
        };

        // send logs
        sendLogsConnectionCallback = new IMqttActionListener() {
            @Override
            public void onSuccess(final IMqttToken asyncActionToken) {
                status = STATUS_CONNECTED;
                Log.d(TAG, "sendLogsConnectionCallback - onSuccess()");

                final String topic = topicSendLogsResponse;
                // subscribe to the topic
                try {
                    client.subscribe(topic, QOS).setActionCallback(new IMqttActionListener() {
                        @Override
                        public void onSuccess(final IMqttToken asyncActionToken) {
                            Log.i(TAG, "sendLogsConnectionCallback subscribe - onSuccess()");
                            // client connected to Mqtt Server
                            final String topic = topicSendLogsRequest;
                            final String message = packet.toString();
                            try {
                                final byte[] encodedPayload = message.getBytes("UTF-8");
                                final MqttMessage mqttMessage = new MqttMessage(encodedPayload);
                                // publish topic
                                client.publish(topic, mqttMessage);
                            } catch (final UnsupportedEncodingException | MqttException e) {
                                e.printStackTrace();
                                Log.e(TAG, "sendLogsConnectionCallback - publish() catch exception");
                                fail();
                            }
                        }

                        @Override
                        public void onFailure(final IMqttToken asyncActionToken, final Throwable exception) {
                            Log.e(TAG, "sendLogsConnectionCallback - subscribe() onFail");
                            fail();
                        }
                    });
                } catch (final MqttException e) {
                    e.printStackTrace();
                    Log.e(TAG, "sendLogsConnectionCallback catch excteption");
                    fail();
                }
            }

            @Override
            public void onFailure(final IMqttToken asyncActionToken, final Throwable throwable) {
                throwable.printStackTrace();
                Log.e(TAG, "fwDownloadConnectionCallback connect() - onFailure, mqtt action not connected");
                fail();
            }
        };

        // get api key action
        getApiKeyConnectionCallback = new IMqttActionListener() {
            @Override
            public void onSuccess(final IMqttToken asyncActionToken) {
                status = STATUS_CONNECTED;
                Log.d(TAG, "getApiKeyConnectionCallback - onSuccess()");

                final String topic = topicGetApiKeyResponse;
                // subscribe to the topic
                try {
                    client.subscribe(topic, QOS).setActionCallback(new IMqttActionListener() {
                        @Override
                        public void onSuccess(final IMqttToken asyncActionToken) {
                            Log.i(TAG, "getApiKeyConnectionCallback subscribe - onSuccess()");
                            // client connected to Mqtt Server
                            final String topic = topicGetApiKeyRequest;
                            final String message = packet.toString();
                            try {
                                final byte[] encodedPayload = message.getBytes("UTF-8");
                                final MqttMessage mqttMessage = new MqttMessage(encodedPayload);
                                // publish topic
                                client.publish(topic, mqttMessage);
                            } catch (final UnsupportedEncodingException | MqttException e) {
                                e.printStackTrace();
                                Log.e(TAG, "getApiKeyConnectionCallback - publish() catch exception");
                                fail();
                            }
                        }

                        @Override
                        public void onFailure(final IMqttToken asyncActionToken, final Throwable exception) {
                            Log.e(TAG, "getApiKeyConnectionCallback - subscribe() onFail");
                            fail();
                        }
                    });
                } catch (final MqttException e) {
                    e.printStackTrace();
                    Log.e(TAG, "getApiKeyConnectionCallback catch excteption");
                    fail();
                }
            }

            @Override
            public void onFailure(final IMqttToken asyncActionToken, final Throwable throwable) {
                throwable.printStackTrace();
                Log.e(TAG, "fwDownloadConnectionCallback connect() - onFailure, mqtt action not connected");
                fail();
            }
        };
    }

    /**
     * Must be set before start() for the outcome to be reported; MqttActionQueue.add() sets it to
     * the queue.
     */
    public void setMqttActionListener(final MqttActionListener listener) {
        mqttActionListener = listener;
    }

    /**
     * Entry point: fetches a server token when needed, then runs the action session.
     */
    public void start() {
        checkToken();
    }

    /**
     * Skips the expiry check and uses device.serverToken exactly as it is.
     */
    public void tokenIsValid() {
        doAction();
    }

    // check or get token if expired
    private void checkToken() {
        // Whole seconds, matching the unit of serverTokenExpire.
        final long newTime = System.currentTimeMillis() / 1000;

        // check device serverToken and time
        if (device.serverToken.equals("") || device.serverTokenExpire <= newTime) {
            // token expired or empty, get new server token
            getToken();
        } else {
            // serverToken not expired, continue
            tokenIsValid();
        }
    }

    /**
     * The serial number and univocal token serve as username and password; if either is null or
     * empty, the action fails before any connection is made.
     */
    private void getToken() {
        // need to get the server token from the server
        if (device.serial_number != null && !device.serial_number.equals("")) {
            if (device.univocalToken != null && !device.univocalToken.equals("")) {
                connect(device.serial_number, device.univocalToken, tokenConnectionCallback);
            } else {
                Log.e(TAG, "checkToken - univocalToken is NULL or empty");
                fail();
            }
        } else {
            Log.e(TAG, "checkToken - serial_number is NULL or empty");
            fail();
        }
    }

    private void connect(final String username, final String password, final IMqttActionListener connectionCallback) {
        // A new random client id for every session, so the token session and the action session
        // never share an id.
        final String clientId = MqttClient.generateClientId();
        client = new MqttAndroidClient(context.getApplicationContext(), MQTT_SERVER, clientId);

        // The callback is attached before connecting, so no message or connection loss on this
        // client is missed.
        client.setCallback(mqttCallback);

        try {
            final MqttConnectOptions connectOptions = new MqttConnectOptions();
            // The connection is fixed to MQTT 3.1.
            connectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
            connectOptions.setUserName(username);
            connectOptions.setPassword(password.toCharArray());

            // Connection is asynchronous; the chosen callback decides what the session does once
            // the connect result arrives.
            client.connect(connectOptions).setActionCallback(connectionCallback);
        } catch (final MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "connect() - catch exception");
            fail();
        }
    }

    /**
     * Picks the connection callback for type; only the four ACTION_ values are accepted.
     */
    private void doAction() {
        IMqttActionListener connectionCallback = null;

        if (type == ACTION_GET_FW_VERSION) {
            connectionCallback = fwVersionConnectionCallback;
        } else if (type == ACTION_GET_DOWNLOAD_FW) {
            connectionCallback = fwDownloadConnectionCallback;
        } else if (type == ACTION_SEND_LOGS) {
            connectionCallback = sendLogsConnectionCallback;
        } else if (type == ACTION_GET_API_KEY) {
            connectionCallback = getApiKeyConnectionCallback;
        } else {
            Log.e(TAG, "doAction() - invalid action type: " + type);
            fail();
            return;
        }

        if (connectionCallback == null) {
            Log.e(TAG, "doAction() - connectionCallback is NULL");
            fail();
            return;
        }

        // The action session authenticates with the fixed username and the server token from the
        // token session or an earlier one.
        connect(JWT_USERNAME, device.serverToken, connectionCallback);
    }

    /**
     * Asynchronous disconnect that then re-enters fail() or finish(). By then status is already
     * FAIL or FINISH rather than CONNECTED, so the second call notifies the listener instead of
     * disconnecting again.
     */
    private void disconnect() {
        // disconnect
        try {
            client.disconnect().setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(final IMqttToken asyncActionToken) {
                    Log.i(TAG, "disconnect() - mqttAction disconnected");

                    // finish or fail?
                    if (status == STATUS_FAIL) {
                        fail();
                    } else {
                        finish();
                    }
                }

                @Override
                public void onFailure(final IMqttToken asyncActionToken, final Throwable exception) {
                    Log.e(TAG, "disconnect() - mqttAction fail to disconnected");
                    // A failed disconnect is reported as a failure even when the action itself had
                    // finished.
                    if (mqttActionListener != null) {
                        mqttActionListener.onFail(MqttAction.this);
                    }
                }
            });
        } catch (final MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "disconnect() - catch an exception");
            if (mqttActionListener != null) {
                mqttActionListener.onFail(MqttAction.this);
            }
        }
    }

    /**
     * Two-step ending: while connected it only records FINISH and disconnects, leaving the
     * listener call to the disconnect callback.
     */
    protected void finish() {
        final int prevStatus = status;
        status = STATUS_FINISH;

        // need to disconnect before?
        if (prevStatus == STATUS_CONNECTED) {
            disconnect();
        } else {
            Log.i(TAG, "fail() - MqttAction finished");
            if (mqttActionListener != null) {
                mqttActionListener.onFinish(MqttAction.this);
            }
        }
    }

    /**
     * Mirror of finish(): records FAIL and either disconnects first or calls onFail right away.
     */
    protected void fail() {
        final int prevStatus = status;
        status = STATUS_FAIL;

        // need to disconnect before?
        if (prevStatus == STATUS_CONNECTED) {
            disconnect();
        } else {
            Log.e(TAG, "fail() - MqttAction failed");
            if (mqttActionListener != null) {
                mqttActionListener.onFail(MqttAction.this);
            }
        }
    }

    /**
     * Called after any needed disconnect; MqttActionQueue implements it to move on to its next
     * action.
     */
    public interface MqttActionListener {
        void onFinish(MqttAction action);
        void onFail(MqttAction action);
    }
}
