/*
 * Runs BLE actions one at a time in the order they were added. add() appends an action and starts
 * it if none is running. The queue is each action's listener, so the action's onFinish or onFail
 * clears the current action and starts the next. Each event is passed to the optional
 * BleActionQueueListener before the queue moves on.
 */
package com.selvitra.thermostat.services.BLE;

import android.util.Log;

import java.util.ArrayList;

/**
 * class to handle the BLE action queue
 */
public class BLEactionQueue implements BleActionListener {
    private static final String TAG = "BLEactionQueue";

    /* list of BLEaction */
    private ArrayList<BLEaction> queue = new ArrayList<>();
    /* current BLEaction */
    private BLEaction currentAction = null;
    /**
     * Optional outside listener; when it is null, events are not passed on, but the queue still
     * advances.
     */
    private BleActionQueueListener bleActionQueueListener = null;

    /**
     * set BleActionQueueListener
     *
     * @param listener instance of BleActionQueueListener
     */
    public void setBleActionQueueListener(BleActionQueueListener listener) {
        bleActionQueueListener = listener;
    }

    /**
     * add action to list
     *
     * @param action instance of BLEaction to add
     */
    public void add(BLEaction action) {
        Log.d(TAG, "add() - add action");
        // Makes the queue the action's listener, so the action's completion drives nextAction().
        action.setBleActionListener(this);
        queue.add(action);
        nextAction();
    }

    /**
     * remove current action from list
     */
    public void remove() {
        Log.d(TAG, "remove() - remove action");
        // Clearing currentAction is what lets nextAction() start the next waiting action.
        currentAction = null;
        nextAction();
    }

    /**
     * get current action
     */
    public BLEaction getCurrentAction() {
        return currentAction;
    }

    /**
     * run next action
     */
    public void nextAction() {
        Log.d(TAG, "nextAction() - next action");
        // Starts an action only when none is running; the started action is removed from the list,
        // so the list holds only waiting actions.
        if (currentAction == null && queue.size() != 0) {
            currentAction = queue.remove(0);
            currentAction.start();
        } else {
            Log.d(TAG, "nextAction() - size: "+queue.size());
            Log.d(TAG, "nextAction() - currentAction not NULL: "+(currentAction != null));
        }
    }

    @Override
    public void onFail(BLEaction action) {
        if (bleActionQueueListener != null) {
            bleActionQueueListener.onActionFail(action);
        }

        if (currentAction != null) {
            // Matching is by id alone: a report for an action other than the current one is passed
            // on but does not advance the queue, and actions with equal ids count as the same.
            if (currentAction.id == action.id) {
                Log.e(TAG, "onFail() - fail action "+action.id);
                remove();
            }
        }
    }

    @Override
    public void onFinish(BLEaction action) {
        if (bleActionQueueListener != null) {
            bleActionQueueListener.onActionFinish(action);
        }

        if (currentAction != null) {
            Log.d(TAG, "current ID: "+currentAction.id+", action ID: "+action.id);
            // The same id check as in onFail: only the current action's completion starts the next
            // action.
            if (currentAction.id == action.id) {
                Log.i(TAG, "onFinish() - finish action "+action.id);
                remove();
            }
        }
    }

    @Override
    public void onCharacteristicNotification(BLEaction action) {
        // Notifications are only passed on; they never change which action is current.
        if (bleActionQueueListener != null) {
            bleActionQueueListener.onActionCharacteristicNotification(action);
        }
    }

    @Override
    public void onRestartBluetooth() {
        if(bleActionQueueListener!=null){
            bleActionQueueListener.onRestartBluetooth();
        }
    }
}
