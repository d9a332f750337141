/*
 * Manages one MQTT connection to a thermostat through the Paho Android client: it chooses a local
 * or remote broker, moves the device through staged authentication, and runs request/response
 * actions one at a time. connect() picks the broker and credentials. connectionCallback then
 * subscribes to the response topics of the current auth stage, and subscribeCallback queues
 * bootstrap actions. Their replies (a univocal token, a JWT, the device time) move the client to
 * the next stage, usually by reconnecting. Actions wait in actionList, and nextAction starts one
 * only while currentAction is null; currentAction is cleared when a success or failure with a
 * matching message_id is reported, or when a measurements message completes a type 3 action.
 * Failed connections retry after a delay on a main-thread handler, and after repeated failures
 * they fall back to the remote broker or give up.
 */
package com.selvitra.thermostat.services.MQTT;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selvitra.thermostat.database.tables.AppSettingsTable;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.AppSettings;
import com.selvitra.thermostat.elements.Device;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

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

public class MqttClientManager {
    /**
     * Made unique per device in init() by appending the serial number, so logs from several
     * managers can be told apart.
     */
    private String TAG = "MqttClientManager";

    /**
     * QoS used for every subscription and for the last-will message; published requests are built
     * without setting a QoS.
     */
    private static final int QOS = 1;
    /**
     * Remote broker URI, read once from the thermostat.remote.broker system property with a
     * built-in default; used whenever the remote broker kind is chosen.
     */
    private static final String REMOTE_BROKER_ADDRESS = System.getProperty("thermostat.remote.broker", "ssl://mqtt.example:8883");

    /**
     * How long a started action may wait for its reply before actionTimeoutRunnable fails it; it
     * is re-armed after each partial log packet.
     */
    private static final int ACTION_TIMEOUT = 20000; // miliseconds
    private static final int RECONNECTION_INTERVAL = 1000; // miliseconds
    /**
     * Failed connection attempts tolerated before the fallback in connectionCallback.onFailure;
     * the check is strictly greater, so the fallback runs on the sixth consecutive failure.
     */
    private static final int MAX_CONNECTION_FAIL = 5;

    /**
     * Broker selectors for connect and reconnect. AUTO_BROKER lets getBroker decide from the
     * current Wi-Fi network, and REMOTE_BROKER and LOCAL_BROKER force a choice. NONE_BROKER is
     * only stored in currentBroker after a disconnect, so no explicit selector matches it.
     */
    public static final int AUTO_BROKER = -1;
    public static final int REMOTE_BROKER = 0;
    public static final int LOCAL_BROKER = 1;
    public static final int NONE_BROKER = -2;

    /**
     * Authentication stages. AUTH_PIN uses the credentials given to the five-argument constructor
     * and only fetches the univocal token. AUTH_UNIVOCAL_TOKEN logs in with serial number and
     * univocal token to obtain a JWT, and AUTH_TOKEN logs in with that JWT. The stage decides
     * which topics are subscribed and which bootstrap actions are queued.
     */
    private static final int AUTH_NONE = 0;
    private static final int AUTH_UNIVOCAL_TOKEN = 1;
    private static final int AUTH_TOKEN = 2;
    private static final int AUTH_PIN = 3;

    /**
     * Username sent when the password is a JWT (server or local token) rather than the univocal
     * token.
     */
    private static final String JWT_USERNAME = "_JWT";

    /**
     * Connection states. CONNECTING and RECONNECTING keep connectionLost and reconnect from
     * starting a second attempt while one is under way.
     */
    private static final int STATUS_DISCONNECT = 0;
    private static final int STATUS_CONNECTED = 1;
    private static final int STATUS_CONNECTING = 2;
    private static final int STATUS_RECONNECTING = 3;


    public int status = STATUS_DISCONNECT;
    /**
     * Broker kind in use. It is set as a side effect of getBroker, by the PIN constructor and by
     * reconnectionRunnable, and reset to NONE_BROKER on disconnect. It decides which token fields
     * receive a new JWT and which topic set is subscribed.
     */
    public int currentBroker = REMOTE_BROKER;
    /**
     * Paho client id, generated in init() and replaced after the second consecutive connection
     * failure.
     */
    private String clientId;
    private String broker = ""; // MQTT broker address

    /**
     * When true, connect() skips broker and credential selection and uses broker, username and
     * password as they stand. connect() clears it again unless auth is AUTH_PIN, so outside PIN
     * mode it is a one-shot override set by reconnectionRunnable.
     */
    private boolean forceAuth = false; // Set to true when broker and credentials are given explicitly

    private String username = "";
    private String password = "";
    /**
     * Selector remembered by reconnect() for the disconnect-then-connect path, where connect runs
     * later from reconnectionCallback once the old session has closed.
     */
    int forceBrokerConnection = AUTO_BROKER;
    private int auth = AUTH_NONE;
    /**
     * Consecutive failed connection attempts; only a successful connection resets it to zero.
     */
    private int counterConnectionFail = 0;

    /**
     * Device whose tokens, addresses and network name drive broker and credential choice; it is
     * updated by measurements and token replies and written back through DeviceTable.
     */
    protected Device device; // Device
    private MqttAndroidClient mqttClient;
    private MqttConnectOptions options;
    /**
     * Same object as this; the anonymous listener classes below need it because this inside them
     * is the listener, and MqttClientAction must be given the manager.
     */
    private MqttClientManager that;
    /**
     * The single listener for action results and measurements; it may stay null, and every call
     * through it is guarded.
     */
    private MqttClientManagerListener connectService = null;

    /**
     * Topics still to subscribe for the current connection; connectionCallback rebuilds it on each
     * successful connect because the session is clean.
     */
    private ArrayList<String> topics = new ArrayList<>();

    /**
     * Pending actions. Bootstrap actions are inserted at index 0, so they run before anything
     * queued by addAction or setTimestamp, which append.
     */
    private List<MqttClientAction> actionList = new ArrayList<>();
    /**
     * The one action in flight; nextAction starts another only while this is null.
     */
    private MqttClientAction currentAction = null;
    private MqttClientAction previousAction = null;
    /**
     * Both handlers post to the main looper, so the reconnection and timeout runnables run on the
     * main thread. Each runnable is removed before it is posted again, so at most one of each is
     * pending.
     */
    private Handler reconnectionHandler, actionTimeoutHandler;
    private Runnable reconnectionRunnable, actionTimeoutRunnable;
    private Context mContext;

    String topicLocalMeasurements;
    String topicLocalMeasurementsRequest;
    String topicLocalSetSetpointRequest;
    String topicLocalSetSetpointResponse;
    String topicLocalSetSchedulerRequest;
    String topicLocalSetSchedulerResponse;
    String topicLocalSetModeRequest;
    String topicLocalSetModeResponse;
    String topicLocalSetSchedulersRequest;
    String topicLocalSetSchedulersResponse;
    String topicLocalGetSchedulersRequest;
    String topicLocalGetSchedulersResponse;
    String topicLocalGetInfoRequest;
    String topicLocalGetInfoResponse;
    String topicLocalSetNameRequest;
    String topicLocalSetNameResponse;
    String topicLocalGetConfigRequest;
    String topicLocalGetConfigResponse;
    String topicLocalSetConfigRequest;
    String topicLocalSetConfigResponse;
    String topicLocalGetLogsRequest;
    String topicLocalGetLogsResponse;
    String topicLocalSetTimeRequest;
    String topicLocalSetTimeResponse;
    String topicLocalSetEcoRequest;
    String topicLocalSetEcoResponse;
    String topicLocalUnivocalTokenRequest;
    String topicLocalUnivocalTokenResponse;
    String topicLocalTokenRequest;
    String topicLocalTokenResponse;
    String topicLocalStartOTARequest;
    String topicLocalStartOTAResponse;
    String topicLocalGetLogsRequestV2;
    String topicLocalGetLogsResponseV2;

    /**
     * Remote topics put the device serial number after the version prefix, while local topics have
     * none. Only local topics exist for the univocal token and for setting the time. All of them
     * are assigned in init().
     */
    String topicRemoteMeasurements;
    String topicRemoteMeasurementsRequest;
    String topicRemoteSetSetpointRequest;
    String topicRemoteSetSetpointResponse;
    String topicRemoteSetSchedulerRequest;
    String topicRemoteSetSchedulerResponse;
    String topicRemoteSetModeRequest;
    String topicRemoteSetModeResponse;
    String topicRemoteSetSchedulersRequest;
    String topicRemoteSetSchedulersResponse;
    String topicRemoteGetSchedulersRequest;
    String topicRemoteGetSchedulersResponse;
    String topicRemoteGetInfoRequest;
    String topicRemoteGetInfoResponse;
    String topicRemoteSetNameRequest;
    String topicRemoteSetNameResponse;
    String topicRemoteGetConfigRequest;
    String topicRemoteGetConfigResponse;
    String topicRemoteSetConfigRequest;
    String topicRemoteSetConfigResponse;
    String topicRemoteGetLogsRequest;
    String topicRemoteGetLogsResponse;
    String topicRemoteSetEcoRequest;
    String topicRemoteSetEcoResponse;
    String topicRemoteTokenRequest;
    String topicRemoteTokenResponse;
    String topicRemoteStartOTARequest;
    String topicRemoteStartOTAResponse;
    String topicRemoteGetLogsRequestV2;
    String topicRemoteGetLogsResponseV2;

    /**
     * Explicit connection: the caller supplies broker URI and credentials, and auth is AUTH_PIN.
     * connect() therefore keeps forceAuth set and never replaces them, and after connecting only
     * the univocal token is requested.
     */
    public MqttClientManager(Context context, Device device, String broker, String username, String password) {
        this.forceAuth = true;
        this.currentBroker = LOCAL_BROKER;
        this.auth = AUTH_PIN;
        this.mContext = context;
        this.device = device;
        this.username = username;
        this.password = password;
        this.broker = broker;
        init();
    }

    /**
     * Automatic connection: connect() chooses broker and credentials on each attempt from the
     * device's stored tokens and the network state.
     */
    public MqttClientManager(Context context, Device device) {
        this.mContext = context;
        this.device = device;
        init();
    }

    /**
     * Must run before any connect. It fixes the client id, builds every topic string from
     * device.serial_number, and creates the handlers and runnables that the callbacks use; device
     * must not be null.
     */
    private void init(){
        TAG = TAG + this.device.serial_number;
        Log.d(TAG, "init()");
        that = this;
        this.clientId = MqttClient.generateClientId();
        topicLocalUnivocalTokenRequest = "v1/req/unitoken";
        topicLocalUnivocalTokenResponse = "v1/res/unitoken";
        topicLocalTokenRequest = "v1/req/token";
        topicLocalTokenResponse = "v1/res/token";

        topicRemoteTokenRequest = "v1/" + device.serial_number + "/req/token";
        topicRemoteTokenResponse = "v1/" + device.serial_number + "/res/token";
        topicRemoteMeasurements = "v1/" + device.serial_number + "/remote/measurements";
        topicRemoteMeasurementsRequest = "v1/" + device.serial_number + "/remote/req/measurements";
        topicRemoteSetSetpointRequest = "v1/" + device.serial_number + "/remote/req/set/setpoint";
        topicRemoteSetSetpointResponse = "v1/" + device.serial_number + "/remote/res/set/setpoint";
        topicRemoteSetSchedulerRequest = "v1/" + device.serial_number + "/remote/req/set/scheduler";
        topicRemoteSetSchedulerResponse = "v1/" + device.serial_number + "/remote/res/set/scheduler";
        topicRemoteSetModeRequest = "v1/" + device.serial_number + "/remote/req/set/mode";
        topicRemoteSetModeResponse = "v1/" + device.serial_number + "/remote/res/set/mode";
        topicRemoteSetSchedulersRequest = "v1/" + device.serial_number + "/remote/req/set/schedulers";
        topicRemoteSetSchedulersResponse = "v1/" + device.serial_number + "/remote/res/set/schedulers";
        topicRemoteGetSchedulersRequest = "v1/" + device.serial_number + "/remote/req/get/schedulers";
        topicRemoteGetSchedulersResponse = "v1/" + device.serial_number + "/remote/res/get/schedulers";
        topicRemoteGetInfoRequest = "v1/" + device.serial_number + "/remote/req/get/info";
        topicRemoteGetInfoResponse = "v1/" + device.serial_number + "/remote/res/get/info";
        topicRemoteSetNameRequest = "v1/" + device.serial_number + "/remote/req/set/name";
        topicRemoteSetNameResponse = "v1/" + device.serial_number + "/remote/res/set/name";
        topicRemoteGetConfigRequest = "v1/" + device.serial_number + "/remote/req/get/config";
        topicRemoteGetConfigResponse = "v1/" + device.serial_number + "/remote/res/get/config";
        topicRemoteSetConfigRequest = "v1/" + device.serial_number + "/remote/req/set/config";
        topicRemoteSetConfigResponse = "v1/" + device.serial_number + "/remote/res/set/config";
        topicRemoteGetLogsRequest = "v1/" + device.serial_number + "/remote/req/get/logs";
        topicRemoteGetLogsResponse = "v1/" + device.serial_number + "/remote/res/get/logs";
        topicRemoteSetEcoRequest = "v1/" + device.serial_number + "/remote/req/set/eco";
        topicRemoteSetEcoResponse = "v1/" + device.serial_number + "/remote/res/set/eco";
        topicRemoteStartOTARequest = "v1/" + device.serial_number + "/remote/req/upgrade";
        topicRemoteStartOTAResponse = "v1/" + device.serial_number + "/remote/res/upgrade";
        topicRemoteGetLogsRequestV2 = "v2/" + device.serial_number + "/remote/req/get/logs";
        topicRemoteGetLogsResponseV2 = "v2/" + device.serial_number + "/remote/res/get/logs";

        topicLocalMeasurements = "v1/measurements";
        topicLocalMeasurementsRequest = "v1/req/measurements";
        topicLocalSetSetpointRequest = "v1/req/set/setpoint";
        topicLocalSetSetpointResponse = "v1/res/set/setpoint";
        topicLocalSetSchedulerRequest = "v1/req/set/scheduler";
        topicLocalSetSchedulerResponse = "v1/res/set/scheduler";
        topicLocalSetModeRequest = "v1/req/set/mode";
        topicLocalSetModeResponse = "v1/res/set/mode";
        topicLocalSetSchedulersRequest = "v1/req/set/schedulers";
        topicLocalSetSchedulersResponse = "v1/res/set/schedulers";
        topicLocalGetSchedulersRequest = "v1/req/get/schedulers";
        topicLocalGetSchedulersResponse = "v1/res/get/schedulers";
        topicLocalGetInfoRequest = "v1/req/get/info";
        topicLocalGetInfoResponse = "v1/res/get/info";
        topicLocalSetNameRequest = "v1/req/set/name";
        topicLocalSetNameResponse = "v1/res/set/name";
        topicLocalGetConfigRequest = "v1/req/get/config";
        topicLocalGetConfigResponse = "v1/res/get/config";
        topicLocalSetConfigRequest = "v1/req/set/config";
        topicLocalSetConfigResponse = "v1/res/set/config";
        topicLocalGetLogsRequest = "v1/req/get/logs";
        topicLocalGetLogsResponse = "v1/res/get/logs";
        topicLocalSetTimeRequest = "v1/req/set/time";
        topicLocalSetTimeResponse = "v1/res/set/time";
        topicLocalSetEcoRequest = "v1/req/set/eco";
        topicLocalSetEcoResponse = "v1/res/set/eco";
        topicLocalStartOTARequest = "v1/req/upgrade";
        topicLocalStartOTAResponse = "v1/res/upgrade";
        topicLocalGetLogsRequestV2 = "v2/req/get/logs";
        topicLocalGetLogsResponseV2 = "v2/res/get/logs";


        // Handle the reconnection
        reconnectionHandler = new Handler(Looper.getMainLooper());
        // Runs RECONNECTION_INTERVAL after a failed connect. In PIN mode it retries with the same
        // explicit credentials. Otherwise it drops any JWT and forces a univocal-token login on
        // the same broker kind, because forceAuth makes connect() use these values once. Example:
        // a local JWT login fails, so this sets the serial number, the univocal token and the
        // local address, and reconnect() connects with them.
        reconnectionRunnable = new Runnable() {
            @Override
            public void run() {
                if( forceAuth && auth == AUTH_PIN ){
                    reconnect();
                }else{
                    forceAuth = true;
                    if( currentBroker == LOCAL_BROKER ){
                        currentBroker = LOCAL_BROKER;
                        auth = AUTH_UNIVOCAL_TOKEN;
                        username = device.serial_number;
                        password = device.univocalToken;
                        broker = device.localBrokerAddress;
                    }else{
                        currentBroker = REMOTE_BROKER;
                        auth = AUTH_UNIVOCAL_TOKEN;
                        username = device.serial_number;
                        password = device.univocalToken;
                        broker = REMOTE_BROKER_ADDRESS;
                    }
                    reconnect();
                }
            }
        };

        // Handle the action fail
        actionTimeoutHandler = new Handler(Looper.getMainLooper());
        // Fires ACTION_TIMEOUT after startAction or after a partial log packet; if an action is
        // still current, it is failed through the action itself.
        actionTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if( currentAction == null ){
                    return;
                }

                Log.e(TAG, "actionTimeoutRunnable() - TIMEOUT");
                currentAction.fail();

            }
        };
    }

    /**
     * Returns the broker URI for the selector and records the chosen kind in currentBroker.
     * AUTO_BROKER, like any other unrecognised value, picks the local broker only when the active
     * network is a connected Wi-Fi whose SSID equals device.ssid and the device has a non-empty
     * local address. Mobile data, no network or a different Wi-Fi all select the remote broker.
     */
    private String getBroker(int brokerType){
        if( brokerType == REMOTE_BROKER ){
            currentBroker = REMOTE_BROKER;
            return REMOTE_BROKER_ADDRESS;
        }else if( brokerType == LOCAL_BROKER ){
            currentBroker = LOCAL_BROKER;
            return device.localBrokerAddress;
        }else{
            ConnectivityManager connManager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            if(activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected() ) {
                //WiFi is connected
                WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // Android wraps a readable SSID in double quotes, so "\"Home\"" becomes Home
                // before it is compared with the stored name.
                String ssid = wifiInfo.getSSID().replaceAll("^\"|\"$","");

                if( ssid.equals(device.ssid) && !device.localBrokerAddress.equals("") ){
                    currentBroker = LOCAL_BROKER;
                    return device.localBrokerAddress;
                }else{
                    currentBroker = REMOTE_BROKER;
                    return REMOTE_BROKER_ADDRESS;
                }
            }else {
                currentBroker = REMOTE_BROKER;
                return REMOTE_BROKER_ADDRESS;
            }
        }
    }

    public void connect(){
        connect(AUTO_BROKER);
    }

    /**
     * Builds a fresh Paho client for each attempt. Unless forceAuth is set, getBroker chooses the
     * broker. The password is then the stored JWT for that broker kind when tokenIsValid accepts
     * it; otherwise it is the univocal token, with the serial number as username. The result
     * arrives asynchronously in connectionCallback, and synchronous errors go straight to
     * reconnect().
     */
    public void connect(int brokerType){
        Log.d(TAG, "connect() forceAuth: " + forceAuth + " brokerType: " + brokerType);

        if( !forceAuth ){
            broker = getBroker(brokerType);

            if( currentBroker == REMOTE_BROKER ){
                if( tokenIsValid(device.serverToken, device.serverTokenExpire) ){
                    username = JWT_USERNAME;
                    password = device.serverToken;
                    auth = AUTH_TOKEN;
                }else{
                    username = device.serial_number;
                    password = device.univocalToken;
                    auth = AUTH_UNIVOCAL_TOKEN;
                }
            }else{
                if( tokenIsValid(device.localToken, device.localTokenExpire) ){
                    username = JWT_USERNAME;
                    password = device.localToken;
                    auth = AUTH_TOKEN;
                }else{
                    username = device.serial_number;
                    password = device.univocalToken;
                    auth = AUTH_UNIVOCAL_TOKEN;
                }
            }
        }

        // Outside PIN mode forceAuth is cleared here, so the next connect selects credentials
        // again.
        if( auth != AUTH_PIN ){
            forceAuth = false;
        }

        this.status = STATUS_CONNECTING;
        Log.i(TAG, "Connecting to broker: " + broker + " with username: " + username);

        // Releases the previous client's service bindings before it is replaced; the new client
        // reuses clientId.
        if( mqttClient != null ){
            mqttClient.unregisterResources();
        }

        mqttClient = new MqttAndroidClient(mContext.getApplicationContext(), broker, clientId);
        mqttClient.setCallback(mqttCallback);

        options = new MqttConnectOptions();
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
        // Reconnection is driven by this class through connectionLost and reconnectionRunnable,
        // not by Paho. With a clean session, subscriptions do not survive, which is why
        // connectionCallback subscribes again after every connect.
        options.setAutomaticReconnect(false);
        options.setCleanSession(true);
        options.setKeepAliveInterval(120);
        options.setUserName(username);
        options.setPassword(password.toCharArray());

        String msg = "client disconnect";
        byte[] msgByte = msg.getBytes();
        // Last-will message that the broker publishes on topic "client" if this connection drops
        // without a proper disconnect.
        options.setWill("client", msgByte, QOS, false); // The Last Will and Testament message to be published by the broker on the event of the client disconnection

        try {
            mqttClient.connect(options).setActionCallback(connectionCallback);
        }catch (MqttException e){
            Log.e(TAG, "connect() - catch MqttException");
            e.printStackTrace();
            reconnect();
        }catch (IllegalStateException e){
            Log.e(TAG, "connect() - catch IllegalStateException");
            e.printStackTrace();
            reconnect();
        }
    }

    public void reconnect(){
        reconnect(AUTO_BROKER);
    }

    /**
     * Restarts the connection on the given broker kind. An explicit LOCAL or REMOTE selector that
     * already matches currentBroker does nothing, and a reconnect already in progress is not
     * restarted. A connected client is disconnected first, and reconnectionCallback then calls
     * connect with the remembered selector; a client that is not connected connects directly.
     */
    public void reconnect(int brokerType){
        Log.d(TAG, "reconnect()");

        if( (brokerType == LOCAL_BROKER || brokerType == REMOTE_BROKER) && brokerType == currentBroker ){
            Log.d(TAG, "reconnect() - no reconnection because brokerType == currentBroker");
            return;
        }

        if( status == STATUS_RECONNECTING ){
            Log.d(TAG, "reconnect() - already in RECONNECTING status");
            return;
        }

        this.forceBrokerConnection = brokerType;

        Log.d(TAG, "reconnect() - reconnect to broker type: " + brokerType + "status: " + status);
        try {
            if( !mqttClient.isConnected() ){
                Log.d(TAG, "reconnect() - no disconnection needed then execute only the connect");
                connect(this.forceBrokerConnection);
            }else{
                Log.d(TAG, "reconnect() - disconnection are needed ");
                this.status = STATUS_RECONNECTING;

                try {
                    mqttClient.disconnect(mContext.getApplicationContext(), reconnectionCallback);
                }catch (MqttException e){
                    Log.e(TAG, "reconnect() - MqttException");
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            // isConnected throws when no client exists yet, because mqttClient is null before the
            // first connect, so this path simply connects.
            Log.e(TAG, "reconnect() - Probably the clientID is null or invalid! Try to connect...");
            e.printStackTrace();
            connect(this.forceBrokerConnection);
        }
    }

    /**
     * Cancels any scheduled reconnection and starts an asynchronous disconnect. status becomes
     * STATUS_DISCONNECT in disconnectionCallback, or here when there is no client or disconnecting
     * throws; a client that exists but is not connected leaves status as it was. currentBroker is
     * reset at once, so a later reconnect with an explicit selector is not skipped.
     */
    public void disconnect(){
        Log.d(TAG, "disconnect()");

        reconnectionHandler.removeCallbacks(reconnectionRunnable);

        if( mqttClient != null ) {
            mqttClient.unregisterResources();
            try {
                if (mqttClient.isConnected()) {
                    try {
                        mqttClient.disconnect(mContext.getApplicationContext(), disconnectionCallback);
                    } catch (MqttException e) {
                        e.printStackTrace();
                        status = STATUS_DISCONNECT;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = STATUS_DISCONNECT;
            }
        }else{
            status = STATUS_DISCONNECT;
        }

        currentBroker = NONE_BROKER;
    }

    /**
     * expire is in seconds, so the current time is converted from milliseconds. Example: at
     * 1,000,500 ms the time is 1000 s, so expire 1000 counts as expired because equality fails,
     * and expire 1001 is valid. An empty token is never valid, and token must not be null.
     */
    private boolean tokenIsValid(String token, long expire){
        long currentTimestamp = System.currentTimeMillis();
        currentTimestamp = currentTimestamp / 1000;

        if(token.equals("") || expire <= currentTimestamp){
            return false;
        }
        return true;
    }

    /**
     * Sends one asynchronous subscribe per pending topic, each reported to subscribeCallback; an
     * exception stops the loop for the remaining topics. It does nothing when the list is empty.
     */
    private void subscribe(){
        if( topics.size() == 0 ){
            return;
        }

        try {
            for(String t : topics){
                Log.e("====TOPIC====", t);
                mqttClient.subscribe(t, QOS).setActionCallback(subscribeCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "subscribe() - catch excteption");
        }
        topics.remove(0);
    }

    /**
     * Starts the head of actionList only when no action is in flight and the queue is not empty;
     * otherwise it only logs. It is called after queueing an action and after clearing
     * currentAction, which keeps exactly one action running at a time.
     */
    private void nextAction(){
        Log.d(TAG, "nextAction() - next action");
        if( currentAction == null && actionList.size() != 0 ){
            currentAction = actionList.remove(0);
            startAction();
            return;
        }

        Log.d(TAG, "nextAction() - size: " + actionList.size());
        Log.d(TAG, "nextAction() - currentAction not NULL: " + (currentAction != null) );
        if( currentAction != null ){
            Log.d(TAG, "nextAction() - currentAction topic: " + currentAction.topic);
        }
    }

    /**
     * The topic is read only after setMessageID and setTopic have run. The timeout is armed before
     * the topic check and the publish, so every started action has a pending timer.
     */
    private void startAction(){
        currentAction.setMessageID();
        currentAction.setTopic();
        Log.d(TAG, "start action()");

        // Handle the action timeout
        actionTimeoutHandler.removeCallbacks(actionTimeoutRunnable);
        actionTimeoutHandler.postDelayed(actionTimeoutRunnable, ACTION_TIMEOUT);

        String topic = currentAction.topic;
        if( topic == null ){
            currentAction.fail();
            return;
        }

        // The request payload is the action's JSON, sent as UTF-8 bytes.
        String message = currentAction.getReqPacket().toString();
        Log.d(TAG, "start action() - topic: " + currentAction.topic);
        Log.d(TAG, "start action() - payload: " + message );
        try {
            byte[] encodedPayload = message.getBytes("UTF-8");
            MqttMessage m = new MqttMessage(encodedPayload);
            mqttClient.publish(topic, m);
        }catch (UnsupportedEncodingException | MqttException | IllegalArgumentException | NullPointerException e){
            e.printStackTrace();
            Log.e(TAG, "startAction() - catch exception");
            onMqttClientActionFail(currentAction);
            actionTimeoutHandler.removeCallbacks(actionTimeoutRunnable);
        }
    }
    /**
     * Callback for the live connection: lost connections, incoming messages and delivery notices.
     */
    private MqttCallback mqttCallback = new MqttCallback() {

        @Override
        public void connectionLost(Throwable arg0) {
            try {
                Log.d(TAG, "connectionLost() current status: " + status + " isConnected: " + mqttClient.isConnected());
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }

            // A loss during CONNECTING or RECONNECTING belongs to an attempt already under way,
            // since reconnect itself disconnects first, so only an unexpected loss triggers
            // reconnect().
            if( status != STATUS_RECONNECTING && status != STATUS_CONNECTING ){
                Log.d(TAG, "connectionLost() - status: " + status + " try to connect" );

                reconnect();
            }
        }

        // Exceptions from parsing or from the database propagate out of this method, and Paho
        // treats an exception thrown here as fatal to the client.
        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            Log.d(TAG, "messageArrived()");

            // Measurement messages are handled here and never passed to the current action. They
            // are parsed into device, persisted and forwarded to the listener, and they complete a
            // pending type 3 action, the one subscribeCallback queues after subscribing to
            // measurements. Every other topic goes to the current action and is dropped when none
            // is running.
            if( topic.equals(topicLocalMeasurements) || topic.equals(topicRemoteMeasurements) ){
                Log.d(TAG, "messageArrived() - topic: " + topic + " message: " + new String(message.getPayload()) );

                device.parseMeasurements(message.getPayload());
                new DeviceTable(mContext).updateById(device);
                if( connectService != null ){
                    connectService.onMqttClientActionParseMeasurements(device);
                }
                // measurements request completed
                if( currentAction != null && currentAction.type == 3 ){
                    device.setAvailable();
                    currentAction = null;
                    nextAction();
                }
            }else if( currentAction != null ){
                currentAction.messageArrived(topic, message);
            }

            if( topic.equals(topicLocalMeasurements) || topic.equals(topicRemoteMeasurements) ){
                device.setAvailable();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.d(TAG, "deliveryComplete()");
        }

    };

    /**
     * Listener for the connect attempt started in connect(). onSuccess picks the topics for the
     * auth stage and subscribes; onFailure counts the failure and schedules a retry or falls back.
     */
    private IMqttActionListener connectionCallback = new IMqttActionListener(){

        @Override
        public void onSuccess(IMqttToken token) {
            Log.d(TAG, "connectionCallback - onSuccess()");

            // An action still current from the previous connection is failed, since its reply
            // topic is not subscribed yet on this clean session.
            if( currentAction != null ){
                Log.d(TAG, "connectionCallback - set to fail current action");
                currentAction.fail();
            }

            status = STATUS_CONNECTED;
            counterConnectionFail = 0;
            topics.clear();
            Log.d(TAG, "connectionCallback - authentication is AUTH_PIN? " + (auth == AUTH_PIN) );
            // The PIN stage listens only for the univocal-token reply, and the univocal stage for
            // the token reply, plus the set-time reply on the local broker. The JWT stage listens
            // for measurements and every response topic of its broker kind. subscribeCallback
            // waits for one particular topic of each set before queueing actions.
            if( auth == AUTH_PIN ){
                topics.add(topicLocalUnivocalTokenResponse);
            }else if( auth == AUTH_UNIVOCAL_TOKEN ){
                if( currentBroker == REMOTE_BROKER ){
                    topics.add(topicRemoteTokenResponse);
                }else{
                    topics.add(topicLocalTokenResponse);
                    topics.add(topicLocalSetTimeResponse);
                }
            }else{
                if( currentBroker == REMOTE_BROKER ){
                    topics.add(topicRemoteMeasurements);
                    topics.add(topicRemoteSetSetpointResponse);
                    topics.add(topicRemoteSetSchedulerResponse);
                    topics.add(topicRemoteSetModeResponse);
                    topics.add(topicRemoteSetEcoResponse);
                    topics.add(topicRemoteSetSchedulersResponse);
                    topics.add(topicRemoteGetSchedulersResponse);
                    topics.add(topicRemoteGetInfoResponse);
                    topics.add(topicRemoteSetNameResponse);
                    topics.add(topicRemoteGetConfigResponse);
                    topics.add(topicRemoteSetConfigResponse);
                    topics.add(topicRemoteGetLogsResponse);
                    topics.add(topicRemoteStartOTAResponse);
                    topics.add(topicRemoteGetLogsResponseV2);
                }else{
                    topics.add(topicLocalMeasurements);
                    topics.add(topicLocalSetSetpointResponse);
                    topics.add(topicLocalSetSchedulerResponse);
                    topics.add(topicLocalSetModeResponse);
                    topics.add(topicLocalSetEcoResponse);
                    topics.add(topicLocalSetSchedulersResponse);
                    topics.add(topicLocalGetSchedulersResponse);
                    topics.add(topicLocalGetInfoResponse);
                    topics.add(topicLocalSetNameResponse);
                    topics.add(topicLocalGetConfigResponse);
                    topics.add(topicLocalSetConfigResponse);
                    topics.add(topicLocalGetLogsResponse);
                    topics.add(topicLocalSetTimeResponse);
                    topics.add(topicLocalStartOTAResponse);
                    topics.add(topicLocalGetLogsResponseV2);
                }
            }
            subscribe();
        }

        @Override
        public void onFailure(IMqttToken token, Throwable e) {
            Log.e(TAG, "connectionCallback connect() - onFailure, MqttClient not connected");
            e.printStackTrace();
            status = STATUS_DISCONNECT;

            counterConnectionFail ++;
            Log.d(TAG,"Fail counter: " + counterConnectionFail);

            // On the second consecutive failure a new client id is generated, which the next
            // connect uses.
            if( counterConnectionFail == 2 ){
                Log.d(TAG,"connectionCallback - get a new client ID");
                clientId = MqttClient.generateClientId();
            }

            // On the sixth consecutive failure a remote or PIN connection gives up: it marks the
            // device unavailable and disconnects. An automatic local connection switches to the
            // remote broker instead. The counter is not reset by this fallback, so the next
            // failure comes straight back into this branch.
            if( counterConnectionFail > MAX_CONNECTION_FAIL ){
                Log.d(TAG, "connectionCallback() - max connection fail. Fallback...");
                if( currentBroker == REMOTE_BROKER || auth == AUTH_PIN ){
                    device.setNotAvailable();
                    disconnect();
                }else{
                    Log.d(TAG, "connectionCallback() - try to connect to the remote broker");
                    connect(REMOTE_BROKER);
                }
                return;
            }

            Log.d(TAG, "connectionCallback() - try to reconnect after " + RECONNECTION_INTERVAL + " ms");
            // Any pending retry is removed first, so repeated failures keep only one retry
            // scheduled; reconnectionRunnable then runs on the main thread after
            // RECONNECTION_INTERVAL.
            reconnectionHandler.removeCallbacks(reconnectionRunnable);
            reconnectionHandler.postDelayed(reconnectionRunnable, RECONNECTION_INTERVAL);
        }
    };

    /**
     * Completes the disconnect-then-connect path from reconnect(): once the old session has
     * closed, connect runs with the selector stored in forceBrokerConnection. A failed disconnect
     * only marks the client disconnected and starts no new attempt.
     */
    private IMqttActionListener reconnectionCallback = new IMqttActionListener(){
        @Override
        public void onSuccess(IMqttToken token) {
            Log.d(TAG, "reconnectionCallback - onSuccess()");
            connect(forceBrokerConnection);
        }

        @Override
        public void onFailure(IMqttToken token, Throwable e) {
            Log.e(TAG, "reconnectionCallback connect() - onFailure");
            e.printStackTrace();
            status = STATUS_DISCONNECT;
        }
    };

    /**
     * Completes disconnect(): on either outcome the client is marked disconnected with no broker,
     * and its service bindings are released.
     */
    private IMqttActionListener disconnectionCallback = new IMqttActionListener(){
        @Override
        public void onSuccess(IMqttToken arg0) {
            Log.d(TAG, "disconnectionCallback() - onSuccess()");
            status = STATUS_DISCONNECT;
            currentBroker = NONE_BROKER;

            if( mqttClient != null ){
                mqttClient.unregisterResources();
            }
        }

        @Override
        public void onFailure(IMqttToken arg0, Throwable arg1) {
            Log.e(TAG, "disconnectionCallback() - onFailure");
            arg1.printStackTrace();
            status = STATUS_DISCONNECT;
            currentBroker = NONE_BROKER;

            if( mqttClient != null ){
                mqttClient.unregisterResources();
            }
        }
    };

    /**
     * Runs once per subscribed topic. Only the confirmation for the stage's trigger topic queues
     * bootstrap actions, so they are not queued once per topic. The triggers are the
     * univocal-token reply in PIN mode, the set-time reply on a local univocal login, and the
     * measurements topic on a JWT login. A remote univocal login subscribes a single topic and
     * needs no check.
     */
    private IMqttActionListener subscribeCallback = new IMqttActionListener(){
        @Override
        public void onSuccess(IMqttToken arg0) {
            Log.i(TAG, "subscribe() - onSuccess()");
            if( arg0.getTopics().length > 0 ){
                Log.d(TAG, "subscribe() - ok topic: " + arg0.getTopics()[0]);
            }

            if( auth == AUTH_PIN ) { // get the univocal token
                if(
                        arg0.getTopics().length < 1 ||
                        !arg0.getTopics()[0].equals(topicLocalUnivocalTokenResponse)
                ){
                    return;
                }

                // A type 2 action with an empty request asks for the univocal token; its reply is
                // handled in onMqttClientActionSuccess.
                MqttClientAction action = new MqttClientAction(2, that);
                try {
                    JSONObject packet = new JSONObject("{}");
                    action.setReqPacket(packet);
                }catch (JSONException e){
                    e.printStackTrace();
                    Log.e(TAG, "MqttClientAction() - JSON exception");
                }
                actionList.add(0, action);
            }else{
                if( auth == AUTH_UNIVOCAL_TOKEN ){ // get the token
                    if( currentBroker == LOCAL_BROKER ){
                        if( arg0.getTopics().length < 1 || !arg0.getTopics()[0].equals(topicLocalSetTimeResponse) ){
                            return;
                        }

                        // The country code is looked up from the location saved in app settings.
                        // If the geocoder throws IOException or finds nothing, it stays null and
                        // is left out of the packet.
                        String countryISO3166_2 = null;
                        Geocoder gcd = new Geocoder(mContext, Locale.getDefault());
                        List<Address> addresses = null;

                        AppSettings appSettings = new AppSettingsTable(mContext).get();
                        try {
                            addresses = gcd.getFromLocation(appSettings.latitude, appSettings.longitude, 1);
                            if (addresses.size() > 0) {
                                countryISO3166_2 = addresses.get(0).getCountryCode();
                            }
                        }catch (IOException e){
                            e.printStackTrace();
                        }

                        TimeZone tz = TimeZone.getDefault();
                        boolean isDST = tz.inDaylightTime(new Date());

                        MqttClientAction actionToken = new MqttClientAction(0, that);
                        try {
                            JSONObject packet = new JSONObject("{}");
                            actionToken.setReqPacket(packet);
                        }catch (JSONException e){
                            e.printStackTrace();
                            Log.e(TAG, "MqttClientAction() - JSON exception");
                        }
                        actionList.add(0, actionToken);

                        // set the device time, queued before the token request
                        MqttClientAction action = new MqttClientAction(1, that);
                        try {
                            JSONObject packet = new JSONObject("{}");
                            packet.put("timestamp", System.currentTimeMillis() / 1000);
                            // The offset is in minutes east of UTC and includes any daylight
                            // saving in effect. Example: a zone two hours ahead gives 7,200,000
                            // ms, which becomes 120.
                            packet.put("offset", TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60);
                            // is_dst and country are sent only when compareFwString returns zero
                            // or less for the device firmware against "1.0.6".
                            if( device.compareFwString(device.fwVersion, "1.0.6") <= 0 ){
                                packet.put("is_dst", isDST ? 1 : 0);
                                if( countryISO3166_2 != null ){
                                    packet.put("country", countryISO3166_2);
                                }
                            }
                            action.setReqPacket(packet);
                        }catch (JSONException e){
                            e.printStackTrace();
                            Log.e(TAG, "MqttClientAction() - JSON exception");
                        }
                        // Both inserts go to index 0, so the set-time action added second runs
                        // before the token request. Example: with an empty queue, the list becomes
                        // [type 1, type 0].
                        actionList.add(0, action);
                    }else{
                        // On the remote broker no time is set; only the JWT request is queued.
                        MqttClientAction actionToken = new MqttClientAction(0, that);
                        try {
                            JSONObject packet = new JSONObject("{}");
                            actionToken.setReqPacket(packet);
                        }catch (JSONException e){
                            e.printStackTrace();
                            Log.e(TAG, "MqttClientAction() - JSON exception");
                        }
                        actionList.add(0, actionToken);
                    }
                }else if( auth == AUTH_TOKEN ){ // enqueue the first action
                    if( currentBroker == LOCAL_BROKER ){
                        if( (arg0.getTopics().length < 1) ||
                                !( arg0.getTopics()[0].equals(topicLocalMeasurements)) ){
                            return;
                        }
                    }else{
                        if( arg0.getTopics().length < 1 ||
                                !arg0.getTopics()[0].equals(topicRemoteMeasurements) ){
                            return;
                        }
                    }

                    // A type 3 action with an empty request asks for measurements. It completes in
                    // messageArrived when the measurements message arrives, not through
                    // onMqttClientActionSuccess.
                    MqttClientAction action = new MqttClientAction(3, that);
                    try {
                        JSONObject packet = new JSONObject("{}");
                        action.setReqPacket(packet);
                    }catch (JSONException e){
                        e.printStackTrace();
                        Log.e(TAG, "MqttClientAction() - JSON exception");
                    }
                    actionList.add(0, action);

                    // When device.updating is set, a type 12 action is inserted ahead of the
                    // measurements request. The updating and ignored flags are cleared, so this
                    // happens only once.
                    if( device.updating ){ // the device has been upgraded, request the config
                        Log.e(TAG, "Device is upgrading! Request config");
                        device.updating = false;
                        device.ignored = false;

                        MqttClientAction actionToken = new MqttClientAction(12, that);
                        try {
                            JSONObject packet = new JSONObject("{}");
                            actionToken.setReqPacket(packet);
                        }catch (JSONException e){
                            e.printStackTrace();
                            Log.e(TAG, "MqttClientAction() - JSON exception");
                        }
                        actionList.add(0, actionToken);
                    }
                }
            }

            // Reached only after a trigger topic, or in a stage with no topic check; it starts the
            // head of the queue if nothing is in flight.
            nextAction();
        }

        // Any failed subscription restarts the connection, so the whole topic set is requested
        // again on a new session.
        @Override
        public void onFailure(IMqttToken arg0, Throwable arg1) {
            if( arg1 != null )
                arg1.printStackTrace();
            Log.e(TAG, "subscribe() - onFail() reconnecting...");
            reconnect();
        }

    };

    /**
     * Callbacks to the single registered listener. Finish reports completed actions, and for logs
     * only the final packet. Fail reports failed actions, ParseMeasurements reports each
     * measurements message, and PartialPacketReceived reports each intermediate log packet with
     * its received and total counts.
     */
    public interface MqttClientManagerListener {
        void onMqttClientActionFinish(Device device, MqttClientAction action);
        void onMqttClientActionFail(Device device, MqttClientAction action);
        void onMqttClientActionParseMeasurements(Device device);
        void onMqttClientActionPartialPacketReceived(Device device, int totalPacketReceived, int totalPacketNumber);
    }

    /**
     * Replaces any previous listener; passing null stops notifications.
     */
    public void registerListener(MqttClientManagerListener service){
        connectService = service;
    }

    /**
     * Called when an action fails, including from startAction on publish errors. It cancels the
     * timeout and notifies the listener, but frees the queue only if the failed action is the
     * current one. A late failure from an older action with another message_id leaves the current
     * action running.
     */
    public void onMqttClientActionFail(MqttClientAction action){
        actionTimeoutHandler.removeCallbacks(actionTimeoutRunnable);

        if( connectService != null ){
            connectService.onMqttClientActionFail(device, action);
        }

        if( currentAction != null && currentAction.message_id == action.message_id ){
            Log.e(TAG, "onMqttClietnActionFail() - fail action " + action.message_id );
            currentAction = null;
            nextAction();
        }
    }

    /**
     * Called when an action receives its reply. Types 2 and 14 are reported to the listener later,
     * in their own branches, once the reply has been checked.
     */
    public void onMqttClientActionSuccess(MqttClientAction action){
        actionTimeoutHandler.removeCallbacks(actionTimeoutRunnable);

        if( connectService != null ){
            if( action.type != 2 && action.type != 14 ) {
                connectService.onMqttClientActionFinish(device, action);
            }
        }

        Log.d(TAG, "onMqttClientActionSuccess() - " + action.type);

        // JWT reply: the token is stored in the local or server token fields according to the
        // broker in use and persisted. reconnect() then drops the univocal-token session, so
        // connect() can log in with the new token if its expire lies in the future. currentAction
        // is not cleared in this branch; the next successful connection fails whatever action is
        // still current.
        if( action.type == 0 ){ // token
            JSONObject packet = action.getResPacket();

            try {
                String token = packet.getString("token");
                long expire = packet.getLong("expire");

                if( currentBroker == LOCAL_BROKER ){
                    device.localToken = token;
                    device.localTokenExpire = expire;
                }else{
                    device.serverToken = token;
                    device.serverTokenExpire = expire;
                }

                new DeviceTable(mContext).updateById(device);
                reconnect();
            }catch (JSONException e){
                Log.e(TAG, "onMqttClientActionSuccess() - JSONExcpetion");
                e.printStackTrace();
            }
        }else if( action.type == 2 ){ // univocal token
            JSONObject packet = action.getResPacket();

            try {
                device.univocalToken = packet.getString("token");

                if( connectService != null ){
                    connectService.onMqttClientActionFinish(device, action);
                }
            }catch (JSONException e){
                Log.e(TAG, "onMqttClientActionSuccess() - JSONExcpetion");
                e.printStackTrace();
            }
        }else if( action.type == 14 ){ // logs
            JSONObject packet = action.getResPacket();

            try {
                // log_count holds the number of received log packets over the total
                if( !packet.has("log_count") ){
                    Log.e(TAG, "onMqttClientActionSuccess() - Logs: Action has not a log_count");
                    action.fail();
                    return;
                }

                // log_count has the form received/total. Example: "3/5" is reported as partial
                // progress and the action keeps waiting, while "5/5", or a received count above
                // the total, finishes it. A missing field, or a value without exactly one slash,
                // fails the action.
                String log_count = packet.getString("log_count");
                String counts[] = log_count.split("\\/");
                if( counts.length != 2 ){
                    Log.e(TAG, "onMqttClientActionSuccess() - Logs: Invalid log_count " + log_count);
                    action.fail();
                    return;
                }

                Log.d(TAG, "onMqttClientActionSuccess() - Logs: " + counts[0] + "/" + counts[1]);
                if( Integer.parseInt(counts[0]) >= Integer.parseInt(counts[1]) ){
                    if( connectService != null ){
                        connectService.onMqttClientActionFinish(device, action);
                    }

                    if( currentAction == null ){
                        return;
                    }

                    if( currentAction.message_id == action.message_id ){
                        Log.e(TAG, "onMqttClietnActionSuccess() - success action " + action.message_id );
                        currentAction = null;
                        nextAction();
                    }
                }else{
                    if( connectService != null ){
                        connectService.onMqttClientActionPartialPacketReceived(device, Integer.parseInt(counts[0]), Integer.parseInt(counts[1]));
                    }
                    // The timeout was removed at the top of this method, so posting it again gives
                    // the next packet a full ACTION_TIMEOUT.
                    actionTimeoutHandler.postDelayed(actionTimeoutRunnable, ACTION_TIMEOUT);
                    Log.d(TAG, "onMqttClientActionSuccess() - Logs: packet " + log_count + " received, waiting the next packet...");
                }
            }catch (JSONException e){
                Log.e(TAG, "onMqttClientActionSuccess() - JSONExcpetion");
                e.printStackTrace();
            }
        }else{
            // Every other type ends when its reply arrives, provided the reply belongs to the
            // current action.
            if( currentAction != null && currentAction.message_id == action.message_id ){
                Log.e(TAG, "onMqttClietnActionSuccess() - success action " + action.message_id );
                currentAction = null;
                nextAction();
            }
        }
    }

    /**
     * Appends a set-time request to the queue, and only when currentBroker is LOCAL_BROKER; on any
     * other broker it does nothing. The packet has the same fields and firmware condition as the
     * one built during a local univocal login.
     */
    public void setTimestamp(){
        if( this.currentBroker != LOCAL_BROKER ){
            return;
        }

        String countryISO3166_2 = null;
        Geocoder gcd = new Geocoder(mContext, Locale.getDefault());
        List<Address> addresses = null;

        AppSettings appSettings = new AppSettingsTable(mContext).get();
        try {
            addresses = gcd.getFromLocation(appSettings.latitude, appSettings.longitude, 1);
            if (addresses.size() > 0) {
                countryISO3166_2 = addresses.get(0).getCountryCode();
            }
        }catch (IOException e){
            e.printStackTrace();
        }

        TimeZone tz = TimeZone.getDefault();
        boolean isDST = tz.inDaylightTime(new Date());

        MqttClientAction action = new MqttClientAction(1, that);
        try {
            JSONObject packet = new JSONObject("{}");
            packet.put("timestamp", System.currentTimeMillis() / 1000);
            packet.put("offset", TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60);
            action.setReqPacket(packet);

            if( device.compareFwString(device.fwVersion, "1.0.6") <= 0 ) {
                packet.put("is_dst", isDST ? 1 : 0);
                if(countryISO3166_2 != null ){
                    packet.put("country", countryISO3166_2);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
            Log.e(TAG, "MqttClientAction() - JSON exception");
        }
        actionList.add(action);

        nextAction();
    }

    /**
     * Public entry point for requests. It wraps the packet in an action of the given type, appends
     * it behind any queued work, and starts it at once if nothing is in flight; the packet is not
     * checked here.
     */
    public void addAction(int type, JSONObject reqPacket){
        MqttClientAction action = new MqttClientAction(type, that);
        action.setReqPacket(reqPacket);
        actionList.add(action);
        nextAction();
    }

}
