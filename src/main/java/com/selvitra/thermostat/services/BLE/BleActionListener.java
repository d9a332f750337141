/*
 * Callbacks reporting an action's notification, finish or failure, plus a Bluetooth restart
 * request.
 */
package com.selvitra.thermostat.services.BLE;

public interface BleActionListener {
    public void onCharacteristicNotification(BLEaction action);
    public void onFinish(BLEaction action);
    void onFail(BLEaction action);
    void onRestartBluetooth();
}
