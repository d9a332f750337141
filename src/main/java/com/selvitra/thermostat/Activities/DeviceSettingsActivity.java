/*
 * Shows and edits one device's settings, reading them from the device through the inherited
 * services manager and writing edits back. The flow is: onServiceConnected resolves the device and
 * calls getSettings. The onGetSettings or onNotGetSettings callback then either retries or hands a
 * loaded record to onSettingsRead, which fills the views and wires their listeners. Two
 * DeviceSettings objects are kept, originalDeviceSettings for what the device holds and
 * newDeviceSettings for edits, and each editor compares them to swap the toolbar between the save
 * menu and the normal one. Saving goes through setSettings and the onSettingsSet or
 * onSettingsNotSet callback, and the shared Spinner shows progress, errors and Retry for both
 * reads and writes.
 */
package com.selvitra.thermostat.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.github.aakira.expandablelayout.ExpandableLayoutListener;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.selvitra.thermostat.Activities.BaseActivities.BaseNavigationActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.DeviceSettingsTable;
import com.selvitra.thermostat.elements.AppXilonSupport;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.DeviceSettings;
import com.selvitra.thermostat.elements.Spinner;
import com.selvitra.thermostat.elements.TemperatureSelector;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The on... callbacks overridden below are invoked through the base activity's service layer. Each
 * one returns early when the reported device id differs from this screen's device, so events for
 * other devices never touch this state.
 */
public class DeviceSettingsActivity extends BaseNavigationActivity {

    /**
     * Consecutive failures of one read or write after which the automatic resending stops and the
     * spinner shows its error state. With 5, failures one to four each reissue the request and the
     * fifth shows the error.
     */
    private static final int MAX_FAIL = 5;

    /**
     * Taken from the "device_id" intent extra; 0 is the default when the extra is missing, and
     * onCreate then finishes the activity. The same id is handed back to the dashboard as the "ID"
     * extra.
     */
    private int device_id = 0;
    private Spinner spinner;
    ScrollView settingsView;
    /**
     * Records which operation is in flight: true after save(), false after getSettings(). The
     * spinner's Retry reissues the matching request, and its Cancel leaves the screen only for a
     * failed read, since without loaded settings there is nothing to edit.
     */
    private boolean writeOperation = false;
    /**
     * Set only by the save option of the leave-screen dialog; when the write finishes and onDone
     * finds no pending edits, it calls onBackPressed so the user leaves as they asked.
     */
    private boolean saveAndExit = false;
    /**
     * Failures in a row for the current request, checked against MAX_FAIL; cleared on success, on
     * Retry and when settings arrive.
     */
    private int countFail = 0;
    /**
     * originalDeviceSettings holds the values last read from or written to the device, and
     * newDeviceSettings is a clone that the views edit. equals() between them is the only test for
     * unsaved changes, so they must be separate objects while editing.
     */
    private DeviceSettings originalDeviceSettings, newDeviceSettings;
    /**
     * True once onSettingsRead has filled both settings objects. Until then back navigation skips
     * the unsaved-changes check, which would otherwise read settings that are not loaded yet.
     */
    private boolean settingsRead = false;

    // Settings layout
    SwitchCompat lockSwitch;
    SeekBar brightness_level;
    LinearLayout brightness_layout, lock_layout;
    SwitchCompat auto_brightness;
    SwitchCompat awaySwitch;
    SwitchCompat autoUpdateSwitch;
    TextView heatingCooling;
    CircleImageView temp_color_image;
    LinearLayout temp_color_layout;
    ExpandableRelativeLayout advancedLayoutExpandable;
    LinearLayout advanced_layout;
    TextView advancedText;
    SeekBar offset_temp;
    TextView offset_temp_value;
    SeekBar delay;
    TextView delay_value;
    TextView support_label;
    LinearLayout api_key_layout;
    TextView api_key_button;
    /**
     * The API key status dialog and the key dialog currently open. They are kept so opening a new
     * one can dismiss the old one, and so onGetApiKey can tell whether the loading dialog is still
     * showing.
     */
    AlertDialog apiKeyDialogMessage;
    AlertDialog apiKeyDialog;

    View ssidDivider;
    TextView ssidName, ssidNameText;
    TextView language;
    SeekBar hysteresis;
    TextView hysteresis_value;
    SwitchCompat alarmsSwitch;
    SwitchCompat sendDataToServer;
    TextView firmwareUpdate;
    TextView informationCopyright;
    Button factoryResetBtn;
    TextView factoryResetDivider;

    LinearLayout awayTemperatureLayout;
    TextView awayTemperatureText;

    LinearLayout infoLayout1;
    LinearLayout infoLayout2;

    TextView model_string;
    TextView app_version_string;
    TextView fw_version_string;
    TextView serial_number_string;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        drawerMenuDisabled();
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_device_settings);
        // Customize toolbar
        toolbar.setBackgroundColor(0xcc000000);
        TAG = "DeviceSettingsActivity";

        // 0 is the default when no "device_id" extra is given, and onCreate then finishes the
        // activity.
        device_id = getIntent().getIntExtra("device_id", 0);
        if (device_id == 0) {
            Log.e(TAG, "onCreate() - device_id is 0");
            finish();
        }

        // Set other things in the toolbar
        setTitle(getString(R.string.settings));

        // SSID layout
        ssidDivider = findViewById(R.id.ssid_divider);
        ssidNameText = findViewById(R.id.ssid_name_text);
        ssidName = findViewById(R.id.ssid);

        // The spinner is visible from the start because settings are requested as soon as the
        // service connects. Its listener decides what happens after each read or write ends,
        // succeeds or fails.
        spinner = findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);
        spinner.setSpinnerListener(new Spinner.SpinnerListener() {
            @Override
            public void onDone() {
                // Perform task delayed to see the "Done" image
                Handler handler = new Handler(getMainLooper());
                // The 500 ms delay keeps the done image on screen before the spinner is hidden.
                // After a successful save original and new are equal, so the save menu is cleared,
                // type 2 devices get the GSM menu back, and a pending save-and-exit leaves the
                // screen.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setVisibility(View.GONE);
                        if (!originalDeviceSettings.equals(newDeviceSettings))
                            showSave();
                        else {
                            hideSave();
                            if (device.type == 2)
                                showGsmSettings();
                            if (saveAndExit)
                                onBackPressed();
                        }
                    }
                }, 500);
            }

            @Override
            public void onReady() {
                spinner.startSpinning();
            }

            @Override
            public void onCancel() {
                // Cancelling a failed read leaves the screen. Cancelling a failed write keeps the
                // edits on screen, and the save menu stays available to try again.
                spinner.setVisibility(View.GONE);
                if (!writeOperation)
                    onBackPressed();
            }

            @Override
            public void onRetry() {
                // Retry starts a fresh run of up to MAX_FAIL attempts: it clears the counter, then
                // reissues whichever request writeOperation says failed.
                spinner.setVisibility(View.VISIBLE);
                countFail = 0;
                if (writeOperation)
                    save();
                else
                    getSettings();
                spinner.startSpinning();
            }

            @Override
            public void onExpanded() {

            }
        });

        settingsView = findViewById(R.id.settings_view);
        // The settings stay hidden until onSettingsRead has values to show.
        settingsView.setVisibility(View.GONE);

        // Backlight brightness layout
        brightness_layout = findViewById(R.id.brightness_layout);
        // Brightness stays hidden unless onSettingsRead finds a device type and firmware that
        // offer it.
        brightness_layout.setVisibility(View.GONE);

        advancedLayoutExpandable = findViewById(R.id.layout_advanced_expandable);
        advancedLayoutExpandable.collapse();
        advancedText = findViewById(R.id.advanced_text);
        advancedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapsing animates over 300 ms. Opening has duration 0 and only happens after
                // the user confirms the warning in showAdvancedAskDialog, whose OK performs the
                // toggle.
                if (advancedLayoutExpandable.isExpanded()) {
                    advancedLayoutExpandable.setDuration(300);
                    advancedLayoutExpandable.toggle();
                } else {
                    advancedLayoutExpandable.setDuration(0);
                    showAdvancedAskDialog();
                }
            }
        });
        advancedLayoutExpandable.setListener(new ExpandableLayoutListener() {
            @Override
            public void onAnimationStart() {

            }

            @Override
            public void onAnimationEnd() {

            }

            // The header arrow points up while the section is open and down while it is closed. It
            // is set both in the pre-animation and in the post-animation callbacks.
            @Override
            public void onPreOpen() {
                advancedText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_black_24dp, 0);

            }

            @Override
            public void onPreClose() {
                advancedText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);

            }

            @Override
            public void onOpened() {
                advancedText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_black_24dp, 0);
                // device is null until onServiceConnected has resolved it, so the scroll is
                // skipped before that.
                if (device == null)
                    return;
                // Scrolls to the bottom so the opened section is in view, using the same firmware
                // gates that make the advanced section visible in onSettingsRead. compareFwString
                // returns 0 or -1 when the device firmware is equal to or newer than the given
                // version, so <= 0 reads as "at least".
                if (device.type == 1 &&
                        compareFwString(originalDeviceSettings.fwVersion, "1.0.3") <= 0)
                    settingsView.fullScroll(ScrollView.FOCUS_DOWN);
                else if ((device.type == 0 || device.type == 2) &&
                        compareFwString(originalDeviceSettings.fwVersion, "0.0.5") <= 0)
                    settingsView.fullScroll(ScrollView.FOCUS_DOWN);
            }

            @Override
            public void onClosed() {
                advancedText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);

            }
        });
        // Collapsed again after the listener is attached, and the down arrow is set explicitly, so
        // the header starts in its closed look.
        advancedLayoutExpandable.collapse();
        advancedText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);

        temp_color_layout = findViewById(R.id.layout_temp_color);
        temp_color_image = findViewById(R.id.temp_color);
        temp_color_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTempColorDialog();
            }
        });

        lock_layout = findViewById(R.id.layout_lock);
        advanced_layout = findViewById(R.id.layout_advanced);

        support_label = findViewById(R.id.support);
        support_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSupportPage();
            }
        });

        // The API key row stays hidden until onServiceConnected knows the device type, and only
        // type 1 shows it. The row and its button both open the loading dialog, which also
        // requests the key.
        api_key_layout = findViewById(R.id.layout_api_key);
        api_key_button = findViewById(R.id.api_key_button);
        api_key_layout.setVisibility(View.GONE);

        api_key_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showApiKeyDialogMessage(true, false);
            }
        });

        api_key_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showApiKeyDialogMessage(true, false);
            }
        });

        // The factory reset button and its divider are shown or hidden per device type in
        // onServiceConnected.
        factoryResetDivider = findViewById(R.id.divider13);
        factoryResetBtn = findViewById(R.id.factory_reset_button);

    }

    @Override
    public void onBackPressed() {
        // With loaded settings and unsaved edits, back opens the save question instead of leaving.
        // In every other case it goes to the dashboard with the device id and no animation. The
        // dialog's buttons either save and leave after the write, or discard and call this method
        // again.
        if (settingsRead) {
            if (!originalDeviceSettings.equals(newDeviceSettings))
                showSaveAskDialog();
            else {
                final Intent i = new Intent(this, DashboardActivity.class);
                i.putExtra("ID", device_id);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                backPressed(i);
            }
        } else {
            final Intent i = new Intent(this, DashboardActivity.class);
            i.putExtra("ID", device_id);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            backPressed(i);
        }
    }

    @Override
    protected boolean toolbarBackPressed() {
        if (settingsRead) {
            if (!originalDeviceSettings.equals(newDeviceSettings)) {
                showSaveAskDialog();
                return false;
            }
            else
                return true;
        }

        return true;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "onServiceConnected()");

        device = servicesManager.getDeviceById(device_id);
        if (device == null) {
            Log.e(TAG, "onServiceConnected() - device is NULL");
            finish();
            return;
        }

        backIntent = new Intent(this, DashboardActivity.class);
        backIntent.putExtra("ID", device_id);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Devices of any type other than 1 get no SSID or API key rows but get a factory reset
        // button. Type 1 shows its SSID and API key row and hides the reset button.
        if (device.type != 1) {
            ssidDivider.setVisibility(View.GONE);
            ssidName.setVisibility(View.GONE);
            ssidNameText.setVisibility(View.GONE);
            api_key_layout.setVisibility(View.GONE);

            factoryResetBtn.setVisibility(View.VISIBLE);
            factoryResetDivider.setVisibility(View.VISIBLE);
            factoryResetBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    factoryResetShowConfirmation();
                }
            });
        } else {
            ssidName.setText(device.ssid);
            api_key_layout.setVisibility(View.VISIBLE);

            factoryResetBtn.setVisibility(View.GONE);
            factoryResetDivider.setVisibility(View.GONE);
        }

        getSettings();
    }

    /**
     * Marks the pending operation as a read, so the spinner's Cancel and Retry act on reads, then
     * asks for the device's settings. The reply comes through onGetSettings or onNotGetSettings.
     * Without a services manager nothing is sent and the spinner keeps its current state.
     */
    private void getSettings() {
        writeOperation = false;
        if (servicesManager != null)
            servicesManager.getSettings(device);
    }

    /**
     * Lets the user pick the away temperature with a TemperatureSelector. OK writes the value into
     * newDeviceSettings and refreshes the label and the menu, while Cancel changes nothing. The
     * selector is seeded both before and when the dialog is shown.
     */
    private void showAwayTemperatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);
        View view = getLayoutInflater().inflate(R.layout.settings_away_temperature_layout, null);
        final TemperatureSelector temperatureSelector = view.findViewById(R.id.temperature_selector);
        temperatureSelector.setTemperature(newDeviceSettings.awayTemperature);

        builder.setView(view);
        builder.setTitle(getString(R.string.set_away_temperature));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                float temperature = temperatureSelector.getTemperature();
                newDeviceSettings.awayTemperature = temperature;
                awayTemperatureText.setText(String.valueOf(temperature));
                // The same check follows every edit in this class: any difference from the
                // original shows the save menu, otherwise the menu is cleared.
                if (!originalDeviceSettings.equals(newDeviceSettings))
                    showSave();
                else {
                    hideSave();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        final AlertDialog alertDialog = builder.create();
        // getWindow can return null, so the background is set only when a window exists.
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.color.colorSemitransparentWhite);
        }
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                temperatureSelector.setTemperature(newDeviceSettings.awayTemperature);

                // Button styling is done in onShow because AlertDialog creates its buttons only
                // when it is shown; getButton returns null before that.
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xff2f7fcd);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
            }
        });
        alertDialog.show();
    }

    /**
     * Shows a dialog of support actions, each row handing off to an AppXilonSupport helper made
     * for this screen: documentation, email, a phone call and sending the app logs. The rows do
     * not dismiss the dialog, and its only button is Cancel.
     */
    private void openSupportPage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);
        final AppXilonSupport appSupport = new AppXilonSupport(this);

        View view = getLayoutInflater().inflate(R.layout.support_layout, null);
        TextView xilonDoc = view.findViewById(R.id.xilon_doc);
        xilonDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSupport.openDoc();
            }
        });
        TextView sendEmail = view.findViewById(R.id.send_email);
        sendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSupport.sendEmail();
            }
        });
        TextView callUs = view.findViewById(R.id.call_us);
        callUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSupport.callSelvitra();
            }
        });
        TextView sendAppLogs = view.findViewById(R.id.send_logs);
        sendAppLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSupport.sendAppLogs();
            }
        });

        builder.setView(view);
        builder.setTitle(getString(R.string.support));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {}
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
            }
        });
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The save item exists only while showSave has set its menu, and the GSM item only while
        // showGsmSettings has. Any other item goes to the base class.
        int id = menuItem.getItemId();

        switch (id) {
            case R.id.action_save:
                save();
                return true;
            case R.id.action_gsm:
                goToGsmSettings();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Marks the pending operation as a write, then sends the edited values only when they differ
     * from the original; with nothing changed it just logs. The spinner runs until onSettingsSet
     * or onSettingsNotSet. Away, away temperature, alarms and auto-update are not among the values
     * passed. Without a services manager the write error is shown at once, so the user can retry.
     */
    private void save() {
        writeOperation = true;
        if (originalDeviceSettings.equals(newDeviceSettings)) {
            Log.i(TAG, "save() - Nothing to save");
        } else {
            spinner.setVisibility(View.VISIBLE);
            spinner.startSpinning();
            if (servicesManager != null)
                servicesManager.setSettings(
                        device,
                        newDeviceSettings.season,
                        newDeviceSettings.language,
                        newDeviceSettings.sendDataToServer,
                        newDeviceSettings.auto_brightness,
                        newDeviceSettings.brightness_level,
                        newDeviceSettings.lock,
                        newDeviceSettings.hysteresis,
                        newDeviceSettings.offset_temperature,
                        newDeviceSettings.delay,
                        newDeviceSettings.temperature_color);
            else
                showWriteError();
        }
    }

    /**
     * Replaces this screen with the GSM settings screen for the same device, with the transition
     * animation turned off, and finishes this one.
     */
    private void goToGsmSettings() {
        Intent i = new Intent(this, DeviceGsmSettingsActivity.class);
        i.putExtra("device_id", device_id);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Runs on the main thread after onGetSettings has loaded originalDeviceSettings from the table
     * and added the firmware data. It copies most fields from the live device object, sets fixed
     * values for a few, clones the result into newDeviceSettings, then fills every control and
     * attaches its listener. Each control gets its starting value before its listener is set, so
     * filling the screen the first time is not counted as an edit. The last block picks which
     * sections the firmware allows.
     */
    private void onSettingsRead() {
        settingsRead = true;
        countFail = 0;
        if (device.type == 2) {
            showGsmSettings();
        }
        spinner.stopSpinning();
        spinner.setVisibility(View.GONE);
        settingsView.setVisibility(View.VISIBLE);

        // Away, away temperature and alarms are not taken from the device. Every read starts away
        // off, the away temperature at 0 and alarms on.
        originalDeviceSettings.away = false;
        originalDeviceSettings.season = device.season;
        originalDeviceSettings.awayTemperature = 0;
        originalDeviceSettings.alarms = true;
        originalDeviceSettings.language = device.language;
        originalDeviceSettings.brightness_level = device.brightness_level;
        originalDeviceSettings.auto_brightness = device.auto_brightness;
        originalDeviceSettings.lock = device.lock;
        originalDeviceSettings.hysteresis = device.hysteresis;
        originalDeviceSettings.offset_temperature = device.offset_temp;
        originalDeviceSettings.delay = device.delay;
        originalDeviceSettings.temperature_color = device.temp_color;
        // newDeviceSettings must be a separate copy. If it shared the object, each edit would also
        // change the original and equals would never report a change.
        try {
            newDeviceSettings = originalDeviceSettings.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Brightness is offered for type 1, and for type 2 with firmware 0.0.5 or newer. An
        // unreadable version counts as newer, because compareFwString returns -1 on errors.
        if (device.type == 1 ||
                (device.type == 2 && compareFwString(originalDeviceSettings.fwVersion, "0.0.5") <= 0)) {
            brightness_layout.setVisibility(View.VISIBLE);
            brightness_level = findViewById(R.id.brightness_level);
            // The slider runs from 0 to 68 and stores level = progress + 2, so levels span 2 to
            // 70. A stored level of 35 shows as progress 33, and dragging to 68 stores 70.
            brightness_level.setMax(70-2);
            brightness_level.setProgress(newDeviceSettings.brightness_level - 2);

            brightness_level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    newDeviceSettings.brightness_level = i + 2;
                    if (!originalDeviceSettings.equals(newDeviceSettings)){
                        showSave();
                    }
                    else {
                        hideSave();
                        // When an edit is undone the GSM item comes back for type 2 devices,
                        // because hideSave has just cleared the whole menu.
                        if (device.type == 2)
                            showGsmSettings();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        hysteresis_value = findViewById(R.id.hysteresis_value);
        // Hysteresis is stored in tenths of a degree. The slider's 0 to 5 maps to 0.0 to 0.5 °C;
        // for example, position 3 shows about 0.3°C.
        hysteresis_value.setText(newDeviceSettings.hysteresis * 0.1f + "\u00b0C");
        hysteresis = findViewById(R.id.hysteresis);
        hysteresis.setMax(5);
        hysteresis.setProgress(newDeviceSettings.hysteresis);
        hysteresis.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                newDeviceSettings.hysteresis = i;
                hysteresis_value.setText(newDeviceSettings.hysteresis * 0.1f + "\u00b0C");
                if (!originalDeviceSettings.equals(newDeviceSettings)){
                    showSave();
                }
                else {
                    hideSave();
                    if (device.type == 2)
                        showGsmSettings();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        offset_temp_value = findViewById(R.id.temp_offset_value);
        // Offset is stored in signed tenths of a degree and formatted with one decimal in the
        // default locale, so the decimal separator follows the user's settings.
        offset_temp_value.setText(String.format(Locale.getDefault(), "%.1f", newDeviceSettings.offset_temperature * 0.1f) + (char) 0x00B0 + "C");
        offset_temp = findViewById(R.id.offset_temp);
        offset_temp.setMax(60);
        // The slider has no negative range, so it is shifted by 30: progress 0 to 60 means an
        // offset of -30 to +30 tenths (-3.0 to +3.0 °C). A stored offset of -5 shows as progress
        // 25 and as -0.5°C.
        offset_temp.setProgress(newDeviceSettings.offset_temperature + 30);
        offset_temp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                newDeviceSettings.offset_temperature = i - 30;

                offset_temp_value.setText(String.format(Locale.getDefault(), "%.1f", newDeviceSettings.offset_temperature * 0.1f) + (char) 0x00B0 + "C");
                if (!originalDeviceSettings.equals(newDeviceSettings)){
                    showSave();
                }
                else {
                    hideSave();
                    if (device.type == 2)
                        showGsmSettings();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        delay_value = findViewById(R.id.delay_value);
        // Delay is a whole number of minutes from 0 to 3, equal to the slider position.
        delay_value.setText(newDeviceSettings.delay + " min");
        delay = findViewById(R.id.delay);
        delay.setMax(3);
        delay.setProgress(newDeviceSettings.delay);
        delay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                newDeviceSettings.delay = i;
                delay_value.setText(newDeviceSettings.delay + " min");
                if (!originalDeviceSettings.equals(newDeviceSettings)){
                    showSave();
                }
                else {
                    hideSave();
                    if (device.type == 2)
                        showGsmSettings();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        awaySwitch = findViewById(R.id.away_vacation);
        autoUpdateSwitch = findViewById(R.id.autoUpdateSwitch);
        heatingCooling = findViewById(R.id.heating_cooling);
        language = findViewById(R.id.language);
        alarmsSwitch = findViewById(R.id.alarms);
        sendDataToServer = findViewById(R.id.send_data_to_server);
        firmwareUpdate = findViewById(R.id.firmware_update);
        informationCopyright = findViewById(R.id.information_copyright);
        awayTemperatureText = findViewById(R.id.away_temperature);
        awayTemperatureLayout = findViewById(R.id.layout_away_temperature);
        infoLayout1 = findViewById(R.id.information_layout1);
        infoLayout2 = findViewById(R.id.information_layout2);

        model_string = findViewById(R.id.model_string);
        app_version_string = findViewById(R.id.app_version_string);
        fw_version_string = findViewById(R.id.fw_version_string);
        serial_number_string = findViewById(R.id.serial_number_string);

        lockSwitch = findViewById(R.id.lockSwitch);

        // "---" stays as the version text if the package info cannot be read.
        String versionName = "---";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        app_version_string.setText(getString(R.string.app_version) + ": " + versionName);
        // Firmware and hardware versions are joined with a hyphen on one line.
        fw_version_string.setText(getString(R.string.fw_version) + ": " +
                originalDeviceSettings.fwVersion + "-" + originalDeviceSettings.hwVersion);
        serial_number_string.setText("SN: " + device.serial_number);
        model_string.setText(getString(R.string.model) + ": " + originalDeviceSettings.model);

        // Auto-update is stored as 0 or 1. It keeps the value loaded from the local table, because
        // onSettingsRead does not overwrite it from the device.
        autoUpdateSwitch.setChecked(newDeviceSettings.autoUpdate == 1);
        autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                newDeviceSettings.autoUpdate = isChecked ? 1 : 0;
                if (!originalDeviceSettings.equals(newDeviceSettings)){
                    showSave();
                }
                else {
                    hideSave();
                    if (device.type == 2)
                        showGsmSettings();
                }
            }
        });
        // The click listeners on the switches only give a 25 ms vibration as touch feedback; the
        // value itself is changed by the checked-change listener.
        autoUpdateSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null)
                    vibrator.vibrate(25);
            }
        });

        lockSwitch.setChecked(newDeviceSettings.lock == 1);
        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                newDeviceSettings.lock = isChecked ? 1 : 0;
                if (!originalDeviceSettings.equals(newDeviceSettings)){
                    showSave();
                }
                else {
                    hideSave();
                    if (device.type == 2)
                        showGsmSettings();
                }
            }
        });
        lockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null)
                    vibrator.vibrate(25);
            }
        });

        // temperature_color is kept as 24-bit RGB. OR-ing in 0xff000000 adds full alpha so the
        // circle is drawn opaque.
        temp_color_image.setCircleBackgroundColor(newDeviceSettings.temperature_color | 0xff000000);

        // Away is always false here because of the reset above, so the away temperature row starts
        // hidden.
        awaySwitch.setChecked(newDeviceSettings.away);
        if (newDeviceSettings.away)
            awayTemperatureLayout.setVisibility(View.VISIBLE);
        else
            awayTemperatureLayout.setVisibility(View.GONE);

        awaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                newDeviceSettings.away = isChecked;
                if (newDeviceSettings.away)
                    awayTemperatureLayout.setVisibility(View.VISIBLE);
                else
                    awayTemperatureLayout.setVisibility(View.GONE);
                if (!originalDeviceSettings.equals(newDeviceSettings)){
                    showSave();
                }
                else {
                    hideSave();
                    if (device.type == 2)
                        showGsmSettings();
                }
            }
        });
        awaySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null)
                    vibrator.vibrate(25);
            }
        });
        awayTemperatureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAwayTemperatureDialog();
            }
        });
        // Season 0 shows heating and any other value shows cooling. A tap flips between 0 and 1
        // and vibrates briefly.
        if (newDeviceSettings.season == 0)
            heatingCooling.setText(getString(R.string.heating));
        else
            heatingCooling.setText(getString(R.string.cooling));
        heatingCooling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (newDeviceSettings.season == 0) {
                    newDeviceSettings.season = 1;
                    heatingCooling.setText(getString(R.string.cooling));
                } else {
                    newDeviceSettings.season = 0;
                    heatingCooling.setText(getString(R.string.heating));
                }
                if (!originalDeviceSettings.equals(newDeviceSettings))
                    showSave();
                else {
                    hideSave();
                    if (device.type == 2)
                        showGsmSettings();
                }
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null)
                    vibrator.vibrate(25);
            }
        });
        // Display names exist for codes 0 to 3, and any other code is shown as English.
        switch (newDeviceSettings.language) {
            case 1: // Italian
                language.setText(getString(R.string.it));
                break;
            case 2: // German
                language.setText(getString(R.string.de));
                break;
            case 3: // French
                language.setText(getString(R.string.fr));
                break;
            case 0: // English
            default:
                language.setText(getString(R.string.en));
                break;
        }
        language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLanguage();
            }
        });

        infoLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoCopyrightDialog();
            }
        });

        infoLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoCopyrightDialog();
            }
        });

        informationCopyright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoCopyrightDialog();
            }
        });

        alarmsSwitch.setChecked(newDeviceSettings.alarms);
        alarmsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                newDeviceSettings.alarms = isChecked;
                if (!originalDeviceSettings.equals(newDeviceSettings)){
                    showSave();
                }
                else {
                    hideSave();
                    if (device.type == 2)
                        showGsmSettings();
                }
            }
        });
        alarmsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null)
                    vibrator.vibrate(25);
            }
        });

        sendDataToServer.setChecked(newDeviceSettings.sendDataToServer == 1);
        sendDataToServer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                newDeviceSettings.sendDataToServer = isChecked ? 1 : 0;
                if (!originalDeviceSettings.equals(newDeviceSettings)){
                    showSave();
                }
                else {
                    hideSave();
                    if (device.type == 2)
                        showGsmSettings();
                }
            }
        });
        sendDataToServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null)
                    vibrator.vibrate(25);
            }
        });

        // Hands the device id and the firmware version read from the device to the update screen,
        // then finishes this one without animation.
        firmwareUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set up intent to start the UpdateFirmware activity
                Intent intent = new Intent(getApplicationContext(), UpdateFirmware.class);
                intent.putExtra("device_id", device_id);
                intent.putExtra("fw_version", originalDeviceSettings.fwVersion);

                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(intent);
                // Remove the transition animation and close this activity
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // Firmware gates: for type 1, the lock, colour and advanced rows need firmware 1.0.3 or
        // newer. For other types they need 0.0.5 or newer, and brightness is then shown only for
        // type 2. For example, "0.0.4" compares as 1 against "0.0.5" and hides them, while "0.1"
        // compares as -1 and shows them. For a type 1 device the brightness row keeps the state
        // set earlier.
        advancedLayoutExpandable.collapse();
        advancedText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
        if (device.type == 1) {
            if (compareFwString(originalDeviceSettings.fwVersion, "1.0.3") <= 0) {
                lock_layout.setVisibility(View.VISIBLE);
                temp_color_layout.setVisibility(View.VISIBLE);
                advanced_layout.setVisibility(View.VISIBLE);
            } else {
                lock_layout.setVisibility(View.GONE);
                temp_color_layout.setVisibility(View.GONE);
                advanced_layout.setVisibility(View.GONE);
            }
        } else {
            if (compareFwString(originalDeviceSettings.fwVersion, "0.0.5") <= 0) {
                if (device.type == 2)
                    brightness_layout.setVisibility(View.VISIBLE);
                else
                    brightness_layout.setVisibility(View.GONE);
                lock_layout.setVisibility(View.VISIBLE);
                temp_color_layout.setVisibility(View.VISIBLE);
                advanced_layout.setVisibility(View.VISIBLE);
            } else {
                brightness_layout.setVisibility(View.GONE);
                lock_layout.setVisibility(View.GONE);
                temp_color_layout.setVisibility(View.GONE);
                advanced_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Offers a single-choice list of two languages: English at index 0 and Italian at 1. The list
     * index is used directly as the language code. The choice is kept in a one-element array
     * because the anonymous listener can only capture final variables, and OK applies it.
     */
    private void setLanguage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogtheme);

        List<CharSequence> s = new ArrayList<>();
        s.add(getString(R.string.en));
        s.add(getString(R.string.it));
        final int[] selected = {newDeviceSettings.language};
        builder.setSingleChoiceItems(s.toArray(new CharSequence[s.size()]), newDeviceSettings.language, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selected[0] = i;
            }
        });
        builder.setTitle(getString(R.string.language));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                newDeviceSettings.language = selected[0];
                // Set the TextView
                switch (newDeviceSettings.language) {
                    case 1: // Italian
                        language.setText(getString(R.string.it));
                        break;
                    case 2: // German
                        language.setText(getString(R.string.de));
                        break;
                    case 3: // French
                        language.setText(getString(R.string.fr));
                        break;
                    case 0: // English
                    default:
                        language.setText(getString(R.string.en));
                        break;
                }
                if (!originalDeviceSettings.equals(newDeviceSettings))
                    showSave();
                else {
                    hideSave();
                    if (device.type == 2)
                        showGsmSettings();
                }
                // The code is copied into the live device object as soon as OK is pressed, before
                // anything is written to the device.
                device.language = newDeviceSettings.language;
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xff2f7fcd);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
            }
        });
        alertDialog.show();
    }

    private void onSettingsSaved() {
        // Resets the failure count so the next write gets a full set of attempts. It then stops
        // the spinner and shows its done state on the main thread. The spinner listener's onDone
        // is where the menu is refreshed and a save-and-exit completes.
        countFail = 0;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.stopSpinning();
                spinner.done();
                if (device.type == 2)
                    showGsmSettings();
            }
        });
    }

    /**
     * Each of these four helpers replaces the whole toolbar menu, so the save and GSM menus are
     * never shown together. hideSave and hideGsmSettings both clear it.
     */
    private void showSave() {
        setMenuLayout(R.menu.settings_menu);
    }

    private void hideSave() {
        setMenuLayout(0);
    }

    private void showGsmSettings() {
        setMenuLayout(R.menu.settings_gsm_menu);
    }

    private void hideGsmSettings() {
        setMenuLayout(0);
    }

    /**
     * Read-only information dialog with a single OK button that just closes it.
     */
    private void showInfoCopyrightDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);

        View view = getLayoutInflater().inflate(R.layout.info_copyright_dialog_layout, null);
        builder.setView(view);
        builder.setTitle(getString(R.string.Information_copyright));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        final AlertDialog alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        if (window != null)
            window.setBackgroundDrawableResource(R.color.colorSemitransparentWhite);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xff2f7fcd);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the API key status dialog, first dismissing any status or key dialog still open so
     * only one is on screen. With loading true it requests the key, asking for a new one when
     * regenerate is true, and shows a loading message. With no services manager, or with loading
     * false, it shows the error message instead. The dialog is stored in apiKeyDialogMessage so
     * the reply handlers can find it.
     */
    private void showApiKeyDialogMessage(boolean loading, boolean regenerate) {
        if (apiKeyDialogMessage != null) {
            apiKeyDialogMessage.dismiss();
            apiKeyDialogMessage = null;
        }
        if (apiKeyDialog != null) {
            apiKeyDialog.dismiss();
            apiKeyDialog = null;
        }
        if (loading) {
            if (servicesManager == null)
                loading = false;
            else
                servicesManager.getApiKey(device, regenerate);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);

        View view = getLayoutInflater().inflate(R.layout.api_key_message_layout, null);
        TextView message = view.findViewById(R.id.api_key_message);
        if (loading)
            message.setText(R.string.loading);
        else
            message.setText(R.string.error_occurred);
        builder.setView(view);
        builder.setTitle(getString(R.string.api_key_title));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        if (window != null)
            window.setBackgroundDrawableResource(R.color.colorSemitransparentWhite);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
            }
        });
        alertDialog.show();

        apiKeyDialogMessage = alertDialog;
    }

    /**
     * Shows a received key, or falls back to the error message unless the key is exactly 32
     * characters long. The key is displayed as four groups of eight joined by hyphens, while the
     * clipboard gets the key without hyphens. Tapping outside does not close it: Close dismisses
     * it and Regenerates asks for a new key.
     */
    private void showApiKeyDialog(String apiKey) {
        if (apiKeyDialogMessage != null) {
            apiKeyDialogMessage.dismiss();
            apiKeyDialogMessage = null;
        }
        if (apiKeyDialog != null) {
            apiKeyDialog.dismiss();
            apiKeyDialog = null;
        }
        if (apiKey.length() != 32) {
            showApiKeyDialogMessage(false, false);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);

        View view = getLayoutInflater().inflate(R.layout.api_key_layout, null);

        final LinearLayout api_key_blocks_layout = view.findViewById(R.id.api_key_blocks_layout);
        api_key_blocks_layout.setVisibility(View.VISIBLE);
        TextView api_key_block = view.findViewById(R.id.api_key_block);
        // For example, a 32-character key "aaaaaaaabbbbbbbbccccccccdddddddd" is shown as
        // "aaaaaaaa-bbbbbbbb-cccccccc-dddddddd".
        api_key_block.setText(
                apiKey.substring(0, 8) + "-" +
                apiKey.substring(8, 16) + "-" +
                apiKey.substring(16, 24) + "-" +
                apiKey.substring(24, 32)
        );
        final TextView copyButton = view.findViewById(R.id.api_key_copy_button);
        copyButton.setVisibility(View.GONE);
        builder.setView(view);
        builder.setTitle(getString(R.string.api_key_title));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // No listener is given here. The regenerate action is attached in onShow, which replaces
        // the dialog's usual dismiss-on-click. The dialog is then closed by
        // showApiKeyDialogMessage when the new request starts.
        builder.setNegativeButton(getString(R.string.regenerates), null);

        // Copy button is shown only if the clipboard is available
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText("XilonAPIkey", apiKey);
        if (clipboard != null) {
            copyButton.setVisibility(View.VISIBLE);
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.api_key_copied),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        final AlertDialog alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        if (window != null)
            window.setBackgroundDrawableResource(R.color.colorSemitransparentWhite);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                // When a clipboard exists, tapping the grouped key also copies it.
                if (clipboard != null) {
                    api_key_blocks_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.api_key_copied),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showApiKeyDialogMessage(true, true);
                    }
                });
            }
        });
        alertDialog.show();

        apiKeyDialog = alertDialog;
    }

    @Override
    public void onNotGetApiKey(Device device) {
        if (device.id != this.device.id)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showApiKeyDialogMessage(false, false);
            }
        });
    }

    @Override
    public void onGetApiKey(Device device, final String apiKey) {
        if (device.id != this.device.id)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (apiKeyDialogMessage != null && apiKeyDialogMessage.isShowing()) {
                    apiKeyDialogMessage.dismiss();
                    apiKeyDialogMessage = null;

                    showApiKeyDialog(apiKey);
                }
            }
        });
    }

    @Override
    public void onSettingsSet(Device device, int season, int language) {
        if (device.id != this.device.id)
            return;

        countFail = 0;
        new DeviceSettingsTable(getApplicationContext()).update(newDeviceSettings);
        try {
            originalDeviceSettings = newDeviceSettings.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        onSettingsSaved();
    }

    @Override
    public void onSettingsNotSet(Device device, int season, int language) {
        if (device.id != this.device.id)
            return;

        countFail++;
        if (countFail >= MAX_FAIL) {
            showWriteError();
        } else {
            servicesManager.setSettings(
                    device,
                    newDeviceSettings.season,
                    newDeviceSettings.language,
                    newDeviceSettings.sendDataToServer,
                    newDeviceSettings.auto_brightness,
                    newDeviceSettings.brightness_level,
                    newDeviceSettings.lock,
                    newDeviceSettings.hysteresis,
                    newDeviceSettings.offset_temperature,
                    newDeviceSettings.delay,
                    newDeviceSettings.temperature_color);
        }
    }

    @Override
    public void onGetSettings(Device device, String fwVersion, String hwVersion, String model) {
        if (device.id != this.device.id)
            return;

        countFail = 0;

        // The stored record supplies fields the device object does not, such as auto-update.
        // onSettingsRead then overwrites the rest from the device.
        originalDeviceSettings = new DeviceSettingsTable(getApplicationContext()).get(device_id);
        originalDeviceSettings.fwVersion = fwVersion;
        originalDeviceSettings.hwVersion = hwVersion;

        // Three known model codes map to display names through an index. Any other code keeps -1
        // and is shown exactly as reported.
        int postValue = -1;
        switch(model) {
            case "XILON-T100":
                postValue = 0;
                break;
            case "XILON-T101":
                postValue = 1;
                break;
            case "XILON-T102":
                postValue = 2;
                break;
        }

        switch (postValue) {
            case 0:
                originalDeviceSettings.model = "Base";
                break;
            case 1:
                originalDeviceSettings.model = "Connect";
                break;
            case 2:
                originalDeviceSettings.model = "Remote";
                break;
            default:
                originalDeviceSettings.model = model;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSettingsRead();
            }
        });
    }

    @Override
    public void onNotGetSettings(Device device) {
        if (device.id != this.device.id)
            return;

        countFail++;
        if (countFail >= MAX_FAIL) {
            showReadError();
        } else {
            servicesManager.getSettings(device);
        }
    }

    /**
     * Puts the spinner into its error state with Cancel and Retry labels, on the main thread. A
     * specific error text is set only for types 0 and 2; other types keep whatever text the
     * spinner already holds.
     */
    private void showReadError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(View.VISIBLE);
                spinner.stopSpinning();
                if (device.type == 0 || device.type == 2)
                    spinner.setErrorString(getString(R.string.base_read_error_string));
                spinner.setCancelString(getString(R.string.cancel));
                spinner.setRetryString(getString(R.string.retry));
                spinner.error();
            }
        });
    }

    /**
     * Same as showReadError but with the write error text. Retry then calls save() again because
     * writeOperation is true.
     */
    private void showWriteError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(View.VISIBLE);
                spinner.stopSpinning();
                if (device.type == 0 || device.type == 2)
                    spinner.setErrorString(getString(R.string.base_write_error_string));
                spinner.setCancelString(getString(R.string.cancel));
                spinner.setRetryString(getString(R.string.retry));
                spinner.error();
            }
        });
    }

    /**
     * Asked when leaving with unsaved edits. Saving sets saveAndExit so the screen closes after
     * the write completes. Discarding points newDeviceSettings at the original object, which makes
     * the two equal, so the repeated onBackPressed navigates away.
     */
    private void showSaveAskDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);
        builder.setTitle(getString(R.string.ask_save_dialog));
        builder.setPositiveButton(getString(R.string.ask_save_dialog_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Just call back save()
                saveAndExit = true;
                save();
            }
        });
        builder.setNegativeButton(getString(R.string.ask_save_dialog_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Restore old settings
                newDeviceSettings = originalDeviceSettings;
                onBackPressed();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xff2086cb);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xff404040);
            }
        });
        alertDialog.show();
    }

    /**
     * Confirmation before opening the advanced section. OK toggles it, and it opens without
     * animation because the click handler has already set the duration to 0.
     */
    private void showAdvancedAskDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);

        builder.setTitle(getString(R.string.ask_advanced_dialog_title));
        builder.setMessage(getString(R.string.ask_advanced_dialog_message));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                advancedLayoutExpandable.toggle();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xff2086cb);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xff404040);
            }
        });
        alertDialog.show();
    }

    /**
     * Colour picker seeded with the current colour made opaque, with the old and new centre
     * colours both starting at that value. OK stores only the RGB bits, masking off alpha with
     * 0x00ffffff, and shows the opaque colour in the circle. Cancel keeps the stored value but
     * still refreshes the menu state.
     */
    private void showTempColorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);

        View view = getLayoutInflater().inflate(R.layout.color_picker_layout, null);
        final ColorPicker picker = view.findViewById(R.id.picker);
        final SVBar svBar = view.findViewById(R.id.svbar);
        picker.addSVBar(svBar);
        picker.setColor(newDeviceSettings.temperature_color | 0xff000000);
        picker.setOldCenterColor(picker.getColor());
        picker.setNewCenterColor(picker.getColor());

        builder.setView(view);
        builder.setTitle(getString(R.string.select_a_color));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int color = picker.getColor();
                newDeviceSettings.temperature_color = 0x00ffffff & color;
                temp_color_image.setCircleBackgroundColor(color);

                if (!originalDeviceSettings.equals(newDeviceSettings))
                    showSave();
                else {
                    hideSave();
                    if (device.type == 2)
                        showGsmSettings();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!originalDeviceSettings.equals(newDeviceSettings))
                    showSave();
                else {
                    hideSave();
                    if (device.type == 2)
                        showGsmSettings();
                }
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xff2f7fcd);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
            }
        });
        alertDialog.show();
    }

    /**
     * Compares dot-separated numeric versions with an inverted sign: -1 when fw_version is newer,
     * 1 when it is older and 0 when they are equal. Parts are compared pairwise up to the shorter
     * length. After that only the next single part is compared, with a missing part counted as 0:
     * "1.0.3" against "1.0" gives -1 and "1.0" against "1.0.0" gives 0. Any parse error, such as a
     * non-numeric part or a null string, returns -1.
     */
    private int compareFwString(String fw_version, String fw_compare) {
        try {
            // Compare two strings like "1.2" with "1.1.3"
            String[] tokens1 = fw_version.split("\\.");
            String[] tokens2 = fw_compare.split("\\.");

            int version1, version2;

            // Compare the two version number by number
            int max_length = Math.min(tokens1.length, tokens2.length);
            int i;
            for (i = 0; i < max_length; i++) {
                if (Integer.valueOf(tokens1[i]) > Integer.valueOf(tokens2[i])) {
                    return -1;
                }
                else if (Integer.valueOf(tokens1[i]) < Integer.valueOf(tokens2[i])) {
                    return 1;
                }
            }

            if (i < tokens1.length)
                version1 = Integer.valueOf(tokens1[i]);
            else
                version1 = 0;

            if (i < tokens2.length)
                version2 = Integer.valueOf(tokens2[i]);
            else
                version2 = 0;

            if (version1 > version2) {
                return -1;
            }
            else if (version1 < version2) {
                return 1;
            }

            // Versions are equal
            return 0;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "compareFwString() - catch an error");
            return -1;
        }
    }

    /**
     * Confirmation dialog with a red OK button; only OK starts doFactoryReset, and Cancel does
     * nothing.
     */
    private void factoryResetShowConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);

        builder.setTitle(getString(R.string.factory_reset));
        builder.setMessage(getString(R.string.ask_factory_reset_message));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                doFactoryReset();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xffe90c0c);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xff404040);
            }
        });
        alertDialog.show();
    }

    /**
     * Sends the reset request and leaves the spinner running. It does nothing if the service or
     * the device is not available yet. The outcome arrives in onFactoryResetSuccess or
     * onFactoryResetFailed.
     */
    public void doFactoryReset() {
        if (servicesManager == null)
            return;

        if (device == null)
            return;

        servicesManager.factoryReset(device);
        spinner.setVisibility(View.VISIBLE);
        spinner.startSpinning();
    }

    @Override
    public void onFactoryResetSuccess(Device device) {
        if (device == null || this.device == null)
            return;

        if (device.id != this.device.id)
            return;

        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reload the settings after the reset
                getSettings();
            }
        }, 8000);
    }

    @Override
    public void onFactoryResetFailed(Device device) {
        if (device == null || this.device == null)
            return;

        if (device.id != this.device.id)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.error();
            }
        });
    }

}
