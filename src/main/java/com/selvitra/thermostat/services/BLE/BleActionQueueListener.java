/*
 * The same four events as the action listener, with method names prefixed by "Action" except the
 * restart request.
 */
package com.selvitra.thermostat.services.BLE;

public interface BleActionQueueListener {
    public void onActionCharacteristicNotification(BLEaction action);

    void onActionFinish(BLEaction action);

    void onActionFail(BLEaction action);

    void onRestartBluetooth();
}
