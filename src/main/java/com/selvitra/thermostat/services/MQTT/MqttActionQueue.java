/*
 * Runs MqttActions one at a time in the order they were added. add() registers the queue as each
 * action's listener, stamps a message id into its packet and tries to start it. Later ones wait
 * until the running action reports finish or failure. Each outcome is passed to the optional queue
 * listener, and when it belongs to the running action the next queued one starts.
 */
package com.selvitra.thermostat.services.MQTT;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;

public class MqttActionQueue implements MqttAction.MqttActionListener {
    private static final String TAG = "MqttActionQueue";
    /**
     * Actions waiting to run; the running one has already been taken out.
     */
    private ArrayList<MqttAction> queue = new ArrayList<>();
    /**
     * null means nothing is running, so nextAction() may start the head of the queue.
     */
    private MqttAction currentAction = null;
    private MqttActionQueueListener mqttActionQueueListener = null;

    public void setMqttActionQueueListener(final MqttActionQueueListener listener) {
        mqttActionQueueListener = listener;
    }

    public void add(final MqttAction action) {
        Log.d(TAG, "add() - add action");
        // The listener is set before start() can run, so the outcome of an action started at once
        // inside add() still reaches the queue.
        action.setMqttActionListener(this);
        try {
            // store the time in ms as message id, responses with another id are discarded
            action.packet.put("message_id", System.currentTimeMillis());
        } catch (final JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "add() catch JSON exception");
            onFail(action);
        }
        queue.add(action);
        // When the queue is idle, the action starts synchronously inside this call.
        nextAction();
    }

    public void remove() {
        Log.d(TAG, "remove() - remove action");
        currentAction = null;
        nextAction();
    }

    public MqttAction getCurrentAction() {
        return currentAction;
    }

    /**
     * Starts the oldest waiting action only when none is running; otherwise this call does
     * nothing.
     */
    public void nextAction() {
        Log.d(TAG, "nextAction() - next action");

        if (currentAction == null && queue.size() != 0) {
            currentAction = queue.remove(0);
            currentAction.start();
        } else {
            Log.d(TAG, "nextAction() - size: " + queue.size());
            Log.d(TAG, "nextAction() - currentAction not NULL: " + (currentAction != null));
        }
    }

    @Override
    public void onFail(final MqttAction action) {
        if (mqttActionQueueListener != null) {
            mqttActionQueueListener.onMqttActionFail(action);
        }

        // remove currentAction from queue
        if (currentAction != null && currentAction.id == action.id) {
            Log.e(TAG, "onFail() - fail action " + action.id);
            remove();
        }
    }

    @Override
    public void onFinish(final MqttAction action) {
        if (mqttActionQueueListener != null) {
            mqttActionQueueListener.onMqttActionFinish(action);
        }

        // remove currentAction from queue
        if (currentAction != null && currentAction.id == action.id) {
            Log.i(TAG, "onFinish() - finish action " + action.id);
            remove();
        }
    }

    public interface MqttActionQueueListener {
        void onMqttActionFinish(MqttAction action);
        void onMqttActionFail(MqttAction action);
    }
}
