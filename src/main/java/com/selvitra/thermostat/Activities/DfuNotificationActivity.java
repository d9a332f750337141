/*
 * Shows nothing and always finishes in onCreate. When it is the only activity in its task, it
 * launches SplashScreen first.
 */
package com.selvitra.thermostat.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Opened when the DFU notification of DfuService is pressed. The screen that started the update
 * shows its progress: when it is still in the task, finishing brings it back; otherwise the app
 * is started from its launcher screen.
 */
public class DfuNotificationActivity extends Activity {
    private static final String TAG = "DfuNotificationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() - task root: " + isTaskRoot());
        // isTaskRoot is true when no activity sits below this one, so finishing without a launch
        // would leave the app closed.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, SplashScreen.class);
            startActivity(intent);
        }
        finish();
    }
}
