/*
 * Runs one MQTT request and response exchange with a device. An action of a given type holds a
 * JSON request stamped with a generated message_id and picks its publish topic from the manager's
 * fields, based on the type and the current broker. It then looks at incoming messages and keeps
 * only those whose message_id matches its own; each kept response's status decides whether the
 * manager's success or failure callback runs. The id must be set through setReqPacket or
 * setMessageID before replies arrive, or matching compares against 0. setTopic must run before
 * topic is read.
 */
package com.selvitra.thermostat.services.MQTT;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttClientAction {

    private static final String TAG = "MqttClientAction";
    /**
     * One of the ACTION_REQ_* values. setTopic switches on it; a value outside 0 to 15 matches no
     * case and leaves topic unchanged.
     */
    public int type;
    public static final int ACTION_REQ_TOKEN                =0;
    public static final int ACTION_REQ_SET_TIME             =1;
    public static final int ACTION_REQ_UNIVOCAL_TOKEN       =2;
    public static final int ACTION_REQ_MEASUREMENTS         =3;
    public static final int ACTION_REQ_SET_SETPOINT         =4;
    public static final int ACTION_REQ_SET_MODE             =5;
    public static final int ACTION_REQ_SET_ECO              =6;
    public static final int ACTION_REQ_SET_SCHEDULER        =7;
    public static final int ACTION_REQ_SET_NAME             =8;
    public static final int ACTION_REQ_GET_SCHEDULERS       =9;
    public static final int ACTION_REQ_SET_SCHEDULERS       =10;
    public static final int ACTION_REQ_GET_INFO             =11;
    public static final int ACTION_REQ_GET_CONFIG           =12;
    public static final int ACTION_REQ_SET_CONFIG           =13;
    public static final int ACTION_REQ_GET_LOGS             =14;
    public static final int ACTION_REQ_START_OTA            =15;

    private JSONObject reqPacket = null;
    private JSONObject resPacket = null;
    /**
     * Every matched response is appended here, including repeats of the same id. The shown code
     * never clears the list.
     */
    private List<JSONObject> allResPackets = new ArrayList<>();
    private MqttClientManager mqttClientManager = null;
    /**
     * Set to this in the constructor and passed to the manager's success and failure callbacks.
     */
    private MqttClientAction that = null;

    /**
     * Stays 0 until setReqPacket or setMessageID runs. Until then only a response carrying
     * message_id 0 is accepted.
     */
    long message_id = 0;
    /**
     * Null until setTopic assigns it. It stays null for ACTION_REQ_SET_TIME when the broker is not
     * 1.
     */
    String topic = null;

    MqttClientAction(int type, MqttClientManager mqttClientManager){
        this.type = type;
        try {
            // Starts as an empty object, so setMessageID can stamp it even when setReqPacket is
            // never called.
            reqPacket = new JSONObject("{}");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "MqttClientAction() - JSON exception");
            // mqttClientManager is assigned only after this point, so fail() here only logs.
            fail();
        }
        that = this;
        this.mqttClientManager = mqttClientManager;

    }

    /**
     * Public and callable more than once. For example, setTopic may report a failure and a non-200
     * response may later report another.
     */
    public void fail(){
        Log.e(TAG, "fail() - "+message_id);
        if(mqttClientManager != null){
            mqttClientManager.onMqttClientActionFail(that);
        }
    }

    private void success(){
        Log.e(TAG, "success() - "+message_id);
        if(mqttClientManager != null){
            mqttClientManager.onMqttClientActionSuccess(that);
        }
    }

    /**
     * Draws a fresh id on each call and writes it into the caller's object itself before keeping
     * it. If put throws, message_id has already changed but reqPacket keeps the previous object.
     */
    void setReqPacket(JSONObject pack){
        message_id = messageIdGenerator();
        try {
            pack.put("message_id", message_id);
            reqPacket = pack;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "setReqPacket() - JSON exception");
            fail();
        }
    }

    public JSONObject getReqPacket(){
        return reqPacket;
    }

    public JSONObject getResPacket(){
        return resPacket;
    }

    public List<JSONObject> getAllResPackets(){
        return allResPackets;
    }

    /**
     * Parse errors, or a missing message_id or status key, throw out of this method to the caller
     * without any callback. A reply for another id returns quietly, and the action keeps waiting.
     */
    void messageArrived(String topic, MqttMessage message) throws Exception {
        Log.d(TAG, "messageArrived() - topic: "+topic+" message: "+new String(message.getPayload()));
        JSONObject res = new JSONObject(new String(message.getPayload()));

        // This local shadows the field, so the comparison below needs this.message_id.
        long message_id = res.getLong("message_id");
        if(message_id != this.message_id){
            Log.d(TAG, "messageArrived() - discard because "+message_id+" != "+this.message_id);
            return;  // discard message
        }

        resPacket = res;
        allResPackets.add(resPacket);
        // any status other than 200 counts as a failure
        if(res.getInt("status") != 200) {
            fail();
        }else{
            success();
        }
    }

    // message id: current time in milliseconds without its first four digits
    private long messageIdGenerator(){

        // Example: a time of 1234567890123 ms is 13 digits. Dropping the first four gives
        // "567890123", so the id is 567890123. parseLong drops any leading zeros.
        String timeInMilliseconds = Long.toString(System.currentTimeMillis());
        // With a 13-digit time, nine digits remain, so ids repeat every 10^9 ms. Two actions
        // stamped in the same millisecond get the same id.
        String result = timeInMilliseconds.substring(4, timeInMilliseconds.length());

        long message_id = Long.parseLong(result);

        return message_id;
    }

    /**
     * Does the same as setReqPacket but stamps the current reqPacket. Each call replaces the id,
     * so replies to an earlier id are then discarded.
     */
    public void setMessageID(){
        message_id = messageIdGenerator();
        try {
            reqPacket.put("message_id", message_id);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "setReqPacket() - JSON exception");
            fail();
        }
    }

    /**
     * Reads currentBroker and the topic fields at call time, so it must run after the manager has
     * settled which broker is in use. Broker value 1 selects the local topic; any other value
     * selects the remote one. A null manager makes this throw.
     */
    public void setTopic() {
        switch (type) {
            case MqttClientAction.ACTION_REQ_TOKEN:
                if(mqttClientManager.currentBroker == 1) {
                    topic = mqttClientManager.topicLocalTokenRequest;
                }
                else{
                    topic = mqttClientManager.topicRemoteTokenRequest;
                }
                break;
            case MqttClientAction.ACTION_REQ_SET_TIME:
                if(mqttClientManager.currentBroker == 1) {
                    topic = mqttClientManager.topicLocalSetTimeRequest;
                }
                else{
                    // No remote topic exists for this type, so the action reports failure and
                    // topic keeps its old value.
                    this.fail();
                }
                break;
            case MqttClientAction.ACTION_REQ_UNIVOCAL_TOKEN:
                // Always the local topic, whatever the broker.
                topic = mqttClientManager.topicLocalUnivocalTokenRequest;
                break;
            case MqttClientAction.ACTION_REQ_MEASUREMENTS:
                if(mqttClientManager.currentBroker == 1) {
                    topic = mqttClientManager.topicLocalMeasurementsRequest;
                }
                else{
                    topic = mqttClientManager.topicRemoteMeasurementsRequest;
                }
                break;
            case MqttClientAction.ACTION_REQ_SET_SETPOINT:
                if(mqttClientManager.currentBroker == 1) {
                    topic = mqttClientManager.topicLocalSetSetpointRequest;
                }
                else{
                    topic = mqttClientManager.topicRemoteSetSetpointRequest;
                }
                break;
            case MqttClientAction.ACTION_REQ_SET_MODE:
                if(mqttClientManager.currentBroker == 1) {
                    topic = mqttClientManager.topicLocalSetModeRequest;
                }
                else{
                    topic = mqttClientManager.topicRemoteSetModeRequest;
                }
                break;
            case MqttClientAction.ACTION_REQ_SET_ECO:
                if(mqttClientManager.currentBroker == 1) {
                    topic = mqttClientManager.topicLocalSetEcoRequest;
                }
                else{
                    topic = mqttClientManager.topicRemoteSetEcoRequest;
                }
                break;
            case MqttClientAction.ACTION_REQ_SET_SCHEDULER:
                if(mqttClientManager.currentBroker == 1) {
                    topic = mqttClientManager.topicLocalSetSchedulerRequest;
                }
                else{
                    topic = mqttClientManager.topicRemoteSetSchedulerRequest;
                }
                break;
            case MqttClientAction.ACTION_REQ_SET_NAME:
                if(mqttClientManager.currentBroker == 1) {
                    topic = mqttClientManager.topicLocalSetNameRequest;
                }
                else{
                    topic = mqttClientManager.topicRemoteSetNameRequest;
                }
                break;
            case MqttClientAction.ACTION_REQ_GET_SCHEDULERS:
                if(mqttClientManager.currentBroker == 1) {
                    topic = mqttClientManager.topicLocalGetSchedulersRequest;
                }
                else{
                    topic = mqttClientManager.topicRemoteGetSchedulersRequest;
                }
                break;
            case MqttClientAction.ACTION_REQ_SET_SCHEDULERS:
                if(mqttClientManager.currentBroker == 1) {
                    topic = mqttClientManager.topicLocalSetSchedulersRequest;
                }
                else{
                    topic = mqttClientManager.topicRemoteSetSchedulersRequest;
                }
                break;
            case MqttClientAction.ACTION_REQ_GET_INFO:
                if(mqttClientManager.currentBroker == 1) {
                    topic = mqttClientManager.topicLocalGetInfoRequest;
                }
                else{
                    topic = mqttClientManager.topicRemoteGetInfoRequest;
                }
                break;
            case MqttClientAction.ACTION_REQ_SET_CONFIG:
                if(mqttClientManager.currentBroker == 1) {
                    topic = mqttClientManager.topicLocalSetConfigRequest;
                }
                else{
                    topic = mqttClientManager.topicRemoteSetConfigRequest;
                }
                break;
            case MqttClientAction.ACTION_REQ_GET_CONFIG:
                if(mqttClientManager.currentBroker == 1) {
                    topic = mqttClientManager.topicLocalGetConfigRequest;
                }
                else{
                    topic = mqttClientManager.topicRemoteGetConfigRequest;
                }
                break;
            case MqttClientAction.ACTION_REQ_GET_LOGS:
                if(mqttClientManager.currentBroker == 1) {
                    // The literal builds the string "1.0.6". When compareFwString on the device's
                    // fwVersion against it returns zero or less, the V2 topic is used; otherwise
                    // the plain one is used.
                    if(mqttClientManager.device.compareFwString(mqttClientManager.device.fwVersion, ""+1+"."+0+"."+6) <= 0) {
                        topic = mqttClientManager.topicLocalGetLogsRequestV2;
                    }
                    else{
                        topic = mqttClientManager.topicLocalGetLogsRequest;
                    }
                }
                else{
                    // Same firmware test as the local branch, choosing between the two remote log
                    // topics.
                    if(mqttClientManager.device.compareFwString(mqttClientManager.device.fwVersion, ""+1+"."+0+"."+6) <= 0) {
                        topic = mqttClientManager.topicRemoteGetLogsRequestV2;
                    }
                    else{
                        topic = mqttClientManager.topicRemoteGetLogsRequest;
                    }
                }
                break;
            case MqttClientAction.ACTION_REQ_START_OTA:
                if(mqttClientManager.currentBroker == 1) {
                    // Like most cases here, the local or remote topic follows currentBroker alone.
                    topic = mqttClientManager.topicLocalStartOTARequest;
                }
                else{
                    topic = mqttClientManager.topicRemoteStartOTARequest;
                }
                break;
        }
    }

}
