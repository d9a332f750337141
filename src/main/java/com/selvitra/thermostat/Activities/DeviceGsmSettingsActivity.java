/*
 * Android screen that reads the list of GSM phone numbers stored on one device, lets the user add,
 * edit and delete entries, and writes the list back through servicesManager. Two DeviceGsmSettings
 * objects are kept: originalDeviceGsmSettings holds what the device last reported or accepted, and
 * newDeviceGsmSettings holds the user's edits. Comparing the two decides whether the save menu is
 * shown and whether leaving asks to save first. The read starts in onServiceConnected and ends in
 * onGetGsmSettings or onNotGetGsmSettings; a write starts in save and ends in onGsmSettingsSet or
 * onGsmSettingsNotSet. Failed calls are resent until MAX_FAIL failures in a row, then the Spinner
 * offers retry or cancel, and writeOperation tells those buttons which operation failed.
 */
package com.selvitra.thermostat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.selvitra.thermostat.Activities.BaseActivities.BaseNavigationActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.DeviceGsmSettings;
import com.selvitra.thermostat.elements.DevicePhoneNumber;
import com.selvitra.thermostat.elements.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DeviceGsmSettingsActivity extends BaseNavigationActivity {


    /**
     * Request code for the contacts picker, matched again in onActivityResult to recognise its
     * result.
     */
    private static final int REQ_CODE_PICK_CONTACT = 17;
    /**
     * Consecutive failures allowed per operation: the first request plus four resends, so the
     * fifth failed callback (countFail reaches 5) shows the error instead of sending again.
     */
    private static final int MAX_FAIL = 5;

    private TextView allNumbersEnabled;
    private Spinner spinner;
    private ListView numberList;
    private FloatingActionButton addNumberButton;
    /**
     * Taken from the launching intent; 0 means the extra was missing.
     */
    private int device_id = 0;
    /**
     * Set to true by save() and to false by getSettings(); the spinner's retry and cancel handlers
     * read it to know whether a write or a read failed.
     */
    private boolean writeOperation = false;
    /**
     * Set by the save prompt; once a save finishes and both settings match, the onDone handler
     * leaves the screen through onBackPressed.
     */
    private boolean saveAndExit = false;
    /**
     * Consecutive failures of the current read or write; reset on every success and on retry.
     */
    private int countFail = 0;
    /**
     * Stays false until the first successful read, so leaving before that never asks to save.
     */
    private boolean settingsRead = false;
    /**
     * The adapter reads newDeviceGsmSettings on each call, so replacing that field is picked up by
     * notifyDataSetChanged without a new adapter.
     */
    private NumberListAdapter numberListAdapter = new NumberListAdapter(this);

    /**
     * Same order as countryCodes: index i in both arrays refers to the same region.
     */
    private CharSequence[] localeCountryNames;
    private List<String> countryCodes;
    /**
     * Index into countryCodes and localeCountryNames; kept between dialogs, so a new entry starts
     * from the last country picked.
     */
    private int countryCodeSelected = 0;

    /**
     * Last list confirmed by the device; only replaced after a successful read or write.
     */
    private DeviceGsmSettings originalDeviceGsmSettings;
    /**
     * Working copy that the list, dialogs and delete buttons change; compared with the original to
     * detect unsaved edits.
     */
    private DeviceGsmSettings newDeviceGsmSettings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        drawerMenuDisabled();

        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_device_gsm_settings);
        toolbar.setBackgroundColor(0xCC000000);

        TAG = "DeviceGsmSettingsActivity";

        device_id = getIntent().getIntExtra("device_id",0);

        // finish() does not end this method, so the setup below still runs after a missing
        // device_id.
        if (device_id == 0) {
            Log.e(TAG,"onCreate() - device_id is 0");
            finish();
        }

        setTitle(getString(R.string.gsm_settings));

        // Getting country code list
        Set<String> regions = PhoneNumberUtil.getInstance().getSupportedRegions();
        // The supported regions come as a set, so they are copied into a list that can be sorted
        // by region code and reordered.
        countryCodes = new ArrayList<String>(regions);
        Collections.sort(countryCodes, new Comparator<String>() {
            @Override
            public int compare(String t1, String t2) {
                return t1.compareToIgnoreCase(t2);
            }
        });

        //Moving some important countries on the top
        int italyIndex = countryCodes.indexOf("IT");
        if (italyIndex > -1 )
            countryCodes.remove(italyIndex);
        int uKIndex = countryCodes.indexOf("GB");
        if (uKIndex > -1 )
            countryCodes.remove(uKIndex);
        int germanyIndex = countryCodes.indexOf("DE");
        if (germanyIndex > -1 )
            countryCodes.remove(germanyIndex);
        int franceIndex = countryCodes.indexOf("FR");
        if (franceIndex > -1 )
            countryCodes.remove(franceIndex);
        countryCodes.add(0,"FR");
        countryCodes.add(0,"DE");
        countryCodes.add(0,"GB");
        countryCodes.add(0,"IT");

        // Getting localized country name list
        localeCountryNames = new CharSequence[countryCodes.size()];
        Locale deviceLocale;
        // From API level N the configuration exposes a locale list and its first entry is used;
        // older versions only have the single locale field.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            deviceLocale = getResources().getConfiguration().getLocales().get(0);
        }
        else {
            deviceLocale = getResources().getConfiguration().locale;
        }
        int counter = 0;
        for (String countryCodeX : countryCodes) {
            // The display name comes from getDisplayCountry() on a locale built from the device
            // language and this region code.
            Locale countryCodeLocale = new Locale(deviceLocale.getLanguage(), countryCodeX);
            localeCountryNames[counter] = countryCodeLocale.getDisplayCountry();

            counter++;
        }

        // Instantiating settings
        originalDeviceGsmSettings = new DeviceGsmSettings();
        newDeviceGsmSettings = new DeviceGsmSettings();

        // Getting spinner
        spinner = findViewById(R.id.spinner);
        // Shown from the start because the read begins as soon as the service connects.
        spinner.setVisibility(View.VISIBLE);
        spinner.setSpinnerListener(new com.selvitra.thermostat.elements.Spinner.SpinnerListener(){

            @Override
            public void onExpanded() {}

            @Override
            public void onReady() {
                spinner.startSpinning();
            }

            @Override
            public void onDone() {

                // Let alert be on view for 500 milliseconds before hiding
                Handler handler = new Handler(DeviceGsmSettingsActivity.this.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setVisibility(View.GONE);
                        if (!originalDeviceGsmSettings.equals(newDeviceGsmSettings)) {
                            showSave();
                        }
                        else {
                            hideSave();
                            if (saveAndExit)
                                onBackPressed();
                        }
                    }
                }, 500);

            }

            @Override
            public void onCancel() {
                spinner.setVisibility(View.GONE);
                if (!writeOperation)
                    onBackPressed();
            }

            @Override
            public void onRetry() {

                // Clearing countFail gives the repeated operation a fresh set of MAX_FAIL
                // attempts; writeOperation picks whether the write or the read is repeated.
                spinner.setVisibility(View.VISIBLE);
                countFail = 0;
                if (writeOperation)
                    save();
                else
                    getSettings();
                spinner.startSpinning();

            }
        });

        // The empty-list message, the list and the add button stay hidden until onSettingsRead
        // decides which of them to show.
        allNumbersEnabled = findViewById(R.id.all_numbers_enabled);
        allNumbersEnabled.setVisibility(View.GONE);

        numberList = findViewById(R.id.number_list);
        numberList.setVisibility(View.GONE);

        addNumberButton = findViewById(R.id.add_number);
        addNumberButton.setVisibility(View.GONE);
        addNumberButton.setOnClickListener(//Click listener for add a number to the list
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectPhoneNumberSource();
                    }
                }
        );
    }

    /**
     * Offers two sources for a new entry. Index 0 opens the system contact picker, handled in
     * onActivityResult. Index 1 creates an empty DevicePhoneNumber and runs the country dialog and
     * then the number dialog with isAdd true, so the entry joins the list only when the number
     * dialog is confirmed.
     */
    private void selectPhoneNumberSource() {
        AlertDialog.Builder menuBuilder = new AlertDialog.Builder(DeviceGsmSettingsActivity.this, R.style.MyDialogtheme);

        List<String> userChoices = new ArrayList<>();
        userChoices.add(getString(R.string.from_contacts));
        userChoices.add(getString(R.string.new_phone_number));

        menuBuilder.setItems(userChoices.toArray(new CharSequence[userChoices.size()]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int selectedIndex) {
                        if (selectedIndex == 0) {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                            startActivityForResult(intent, REQ_CODE_PICK_CONTACT);
                        } else {
                            DevicePhoneNumber dpn = new DevicePhoneNumber();
                            showCountryCodeDialog(dpn, true);
                        }
                    }
                }
        );
        menuBuilder.setTitle(getString(R.string.add_new_phone_number));
        menuBuilder.create().show();
    }

    @Override
    public void onBackPressed() {
        if (settingsRead && !originalDeviceGsmSettings.equals(newDeviceGsmSettings)) {
            showSaveAskDialog();
        } else {
            Intent intent = new Intent(this,DeviceSettingsActivity.class);
            intent.putExtra("device_id",device_id);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            backPressed(intent);
        }
    }

    @Override
    protected boolean toolbarBackPressed() {

        if (settingsRead && !originalDeviceGsmSettings.equals(newDeviceGsmSettings)) {
            showSaveAskDialog();
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG,"onServiceConnected()");

        // The device is looked up on each service connection, and a new read is started each time.
        device = servicesManager.getDeviceById(device_id);
        if (device == null) {
            Log.e(TAG,"onServiceConnected() - device is NULL");
            finish();
            return;
        }
        // Return target for navigation: the device settings screen for the same device, without
        // animation.
        backIntent = new Intent(this,DeviceSettingsActivity.class);
        backIntent.putExtra("device_id",device_id);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        getSettings();
    }

    /**
     * Marks the pending operation as a read. When servicesManager is null no request is sent, so
     * no read callback follows.
     */
    private void getSettings() {
        writeOperation = false;
        if (servicesManager != null) {
            servicesManager.getGsmSettings(device);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the pending operation as a write even when there is nothing to send. Only the phone
     * number list is passed to the service, and its result arrives in onGsmSettingsSet or
     * onGsmSettingsNotSet. With no service the write error is shown at once.
     */
    private void save() {

        writeOperation = true;
        if (originalDeviceGsmSettings.equals(newDeviceGsmSettings)) {
            Log.i(TAG,"save() - Nothing to save");
        } else { //They are different indeed
            // Wrapped in runOnUiThread so the spinner is changed on the UI thread, whichever
            // thread calls save().
            runOnUiThread(new Runnable() {
                public void run(){
                    spinner.setVisibility(View.VISIBLE);
                    spinner.startSpinning();
                }
            });

            if (servicesManager != null) {
                servicesManager.setGsmSettings(device,newDeviceGsmSettings.devicePhoneNumbers);
            }
            else {
                showWriteError();
            }
        }
    }

    /**
     * Runs on the UI thread after a successful read. It chooses between the empty message and the
     * list, and hides the add button when the device already holds 10 numbers. It then clones the
     * original into the working copy so edits leave the original unchanged. If cloning fails,
     * newDeviceGsmSettings keeps its previous object. The last notifyDataSetChanged redraws the
     * rows from the clone.
     */
    private void onSettingsRead() {
        settingsRead = true;
        countFail = 0;
        spinner.stopSpinning();
        spinner.setVisibility(View.GONE);
        numberListAdapter.notifyDataSetChanged();
        numberList.setAdapter(numberListAdapter);
        if (originalDeviceGsmSettings.devicePhoneNumbers.size() == 0) {
            numberList.setVisibility(View.GONE);
            allNumbersEnabled.setVisibility(View.VISIBLE);
            addNumberButton.setVisibility(View.VISIBLE);
        }
        else {
            numberList.setVisibility(View.VISIBLE);
            allNumbersEnabled.setVisibility(View.GONE);
            if (originalDeviceGsmSettings.devicePhoneNumbers.size() == 10)  // Verify here if max entry is already reached
                addNumberButton.setVisibility(View.GONE);
            else
                addNumberButton.setVisibility(View.VISIBLE);
        }
        try {
            newDeviceGsmSettings = originalDeviceGsmSettings.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        numberListAdapter.notifyDataSetChanged();
    }

    private void onSettingsSaved() {
        // Posted to the UI thread because it is reached from the write callback. It stops the
        // spinner and calls done().
        countFail = 0;
        runOnUiThread(new Runnable() {
            public void run() {
                spinner.stopSpinning();
                spinner.done();
            }
        });
    }

    private void showSave() {
        // Puts the settings menu in place; its action_save item reaches save() through
        // onOptionsItemSelected.
        setMenuLayout(R.menu.settings_menu);
    }

    private void hideSave() {
        // Passes 0 in place of a menu resource so the save action is removed while nothing
        // differs.
        setMenuLayout(0);
    }

    @Override
    public void onGsmSettingsSet(Device sender) {
        if (sender.id != device.id)
            return;

        countFail = 0;
        try {
            originalDeviceGsmSettings = newDeviceGsmSettings.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        onSettingsSaved();
    }

    @Override
    public void onGsmSettingsNotSet(Device sender) {
        if (sender.id != device.id)
            return;

        countFail++;
        if (countFail >= MAX_FAIL)
            showWriteError();
        else
            servicesManager.setGsmSettings(sender,newDeviceGsmSettings.devicePhoneNumbers);
    }

    @Override
    public void onGetGsmSettings(Device sender, List<DevicePhoneNumber> devicePhoneNumbers) {
        if (sender.id != device.id)
            return;

        countFail = 0;
        originalDeviceGsmSettings.devicePhoneNumbers = devicePhoneNumbers;
        runOnUiThread(new Runnable() {
            public void run() {
                onSettingsRead();
            }
        });
    }

    @Override
    public void onNotGetGsmSettings(Device sender) {
        if (sender.id != device.id)
            return;
        countFail++;
        if (countFail >= MAX_FAIL)
            showReadError();
        else
            servicesManager.getGsmSettings(sender);
    }

    /**
     * The read error text is set only for device types 0 and 2; for other types the spinner keeps
     * whatever error text it already has. Cancel and retry labels are set for every type.
     */
    private void showReadError() {
        runOnUiThread(new Runnable() {
            public void run() {
                spinner.setVisibility(View.VISIBLE);
                spinner.stopSpinning();
                if (device.type == 0 || device.type == 2) {
                    spinner.setErrorString(getString(R.string.base_read_error_string));
                }
                spinner.setCancelString(getString(R.string.cancel));
                spinner.setRetryString(getString(R.string.retry));
                spinner.error();
            }
        });
    }

    private void showWriteError() {
        runOnUiThread(new Runnable() {
            public void run() {
                spinner.setVisibility(View.VISIBLE);
                spinner.stopSpinning();
                if (device.type == 0 || device.type == 2) {
                    spinner.setErrorString(getString(R.string.base_write_error_string));
                }
                spinner.setCancelString(getString(R.string.cancel));
                spinner.setRetryString(getString(R.string.retry));
                spinner.error();
            }
        });
    }

    /**
     * Shows newDeviceGsmSettings.devicePhoneNumbers row by row. The row position is the index into
     * that list and is also used as the item id.
     */
    public class NumberListAdapter extends BaseAdapter {

        Context MyContext;

        public NumberListAdapter(Context context) {

            MyContext = context;
        }

        @Override
        public int getCount() {
            return newDeviceGsmSettings.devicePhoneNumbers.size();
        }

        @Override
        public DevicePhoneNumber getItem(int position) {
            Log.e("===" + position, "" + String.valueOf(newDeviceGsmSettings.devicePhoneNumbers.get(position)));
            return newDeviceGsmSettings.devicePhoneNumbers.get(position);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Recycled rows are reused, and their click listeners are attached again on each call
            // so they capture this row's position.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.device_phone_number_layout, parent, false);

            TextView number = (TextView) convertView.findViewById(R.id.number);
            number.setText(newDeviceGsmSettings.devicePhoneNumbers.get(position).number);

            TextView prefix = (TextView) convertView.findViewById(R.id.prefix);
            prefix.setText(newDeviceGsmSettings.devicePhoneNumbers.get(position).prefix);
            prefix.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Tapping the prefix or the number edits this entry in place: the country
                    // dialog and then the number dialog run with isAdd false.
                    showCountryCodeDialog(newDeviceGsmSettings.devicePhoneNumbers.get(position),false);
                }
            });
            number.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showCountryCodeDialog(newDeviceGsmSettings.devicePhoneNumbers.get(position),false);
                }
            });
            ImageView delete = (ImageView) convertView.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() { //Click listener for delete the phone number from the list
                @Override
                public void onClick(View v) {

                    // Removes by the position captured when the row was drawn, then refreshes the
                    // list and recomputes the save menu, the 10-entry limit on the add button and
                    // the empty state. The same steps follow each add or edit elsewhere in this
                    // class.
                    newDeviceGsmSettings.devicePhoneNumbers.remove(position);
                    numberListAdapter.notifyDataSetChanged();
                    numberList.setAdapter(numberListAdapter);
                    if (!originalDeviceGsmSettings.equals(newDeviceGsmSettings)) {
                        showSave();
                    }
                    else {
                        hideSave();
                    }
                    // Verify here if max entry is reached
                    if (newDeviceGsmSettings.devicePhoneNumbers.size() >= 10) {
                        addNumberButton.setVisibility(View.GONE);
                    }
                    else {
                        addNumberButton.setVisibility(View.VISIBLE);
                    }
                    if (newDeviceGsmSettings.devicePhoneNumbers.size() > 0) {
                        numberList.setVisibility(View.VISIBLE);
                        allNumbersEnabled.setVisibility(View.GONE);
                    }
                    else {
                        numberList.setVisibility(View.GONE);
                        allNumbersEnabled.setVisibility(View.VISIBLE);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Asks for the country of an entry. For an edit, the current prefix and number are parsed; the
     * prefix starts with "+", so no default region is needed. If parsing fails or the region is
     * not in countryCodes, the previous selection stays. For an add, the last selection is reused.
     */
    private void showCountryCodeDialog(DevicePhoneNumber devicePhoneNumber, boolean isAdd) {
        // Get Region Code
        AlertDialog.Builder menuBuilder = new AlertDialog.Builder(DeviceGsmSettingsActivity.this, R.style.MyDialogtheme);

        if (!isAdd) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(devicePhoneNumber.prefix + devicePhoneNumber.number, "");
                int regionIndex = countryCodes.indexOf(phoneUtil.getRegionCodeForNumber(phoneNumber));
                if (regionIndex >= 0)
                    countryCodeSelected = regionIndex;
            } catch (final NumberParseException e) {
                Log.e(TAG,"showCountryCodeDialog() - fail to parse number");
            }
        }
        menuBuilder.setSingleChoiceItems(localeCountryNames, countryCodeSelected,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int phaseIndex) {
                        countryCodeSelected = phaseIndex;
                    }
                }
        );

        menuBuilder.setTitle(getString(R.string.country));
        menuBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Region code to dialling prefix, for example "IT" gives 39 and the prefix "+39".
                // The prefix is written before the number dialog, so it is kept even if that
                // dialog is cancelled during an edit.
                devicePhoneNumber.prefix = "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCodes.get(countryCodeSelected));
                // During an edit the changed prefix is already in the working list; during an add
                // the entry is not in the list yet, so the comparison is unchanged.
                if (!originalDeviceGsmSettings.equals(newDeviceGsmSettings)) {
                    showSave();
                }
                else {
                    hideSave();
                }
                showPhoneNumberDialog(devicePhoneNumber,isAdd);
            }
        });
        menuBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
            }
        });
        // The dialog is created before show() so the OnShowListener can restyle its buttons once
        // they exist.
        final AlertDialog countryCodeDialog = menuBuilder.create();
        countryCodeDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {

                countryCodeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                countryCodeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                countryCodeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xff2f7fcd);
                countryCodeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
            }
        });

        countryCodeDialog.show();
    }

    /**
     * Asks for the number itself, prefilled with the current value. On OK every non-digit
     * character is removed, so "333 12-34" is stored as "3331234", and an empty field stores an
     * empty number. With isAdd the entry is then appended to the working list. Cancel leaves the
     * list untouched, so a new entry is dropped.
     */
    private void showPhoneNumberDialog(final DevicePhoneNumber devicePhoneNumber, final boolean isAdd) {


        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);
        View view = getLayoutInflater().inflate(R.layout.gsm_phone_number_layout, null);
        final EditText phoneNumber = (EditText) view.findViewById(R.id.phone_number);
        phoneNumber.setText(devicePhoneNumber.number);

        builder.setView(view);

        builder.setTitle(getString(R.string.phone_number));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                devicePhoneNumber.number = phoneNumber.getText().toString();
                devicePhoneNumber.number = devicePhoneNumber.number.replaceAll("\\D","");
                if (isAdd) {
                    newDeviceGsmSettings.devicePhoneNumbers.add(devicePhoneNumber);
                }
                numberListAdapter.notifyDataSetChanged();
                numberList.setAdapter(numberListAdapter);
                if (!originalDeviceGsmSettings.equals(newDeviceGsmSettings)) {
                    showSave();
                }
                else {
                    hideSave();
                }
                // Verify here if max entry is reached
                if (newDeviceGsmSettings.devicePhoneNumbers.size() >= 10) {
                    addNumberButton.setVisibility(View.GONE);
                }
                else {
                    addNumberButton.setVisibility(View.VISIBLE);
                }
                if (newDeviceGsmSettings.devicePhoneNumbers.size() > 0) {
                    numberList.setVisibility(View.VISIBLE);
                    allNumbersEnabled.setVisibility(View.GONE);
                }
                else {
                    numberList.setVisibility(View.GONE);
                    allNumbersEnabled.setVisibility(View.VISIBLE);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {

                // This line is needed to show keyboard on dialog open
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(phoneNumber, InputMethodManager.SHOW_IMPLICIT);

                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xff2f7fcd);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);

            }
        });

        alertDialog.show();
    }

    /**
     * Shown when leaving with unsaved edits. Saving sets saveAndExit, and the onDone handler
     * leaves after the write succeeds. Discarding points the working copy at the original object,
     * so both compare equal and the following onBackPressed navigates instead of asking again.
     */
    private void showSaveAskDialog() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);
        getLayoutInflater();

        builder.setTitle(getString(R.string.ask_save_dialog));
        builder.setPositiveButton(getString(R.string.ask_save_dialog_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                saveAndExit = true;
                save();

            }
        });
        builder.setNegativeButton(getString(R.string.ask_save_dialog_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                newDeviceGsmSettings = originalDeviceGsmSettings;
                onBackPressed();
            }
        });
        final AlertDialog askSaveDialog = builder.create();
        askSaveDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {

                askSaveDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xff2086cb);
                askSaveDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xff404040);

            }
        });

        askSaveDialog.show();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == REQ_CODE_PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            Uri contactData = data.getData();
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor contact = getContentResolver().query(contactData, projection, null, null, null);
            // A null cursor or an empty result adds nothing and shows no message.
            if (contact != null && contact.moveToFirst()) {
                String phoneNumberSelected = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneNumberSelected, "IT");
                    DevicePhoneNumber dpn = new DevicePhoneNumber();
                    dpn.prefix = "+" + String.valueOf(phoneNumber.getCountryCode());
                    dpn.number = String.valueOf(phoneNumber.getNationalNumber());
                    newDeviceGsmSettings.devicePhoneNumbers.add(dpn);
                    numberListAdapter.notifyDataSetChanged();
                    numberList.setAdapter(numberListAdapter);
                    if (!originalDeviceGsmSettings.equals(newDeviceGsmSettings)) {
                        showSave();
                    }
                    else {
                        hideSave();
                    }
                    // Verify here if max entry is reached
                    if (newDeviceGsmSettings.devicePhoneNumbers.size() >= 10) { //Max entry is 10
                        addNumberButton.setVisibility(View.GONE);
                    }
                    else {
                        addNumberButton.setVisibility(View.VISIBLE);
                    }
                    if (newDeviceGsmSettings.devicePhoneNumbers.size() > 0) {
                        numberList.setVisibility(View.VISIBLE);
                        allNumbersEnabled.setVisibility(View.GONE);
                    }
                    else {
                        numberList.setVisibility(View.GONE);
                        allNumbersEnabled.setVisibility(View.VISIBLE);
                    }
                } catch (NumberParseException e) {
                    // A number that cannot be parsed adds nothing; a dialog titled with the
                    // wrong-number text is shown, with only a cancel button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceGsmSettingsActivity.this, R.style.MyDialogtheme);

                    builder.setTitle(getString(R.string.wrong_phone_number));
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface arg0) {
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);

                        }
                    });
                    alertDialog.show();
                }
            }
            // The cursor is closed whether or not a row was read.
            if (contact != null)
                contact.close();
        }
    }

}
