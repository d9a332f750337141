package com.selvitra.thermostat.services.BLE;

import android.app.Activity;

import com.selvitra.thermostat.Activities.DfuNotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service subclass. Only the notification target and the debug flag are customised
 * here.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Activity opened when the DFU notification is pressed
        return DfuNotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        // DFU library logs are always disabled
        return false;
    }
}
