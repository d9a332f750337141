/*
 * Lets the user choose which registered device a newly placed light widget follows, and returns
 * that choice to the widget host. onCreate marks the result canceled, then getWidgetID reads the
 * widget id and showConfigureDialog loads every device. With no devices the activity just closes,
 * with one device it is taken without asking, and with several a single-choice dialog picks it.
 * For the chosen device, a WidgetLightSettings row holding the device and widget ids is created
 * and passed to WidgetMessage.addWidgetLight. sendResult then returns RESULT_OK with the widget
 * id.
 */
package com.selvitra.thermostat.widget.light;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.database.tables.WidgetLightSettingsTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.widget.WidgetMessage;

import java.util.ArrayList;
import java.util.List;

public class WidgetLightConfigureActivity extends AppCompatActivity {

    private int mAppWidgetId;


    // The list of all devices registered by the user
    private List<Device> devices;
    // The device currently selected by the user
    private int selected_device_index = 0;
    private Device selectedDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The widget host treats a canceled result as declining the widget, so any exit before
        // sendResult, such as the back button or an early finish, leaves no widget placed.
        setResult(RESULT_CANCELED);   // Set default to cancel

        getWidgetID();

    }

    // Read appWidgetId, that we need to update.
    private void getWidgetID(){
        // The id falls back to the invalid value when the intent has no extras or lacks the widget
        // id key. The check below then closes the activity with the result still canceled.
        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        devices = new ArrayList<>();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        showConfigureDialog();
    }

    private void showConfigureDialog() {
        devices = new DeviceTable(getApplicationContext()).getAll();
        // With no devices there is nothing to bind the widget to, so configuration is refused.
        if (devices.size() == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        if (devices.size() == 1) {
            // Only one device, don't show the dialog
            // because we already know what is the user
            // desired device to associate with the widget:
            // the single one defined.
            WidgetLightSettings widgetLightSettings = new WidgetLightSettings();
            widgetLightSettings.deviceID = devices.get(0).id;
            widgetLightSettings.widgetID = this.mAppWidgetId;
            new WidgetLightSettingsTable(getApplicationContext()).create(widgetLightSettings);

            WidgetMessage widgetMessage = new WidgetMessage(getApplicationContext());
            widgetMessage.addWidgetLight(widgetLightSettings);
            sendResult();
            return;
        }

        // Show the user a dialog asking which is the desired device to monitor.
        AlertDialog.Builder builder = new AlertDialog.Builder(WidgetLightConfigureActivity.this, R.style.MyDialogtheme);
        List<String> items = new ArrayList<>();

        for (Device device : devices) {
            items.add(device.name);
        }

        // Declared final so the show listener can reach it; builder.create assigns it before the
        // dialog is shown, so it is set when onShow runs.
        final AlertDialog alertDialog;
        // Starts at 0 to match the item shown as preselected, so pressing OK without tapping picks
        // the first device. With three devices, tapping the second sets it to 1 and OK binds
        // devices.get(1).
        selected_device_index = 0;
        builder.setSingleChoiceItems(items.toArray(new CharSequence[items.size()]), selected_device_index,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        selected_device_index = item;

                    }
                });

        builder.setTitle(getString(R.string.select_a_xilon));

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the last tapped index. The index always lies within the list because the
                // dialog items were built one per device, in list order.
                selectedDevice = devices.get(selected_device_index);

                WidgetLightSettings widgetLightSettings = new WidgetLightSettings();
                widgetLightSettings.deviceID = selectedDevice.id;
                widgetLightSettings.widgetID = mAppWidgetId;
                new WidgetLightSettingsTable(getApplicationContext()).create(widgetLightSettings);

                WidgetMessage widgetMessage = new WidgetMessage(getApplicationContext());
                widgetMessage.addWidgetLight(widgetLightSettings);

                sendResult();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Close the activity when the user presses cancel
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The dialog buttons exist only once the dialog is shown, so their styling is
                // applied here rather than on the builder.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18.0f);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF2F7FCD);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18.0f);
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Close the activity when the dialog is dismissed
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        alertDialog.show();
    }

    private void sendResult() {
        // return the appWidgetId
        Intent resultValue = new Intent();
        // The host expects the same widget id back in the result intent to confirm which widget
        // was configured.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
