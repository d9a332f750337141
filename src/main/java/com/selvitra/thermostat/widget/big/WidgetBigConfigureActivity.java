/*
 * Runs when a big widget is placed and binds it to one thermostat device before the host shows it.
 * The widget id comes from the launching intent, and the device list is read from DeviceTable.
 * With no devices it cancels; with exactly one it binds that device without asking; with several
 * it shows a single-choice dialog. Binding stores a WidgetBigSettings row and announces it through
 * WidgetMessage.addWidgetBig, then sendResult returns RESULT_OK with the id. Every other way out
 * leaves RESULT_CANCELED.
 */
package com.selvitra.thermostat.widget.big;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.database.tables.WidgetBigSettingsTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.widget.WidgetMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration screen for the {@link WidgetBig WidgetBig} AppWidget.
 */
public class WidgetBigConfigureActivity extends AppCompatActivity{

    private int mAppWidgetId;

    private List<Device> devices;
    private int selected_device_index = 0;
    private Device selectedDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Setting CANCELED first means any early finish or back press reports a cancelled
        // configuration, so the host does not keep the unconfigured widget.
        setResult(RESULT_CANCELED);
        getWidgetID();
    }

    private void getWidgetID(){
        // If the intent has no extras the id stays 0, which equals
        // AppWidgetManager.INVALID_APPWIDGET_ID, so the check below ends the activity.
        mAppWidgetId = 0;
        devices = new ArrayList<Device>();

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
            finish();
            return;
        }

        showConfigureDialog();
    }


    private void showConfigureDialog(){
        devices = new DeviceTable(getApplicationContext()).getAll();
        // A widget cannot be bound without a device, so placement is cancelled instead of showing
        // an empty list.
        if(devices.size() == 0){
            this.setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // One device leaves nothing to choose: the settings row is written and the service told at
        // once, and no dialog is created.
        if(devices.size() == 1){
            WidgetBigSettings widgetSettings = new WidgetBigSettings();
            widgetSettings.deviceID = devices.get(0).id;
            widgetSettings.widgetID = mAppWidgetId;
            new WidgetBigSettingsTable(getApplicationContext()).create(widgetSettings);
            new WidgetMessage(getApplicationContext()).addWidgetBig(widgetSettings);
            sendResult();
            return;
        }
        //Build settings dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogtheme);
        List<String> deviceNames =  new ArrayList<String>();
        for(Device device : devices){
            deviceNames.add(device.name);
        }
        // Matches the preselected item passed to setSingleChoiceItems, so pressing OK without
        // touching the list binds the first device.
        selected_device_index = 0;
        builder.setSingleChoiceItems(deviceNames.toArray(new CharSequence[deviceNames.size()]), selected_device_index, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i){
                // Only records the pick; nothing is saved until the positive button is pressed.
                selected_device_index = i;
            }
        });
        builder.setTitle(getString(R.string.select_a_xilon));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i){
                // The stored index is resolved against the same devices list the names were built
                // from, so positions line up one to one.
                selectedDevice = devices.get(selected_device_index);
                WidgetBigSettings widgetSettings = new WidgetBigSettings();
                widgetSettings.deviceID = selectedDevice.id;
                widgetSettings.widgetID = mAppWidgetId;
                new WidgetBigSettingsTable(getApplicationContext()).create(widgetSettings);
                new WidgetMessage(getApplicationContext()).addWidgetBig(widgetSettings);
                sendResult();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        final AlertDialog alertDialog = builder.create();
        // Button styling is done on show because the dialog's buttons are only available after it
        // has been shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface arg0){
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#2F7FCD"));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
            }
        });
        // Closing the dialog any other way, such as back or a touch outside, cancels configuration
        // and closes the activity.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * The host expects the widget id back in the result intent; RESULT_OK together with it
     * completes placement.
     */
    private void sendResult(){
        // Return the configured widget id to the widget host
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

}
