/*
 * Shows and edits one weekly heating schedule of a device. The intent carries all of the device's
 * schedules, an index that picks one of them, the device id and, optionally, a starting day.
 * Control runs from onCreate (intent data) to onServiceConnected (loads the device) to init (wires
 * the views); saving needs the device, so init waits until the device is found. The fields
 * actualDay and isEdit are shared with the inner EventAdapter, which reads the shown day's events
 * live from the selected Scheduler on every call. Edits stay in memory until save() hands the
 * whole schedule list to the services manager, whose result comes back through onSavedSchedulers
 * or onNotSavedSchedulers.
 */
package com.selvitra.thermostat.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selvitra.thermostat.Activities.BaseActivities.BaseBottomTabActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.Scheduler.Scheduler;
import com.selvitra.thermostat.elements.Scheduler.SchedulerEvent;
import com.selvitra.thermostat.elements.Spinner;
import com.selvitra.thermostat.elements.TemperatureSelector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SchedulerActivity extends BaseBottomTabActivity {

    /**
     * Minute step of the time picker. The picker's minute wheel holds indexes 0 to 3, and the
     * index times 15 gives the stored minute, so index 2 means 30.
     */
    private static final int TIME_PICKER_INTERVAL = 15;

    private boolean mIgnoreEvent = false;

    private Spinner spinner;
    private ListView eventList;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private FloatingActionButton actionButton;
    private TextView dayName;
    private LinearLayout daysContainer;

    /**
     * Index into schedulers of the schedule being edited; onCreate maps any value outside 0 to 3
     * to 1.
     */
    private int number = 0;
    /**
     * Id of the device whose schedules are edited; 0 means no id was passed, and onCreate then
     * finishes the activity.
     */
    private int device_id = 0;

    /**
     * All schedules of the device as passed in the intent. onSavedSchedulers reads indexes 0 to 3,
     * so the list is expected to hold four, and save() sends the whole list, not only the edited
     * schedule.
     */
    private List<Scheduler> schedulers = null;
    /**
     * The element of schedulers being edited; it is the same object as in the list, so changes to
     * it are what save() sends.
     */
    private Scheduler scheduler = null;

    /**
     * left() and right() keep it in this range by wrapping; the value from the intent is taken as
     * given.
     */
    private int actualDay = 1; // 0 -> Sunday, 6 -> Saturday
    /**
     * True while rows can be edited, removed and added. While it is set, back navigation opens the
     * save prompt instead of leaving, and the action button adds events instead of entering edit
     * mode.
     */
    private boolean isEdit = false;
    /**
     * One adapter serves every day. It keeps no copy of the events, so after a change to scheduler
     * or actualDay it only needs redrawing.
     */
    private EventAdapter eventAdapter = new EventAdapter(this);

    /**
     * Time chosen in the open time dialog. setHourTemp seeds these from the event, the picker
     * listener updates them, and the OK button copies them into the event; they are fields so both
     * listeners see the same values.
     */
    private int hour;
    private int minute;

    /**
     * Position chosen in the copy-from list of six days. It is reset to 0 each time that dialog
     * opens, so the first listed day is the default.
     */
    private int copy_from_selected = 0;

    /**
     * Set by the save prompt's Save button so that the spinner's onDone leaves the activity once
     * the save has finished.
     */
    private boolean saveAndExit = false;

    /**
     * Only reads the intent and picks the schedule; everything that needs the device waits for
     * onServiceConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        drawerMenuDisabled();
        super.onCreate(savedInstanceState);
        setContentLayoutToBottomViewActivity(R.layout.activity_scheduler);
        TAG = "SchedulerActivity";

        number = getIntent().getIntExtra("number", 0);
        // An index outside the four schedules falls back to 1, not 0; for example, number 5 edits
        // schedulers.get(1).
        if (number < 0 || number > 3) {
            number = 1;
        }

        schedulers = getIntent().getParcelableArrayListExtra("schedulers");
        scheduler = schedulers.get(number);
        setTitle(scheduler.getName());

        device_id = getIntent().getIntExtra("device_id", 0);
        if (device_id == 0) {
            Log.e(TAG, "onCreate() - device_id is 0");
            finish();
        }

        // Without the extra, the editor opens on Monday (1).
        if (getIntent().hasExtra("day")) {
            actualDay = getIntent().getIntExtra("day", 1);
        }

        setWeatherBackground(true);

        eventList = (ListView) findViewById(R.id.event_list);
    }

    @Override
    public void onGetWeather() {
        setWeatherBackground(true);
    }

    /**
     * In edit mode this opens the save prompt instead of leaving. The prompt either saves and
     * leaves later through saveAndExit, or clears isEdit and calls this method again, which then
     * goes to the schedules list for the same device.
     */
    @Override
    public void onBackPressed() {
        if (isEdit) {
            showSaveAskDialog();
            return;
        }
        Intent i = new Intent(this, SchedulersActivity.class);
        i.putExtra("device_id", device_id);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        backPressed(i);
    }

    /**
     * Runs once the services manager is available. The device must come from it, because save()
     * passes this device to saveSchedulers and onSavedSchedulers writes schedule names into it.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "onServiceConnected()");

        // load device
        device = servicesManager.getDeviceById(device_id);
        // fail() goes through onBackPressed; isEdit is still false here, so it goes straight to
        // the schedules list.
        if (device == null) {
            Log.e(TAG, "onServiceConnected() - device is NULL");
            fail();
            return;
        }

        // Stored for the base activity; it matches the intent that onBackPressed builds.
        backIntent = new Intent(this, SchedulersActivity.class);
        backIntent.putExtra("device_id", device.id);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        init();
    }

    /**
     * Toolbar back follows the same rule as the system back key: in edit mode it opens the save
     * prompt and returns false, otherwise it returns true.
     */
    @Override
    protected boolean toolbarBackPressed() {
        if (isEdit) {
            showSaveAskDialog();
            return false;
        }
        return true;
    }

    /**
     * Binds the views and their listeners, then switches the screen from loading to ready: the
     * days bar and action button are shown, the spinner is hidden and the list is filled for
     * actualDay.
     */
    private void init() {
        spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);
        spinner.setSpinnerListener(new Spinner.SpinnerListener() {
            @Override
            public void onReady() {

            }

            @Override
            public void onDone() {
                // After a finished save, the spinner stays visible for 500 ms before it hides. If
                // the save prompt started the save, onBackPressed then leaves, because save()
                // already cleared isEdit.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setVisibility(View.INVISIBLE);
                        if (saveAndExit) {
                            onBackPressed();
                        }
                    }
                }, 500);
            }

            @Override
            public void onCancel() {
                spinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onRetry() {
                // Retry after a failed save sends the same in-memory schedules again.
                save();
            }

            @Override
            public void onExpanded() {

            }
        });

        // The days bar and the action button stay hidden until the runnable at the end of init
        // shows them together with the filled list.
        daysContainer = (LinearLayout) findViewById(R.id.layout_days);
        daysContainer.setVisibility(View.GONE);

        actionButton = (FloatingActionButton) findViewById(R.id.action_button);
        // One button with two roles, chosen by isEdit: outside edit mode it enters edit mode,
        // inside it adds an event. edit() and save() swap its icon to match.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEdit) {
                    addEvent();
                } else {
                    edit();
                }
            }
        });
        actionButton.setVisibility(View.GONE);

        dayName = findViewById(R.id.day_name);
        setDayName();

        leftIcon = findViewById(R.id.left);
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                left();
            }
        });

        rightIcon = findViewById(R.id.right);
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                right();
            }
        });

        eventList = (ListView) findViewById(R.id.event_list);

        SchedulerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                daysContainer.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.INVISIBLE);
                actionButton.setVisibility(View.VISIBLE);

                eventAdapter.notifyDataSetChanged();
                eventList.setAdapter(eventAdapter);
            }
        });
    }

    private void setDayName() {
        // A value outside 0 to 6 matches no case and leaves the label as it was.
        switch (actualDay) {
            case 0: dayName.setText(getString(R.string.sunday));    break;
            case 1: dayName.setText(getString(R.string.monday));    break;
            case 2: dayName.setText(getString(R.string.tuesday));   break;
            case 3: dayName.setText(getString(R.string.wednesday)); break;
            case 4: dayName.setText(getString(R.string.thursday));  break;
            case 5: dayName.setText(getString(R.string.friday));    break;
            case 6: dayName.setText(getString(R.string.saturday));  break;
            default: break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save, copy and rename items come from R.menu.scheduler_menu, which edit() installs;
        // save() calls setMenuLayout(0) when it leaves edit mode.
        int id = item.getItemId();

        if (id == R.id.action_save) {
            save();
            return true;
        } else if (id == R.id.action_copy_from) {
            copy_from();
            return true;
        } else if (id == R.id.action_copy_to) {
            copy_to();
            return true;
        } else if (id == R.id.action_change_name) {
            changeName();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Success path of saveSchedulers. The view changes are posted to the UI thread. The four
     * schedule names are copied into this.device and written with DeviceTable on the calling
     * thread, outside the posted runnable, so a rename made with changeName reaches the stored
     * device only after a successful save.
     */
    @Override
    public void onSavedSchedulers(Device device) {
        Log.i(TAG, "onSavedSchedulers()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.stopSpinning();
                showBottomBar();
                actionButton.setVisibility(View.VISIBLE);
                showNavigationIcon();
                spinner.done();
            }
        });
        this.device.scheduler1_name = schedulers.get(0).getName();
        this.device.scheduler2_name = schedulers.get(1).getName();
        this.device.scheduler3_name = schedulers.get(2).getName();
        this.device.scheduler4_name = schedulers.get(3).getName();
        new DeviceTable(getApplicationContext()).updateById(this.device);
    }

    /**
     * Failure path. It returns to edit mode so the edits can be changed or sent again, and shows
     * the spinner's error state with retry and cancel labels; the spinner listener's onRetry calls
     * save() again.
     */
    @Override
    public void onNotSavedSchedulers(Device device) {
        Log.e(TAG, "onNotSavedSchedulers()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.stopSpinning();
                edit();
                showNavigationIcon();
                // The error text is set only for device types 0 and 2; other types get the retry
                // and cancel labels alone.
                if (device.type == 0 || device.type == 2) {
                    spinner.setErrorString(getString(R.string.base_write_error_string));
                }
                spinner.setRetryString(getString(R.string.retry));
                spinner.setCancelString(getString(R.string.cancel));
                spinner.error();
            }
        });
    }

    /**
     * MANAGEMENT
     */

    private void left() {
        // Steps back one day with wrap-around, from 0 (Sunday) to 6 (Saturday). Setting the
        // adapter again clears the list's recycled rows, so getView inflates every row fresh.
        // getView fills in text only for rows it inflates, so without this, rows from the previous
        // day could stay on screen.
        actualDay--;
        if (actualDay < 0) {
            actualDay = 6;
        }
        setDayName();
        scheduler.orderEvents();
        eventAdapter.notifyDataSetChanged();
        eventList.setAdapter(eventAdapter);
    }

    private void right() {
        // Steps forward one day, wrapping from 6 (Saturday) to 0 (Sunday), and redraws the list
        // the same way as left().
        actualDay++;
        if (actualDay > 6) {
            actualDay = 0;
        }
        setDayName();
        scheduler.orderEvents();
        eventAdapter.notifyDataSetChanged();
        eventList.setAdapter(eventAdapter);
    }

    private void edit() {
        // Enters edit mode. The list is rebuilt so rows switch to the editable layout, and the add
        // button is hidden when the shown day already has six events, the per-day limit this
        // screen keeps.
        isEdit = true;
        actionButton.setImageResource(R.drawable.ic_add_black_24dp);
        eventAdapter.notifyDataSetChanged();
        eventList.setAdapter(eventAdapter);
        setMenuLayout(R.menu.scheduler_menu);
        if (scheduler.getDay(actualDay).getEvents().size() >= 6) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
        }
        hideBottomBar();
    }

    private void save() {
        // Leaves edit mode before the save is sent, so the rows go back to read-only and the menu
        // is removed while the spinner runs. The whole schedules list is sent, and the result
        // arrives in onSavedSchedulers or onNotSavedSchedulers.
        isEdit = false;
        actionButton.setImageResource(R.drawable.ic_mode_edit_black_24dp);
        eventAdapter.notifyDataSetChanged();
        eventList.setAdapter(eventAdapter);
        setMenuLayout(0);
        actionButton.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        spinner.startSpinning();
        servicesManager.saveSchedulers(device, schedulers);
        hideNavigationIcon();
    }

    /**
     * Proposes a new event one hour after the day's last event, using the second-to-last event's
     * temperature. For example, with events 06:30 at 21 and 22:00 at 17, the proposal is 23:00 at
     * 21. A last event in hour 23 keeps its hour, so the proposal stays a valid time. An empty day
     * starts at 00:00, 21 degrees. Nothing is stored until the dialog is confirmed.
     */
    private void addEvent() {
        SchedulerEvent e = new SchedulerEvent();
        List<SchedulerEvent> events = scheduler.getDay(actualDay).getEvents();
        if (events != null && events.size() > 0) {
            SchedulerEvent lastEvent = events.get(events.size() - 1);
            e.hour = lastEvent.hour;
            e.minute = lastEvent.minute;
            e.temperature = lastEvent.temperature;
            if (e.hour < 23) {
                e.hour += 1;
            }
            if (events.size() > 1) {
                e.temperature = events.get(events.size() - 2).temperature;
            }
        } else {
            e.hour = 0;
            e.minute = 0;
            e.temperature = 21.f;
        }
        setHourTemp(e, true);
    }

    /**
     * Opens the time and temperature dialog for one event. For an existing event (isAdd false) the
     * event is the object in the day's list, so OK changes it in place. Cancel leaves it
     * untouched, because the event's fields are written only on OK.
     */
    private void setHourTemp(SchedulerEvent _event, final boolean isAdd) {
        final SchedulerEvent event = _event;
        AlertDialog.Builder builder = new AlertDialog.Builder(SchedulerActivity.this, R.style.dialogTemperatureTime);

        LayoutInflater inflater = getLayoutInflater();
        View convertView = (View) inflater.inflate(R.layout.scheduler_temperature_layout, null);
        final TemperatureSelector temperatureSelector = (TemperatureSelector) convertView.findViewById(R.id.temperature_selector);
        temperatureSelector.setTemperature(event.temperature);

        hour = event.hour;
        minute = event.minute;

        final TimePicker timePicker = (TimePicker) convertView.findViewById(R.id.time);

        // The minute wheel holds an index, not minutes: 22:30 sets index 30 / 15 = 2. A stored
        // minute that is not a multiple of 15 is shown rounded down (40 shows as 30) but stays 40
        // unless the wheel is moved. setCurrentHour and setCurrentMinute serve API levels below
        // 23, where setHour and setMinute are not available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute / TIME_PICKER_INTERVAL);
        } else {
            timePicker.setHour(hour);
            timePicker.setMinute(minute / TIME_PICKER_INTERVAL);
        }
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int h, int m) {
                // Converts the wheel index back to minutes: index 3 gives minute 45.
                hour = h;
                minute = m * TIME_PICKER_INTERVAL;
            }
        });
        builder.setView(convertView);
        builder.setTitle(getString(R.string.set_time_and_temperature));

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                float temperature = temperatureSelector.getTemperature();
                event.temperature = temperature;
                event.hour = hour;
                event.minute = minute;
                // A new event is appended and the day is then sorted; reaching six events hides
                // the add button.
                if (isAdd) {
                    scheduler.getDay(actualDay).addEvent(event);
                    scheduler.orderEvents();
                    if (scheduler.getDay(actualDay).getEvents().size() >= 6) {
                        actionButton.setVisibility(View.GONE);
                    }
                }
                // Sorting after an edit keeps the day in time order when the changed event's time
                // has moved it.
                scheduler.orderEvents();
                eventAdapter.notifyDataSetChanged();
                eventList.setAdapter(eventAdapter);
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        window.setBackgroundDrawableResource(R.color.colorSemitransparentWhite);

        // When the dialog is shown, the picker is set to 24-hour view, the temperature is set
        // again, and set_timepicker_text_colour turns the minute wheel into the four 15-minute
        // labels.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                timePicker.setIs24HourView(true);
                temperatureSelector.setTemperature(event.temperature);
                alertDialog.getButton(alertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(alertDialog.BUTTON_NEGATIVE).setTextSize(18);
                alertDialog.getButton(alertDialog.BUTTON_POSITIVE).setTextColor(0xff2F7FCD);
                alertDialog.getButton(alertDialog.BUTTON_POSITIVE).setTextSize(18);
                set_timepicker_text_colour(timePicker);
            }
        });
        alertDialog.show();
    }

    /**
     * Finds the platform's internal hour, minute and AM/PM wheels by their system ids. It limits
     * the minute wheel to indexes 0 to 3, labelled 00, 15, 30 and 45, which is what makes the
     * index-times-15 mapping in setHourTemp hold. All three wheels are then coloured.
     */
    private void set_timepicker_text_colour(TimePicker tp) {
        Resources system = Resources.getSystem();
        int hourNumberPickerId = system.getIdentifier("hour", "id", "android");
        int minuteNumberPickerId = system.getIdentifier("minute", "id", "android");
        int ampmNumberPickerId = system.getIdentifier("amPm", "id", "android");
        NumberPicker hourNumberPicker = (NumberPicker) tp.findViewById(hourNumberPickerId);
        NumberPicker minuteNumberPicker = (NumberPicker) tp.findViewById(minuteNumberPickerId);
        NumberPicker ampmNumberPicker = (NumberPicker) tp.findViewById(ampmNumberPickerId);
        minuteNumberPicker.setMinValue(0);
        minuteNumberPicker.setMaxValue(3);
        minuteNumberPicker.setDisplayedValues(new String[]{"00", "15", "30", "45"});
        set_numberpicker_text_colour(hourNumberPicker);
        set_numberpicker_text_colour(minuteNumberPicker);
        set_numberpicker_text_colour(ampmNumberPicker);
    }

    /**
     * For each child of the wheel, reads the private mSelectorWheelPaint field by reflection, sets
     * it and the child's text to the same blue, then redraws. A reflection failure is logged as a
     * warning and leaves the default colours.
     */
    private void set_numberpicker_text_colour(NumberPicker number_picker) {
        final int count = number_picker.getChildCount();
        final int color = 0xff2F7FCD;
        for (int i = 0; i < count; i++) {
            View child = number_picker.getChildAt(i);
            try {
                Field selectorwheelpaintField = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                selectorwheelpaintField.setAccessible(true);
                ((Paint) selectorwheelpaintField.get(number_picker)).setColor(color);
                ((EditText) child).setTextColor(color);
                number_picker.invalidate();
            } catch (NoSuchFieldException e) {
                Log.w("setNumberPickerTe", e);

            } catch (IllegalAccessException e) {
                Log.w("setNumberPickerTexlor", e);

            } catch (IllegalArgumentException e) {
                Log.w("setNumberPickerTextor", e);
            }
        }
    }

    /**
     * Replaces the shown day's events with copies of another day's. The dialog lists the other six
     * days, Monday to Saturday and then Sunday, skipping the shown day. The OK handler rebuilds
     * tmp in the same order, so a list position maps back to a day number.
     */
    public void copy_from() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SchedulerActivity.this, R.style.MyDialogtheme);

        final List<CharSequence> days = new ArrayList<>();

        if (actualDay != 1) {
            days.add(getDayString(1));
        }
        if (actualDay != 2) {
            days.add(getDayString(2));
        }
        if (actualDay != 3) {
            days.add(getDayString(3));
        }
        if (actualDay != 4) {
            days.add(getDayString(4));
        }
        if (actualDay != 5) {
            days.add(getDayString(5));
        }
        if (actualDay != 6) {
            days.add(getDayString(6));
        }
        if (actualDay != 0) {
            days.add(getDayString(0));
        }

        copy_from_selected = 0;

        alertDialog.setSingleChoiceItems(days.toArray(new CharSequence[days.size()]), copy_from_selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                copy_from_selected = which;
            }
        });

        alertDialog.setTitle(getString(R.string.copy_from));

        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Example: on Wednesday (3) the list is Mon, Tue, Thu, Fri, Sat, Sun and tmp is
                // {1, 2, 4, 5, 6, 0}, so choosing position 2 copies Thursday (4).
                int[] tmp = new int[6];
                int index = 0;
                if (actualDay != 1) {
                    tmp[index] = 1;
                    index++;
                }
                if (actualDay != 2) {
                    tmp[index] = 2;
                    index++;
                }
                if (actualDay != 3) {
                    tmp[index] = 3;
                    index++;
                }
                if (actualDay != 4) {
                    tmp[index] = 4;
                    index++;
                }
                if (actualDay != 5) {
                    tmp[index] = 5;
                    index++;
                }
                if (actualDay != 6) {
                    tmp[index] = 6;
                    index++;
                }
                if (actualDay != 0) {
                    tmp[index] = 0;
                    index++;
                }

                // The shown day is cleared first and then filled with new SchedulerEvent objects,
                // so the two days never share event instances and a later edit to one does not
                // change the other.
                scheduler.getDay(actualDay).setEvents(new ArrayList<SchedulerEvent>());
                List<SchedulerEvent> list = scheduler.getDay(tmp[copy_from_selected]).getEvents();
                for (SchedulerEvent e : list) {
                    scheduler.getDay(actualDay).addEvent(new SchedulerEvent(e.hour, e.minute, e.temperature));
                }
                scheduler.orderEvents();
                eventAdapter.notifyDataSetChanged();
                eventList.setAdapter(eventAdapter);
            }
        });

        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog alert = alertDialog.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                alert.getButton(alert.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alert.getButton(alert.BUTTON_NEGATIVE).setTextSize(18);
                alert.getButton(alert.BUTTON_POSITIVE).setTextColor(0xff2F7FCD);
                alert.getButton(alert.BUTTON_POSITIVE).setTextSize(18);
            }
        });
        alert.show();
    }

    /**
     * The reverse of copy_from: each checked day is cleared and filled with copies of the shown
     * day's events. The list and tmp use the same Monday-first order that skips the shown day, so
     * checked position i stands for day tmp[i]. The list is not refreshed because the shown day
     * does not change.
     */
    public void copy_to() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SchedulerActivity.this, R.style.MyDialogtheme);

        final List<CharSequence> days = new ArrayList<>();

        if (actualDay != 1) {
            days.add(getDayString(1));
        }
        if (actualDay != 2) {
            days.add(getDayString(2));
        }
        if (actualDay != 3) {
            days.add(getDayString(3));
        }
        if (actualDay != 4) {
            days.add(getDayString(4));
        }
        if (actualDay != 5) {
            days.add(getDayString(5));
        }
        if (actualDay != 6) {
            days.add(getDayString(6));
        }
        if (actualDay != 0) {
            days.add(getDayString(0));
        }

        // One flag per listed position. Only the first six can be checked because the list has six
        // days, so position 6 stays false and tmp[6] is never read.
        final boolean[] seletedItems = {false,false,false,false,false,false,false};

        alertDialog.setMultiChoiceItems(days.toArray(new CharSequence[days.size()]), seletedItems, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                seletedItems[which] = isChecked;
            }
        });

        alertDialog.setTitle(getString(R.string.copy_to));

        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int[] tmp = new int[6];
                int index = 0;
                if (actualDay != 1) {
                    tmp[index] = 1;
                    index++;
                }
                if (actualDay != 2) {
                    tmp[index] = 2;
                    index++;
                }
                if (actualDay != 3) {
                    tmp[index] = 3;
                    index++;
                }
                if (actualDay != 4) {
                    tmp[index] = 4;
                    index++;
                }
                if (actualDay != 5) {
                    tmp[index] = 5;
                    index++;
                }
                if (actualDay != 6) {
                    tmp[index] = 6;
                    index++;
                }
                if (actualDay != 0) {
                    tmp[index] = 0;
                    index++;
                }

                List<SchedulerEvent> list = scheduler.getDay(actualDay).getEvents();
                for (int i = 0; i < seletedItems.length; i++) {
                    if (seletedItems[i]) {
                        scheduler.getDay(tmp[i]).setEvents(new ArrayList<SchedulerEvent>());
                        for (SchedulerEvent e : list) {
                            scheduler.getDay(tmp[i]).addEvent(new SchedulerEvent(e.hour, e.minute, e.temperature));
                        }
                    }
                }
            }
        });

        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog alert = alertDialog.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                alert.getButton(alert.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alert.getButton(alert.BUTTON_NEGATIVE).setTextSize(18);
                alert.getButton(alert.BUTTON_POSITIVE).setTextColor(0xff2F7FCD);
                alert.getButton(alert.BUTTON_POSITIVE).setTextSize(18);
            }
        });
        alert.show();
    }

    private void changeName() {
        // Renames the schedule in memory only; the new name reaches the device record after save()
        // succeeds, in onSavedSchedulers.
        String name = scheduler.getName();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SchedulerActivity.this, R.style.MyDialogtheme);

        LayoutInflater inflater = getLayoutInflater();
        View convertView = (View) inflater.inflate(R.layout.scheduler_change_name_layout, null);
        final EditText nameEditText = (EditText) convertView.findViewById(R.id.edit_scheduler_name);
        nameEditText.setText(name);
        alertDialog.setView(convertView);
        alertDialog.setTitle(getString(R.string.change_name));
        alertDialog.setPositiveButton(getString(R.string.ok), null);
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog alertDialog1 = alertDialog.create();
        Window window = alertDialog1.getWindow();
        window.setBackgroundDrawableResource(R.color.colorSemitransparentWhite);
        alertDialog1.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ;
            }
        });
        alertDialog1.show();

        // Positive button is bound after show() so invalid input keeps the dialog open
        alertDialog1.getButton(alertDialog1.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name1;
                name1 = nameEditText.getText().toString();
                Log.e("========", "'" + name1 + "'");
                // Checks in this order: more than 12 characters, empty, then any character outside
                // letters, digits, space and ! # % ( ) + - * . / [ ] ^ _ { } |. Each failure shows
                // an error on the field and keeps the dialog open; only a valid name closes it and
                // updates the title. For example, "Week 1" passes and "Café" fails the character
                // check.
                if (name1.length() > 12) {
                    nameEditText.setError(getString(R.string.scheduler_name_error_too_long));
                } else {
                    if (name1.length() > 0) {
                        Matcher matcher = Pattern.compile("^[a-zA-Z0-9 !#%()\\+\\-\\*\\.\\/\\[\\]\\^_{}|]+$").matcher(name1);
                        if (matcher.matches()) {
                            scheduler.setName(name1);
                            setTitle(scheduler.getName());
                            alertDialog1.dismiss();
                        } else {
                            nameEditText.setError(getString(R.string.scheduler_name_error_invalid_chars));
                        }
                    } else {
                        nameEditText.setError(getString(R.string.scheduler_name_error_not_empty));
                    }
                }
            }
        });
    }

    /**
     * UTILS
     */

    public String hourToString(int hour) {
        // Left-pads to two digits by prefixing "00" and keeping the last two characters: 7 gives
        // "007" and then "07". A value with more than two digits keeps only its last two, so 123
        // gives "23".
        String t = "00" + String.valueOf(hour);
        return t.substring(t.length() - 2);
    }

    public String minuteToString(int minute) {
        // Same two-digit padding as hourToString: 5 gives "05" and 45 stays "45".
        String t = "00" + String.valueOf(minute);
        return t.substring(t.length() - 2);
    }

    /**
     * Keeps the whole part and replaces the first decimal digit with a letter: '1' to '9' map to B
     * to L as listed, and anything else, including '0', maps to A. Traced: 21.5f prints as "21.5",
     * splits into "21" and "5", and gives "21.F"; 21.0f gives "21.A".
     */
    private String tempToString(float temperature) {
        String temp = "";
        String[] string = String.valueOf(temperature).split("\\.");
        temp += string[0];
        if (string.length > 1) {
            switch (string[1].charAt(0)) {
                case '1': temp += "." + "B"; break;
                case '2': temp += "." + "C"; break;
                case '3': temp += "." + "D"; break;
                case '4': temp += "." + "E"; break;
                case '5': temp += "." + "F"; break;
                case '6': temp += "." + "G"; break;
                case '7': temp += "." + "H"; break;
                case '8': temp += "." + "I"; break;
                case '9': temp += "." + "L"; break;
                default: temp += "." + "A"; break;
            }
        }
        return temp;
    }

    /**
     * Full day name for 0 (Sunday) to 6 (Saturday); any other value gives an empty string.
     */
    private CharSequence getDayString(int day) {
        switch (day) {
            case 0: return getString(R.string.sunday);
            case 1: return getString(R.string.monday);
            case 2: return getString(R.string.tuesday);
            case 3: return getString(R.string.wednesday);
            case 4: return getString(R.string.thursday);
            case 5: return getString(R.string.friday);
            case 6: return getString(R.string.saturday);
        }
        return "";
    }

    /**
     * Short day name with the same numbering; getView uses it as the end of a day's last event.
     */
    private CharSequence getDayAbbreviation(int day) {
        switch (day) {
            case 0: return getString(R.string.sunday_abbreviation);
            case 1: return getString(R.string.monday_abbreviation);
            case 2: return getString(R.string.tuesday_abbreviation);
            case 3: return getString(R.string.wednesday_abbreviation);
            case 4: return getString(R.string.thursday_abbreviation);
            case 5: return getString(R.string.friday_abbreviation);
            case 6: return getString(R.string.saturday_abbreviation);
        }
        return "";
    }

    private void fail() {
        // Leaves through onBackPressed, so it also takes the save-prompt path if edit mode is on.
        Log.e(TAG, "fail() - fail activity");
        onBackPressed();
    }

    /**
     * DIALOG
     */

    private void showSaveAskDialog() {
        // Asks whether to keep the edits before leaving. Save sets saveAndExit and starts save();
        // the exit itself happens later, in the spinner's onDone. Discard clears isEdit first, so
        // the following onBackPressed navigates away instead of opening this prompt again.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SchedulerActivity.this, R.style.dialogTemperatureTime);

        LayoutInflater inflater = getLayoutInflater();

        alertDialog.setTitle(getString(R.string.ask_save_dialog));

        alertDialog.setPositiveButton(getString(R.string.ask_save_dialog_positive_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveAndExit = true;
                save();
            }
        });

        alertDialog.setNegativeButton(getString(R.string.ask_save_dialog_negative_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                isEdit = false;
                onBackPressed();
            }
        });

        final AlertDialog alert = alertDialog.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(alert.BUTTON_POSITIVE).setTextColor(0xff2086CB);
                alert.getButton(alert.BUTTON_NEGATIVE).setTextColor(0xff404040);
            }
        });

        alert.show();
    }

    /**
     * ADAPTER
     */

    public class EventAdapter extends BaseAdapter {

        Context MyContext;

        public EventAdapter(Context context) {
            this.MyContext = context;
        }

        /**
         * Count and items are read from scheduler and actualDay on every call, so the adapter
         * follows day changes without holding data of its own.
         */
        @Override
        public int getCount() {
            return scheduler.getDay(actualDay).getEvents().size();
        }

        @Override
        public SchedulerEvent getItem(int position) {
            return scheduler.getDay(actualDay).getEvents().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a row only when no view is passed in; a passed-in view is returned unchanged.
         * That is why every change sets the adapter again, so all rows are inflated fresh with the
         * current day and mode.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                // The editable layout, with its remove button and tap-to-edit, is used only in
                // edit mode and when the scheduler reports more than one event in total. With a
                // single event left, the row is read-only, so that event can be neither removed
                // nor changed here.
                if (isEdit && scheduler.getTotalEvents() > 1) {
                    view = inflater.inflate(R.layout.scheduler_event_edit_layout, parent, false);

                    ImageView imageButton = (ImageView) view.findViewById(R.id.remove);
                    // Row positions are stored in tags at inflate time; they stay correct because
                    // rows are inflated again after each change.
                    imageButton.setTag(position);
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int index = (int) view.getTag();
                            scheduler.getDay(actualDay).remove(scheduler.getDay(actualDay).getEvents().get(index));
                            scheduler.orderEvents();
                            eventAdapter.notifyDataSetChanged();
                            eventList.setAdapter(eventAdapter);
                            // Removing an event frees a slot, so the add button comes back once
                            // the day is under six events.
                            if (scheduler.getDay(actualDay).getEvents().size() < 6) {
                                actionButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    view.setTag(position);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int index = (int) view.getTag();
                            SchedulerEvent e = scheduler.getDay(actualDay).getEvents().get(index);
                            setHourTemp(e, false);
                        }
                    });
                } else {
                    view = inflater.inflate(R.layout.scheduler_event_layout, parent, false);
                }

                TextView temperatureView = (TextView) view.findViewById(R.id.temperature);
                TextView fromView = (TextView) view.findViewById(R.id.from_hour);
                TextView toView = (TextView) view.findViewById(R.id.to_hour);

                // The typeface is loaded from the asset for each inflated row, and the text from
                // tempToString is shown in it.
                temperatureView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Selvitra-normal.otf"));
                temperatureView.setText(tempToString(scheduler.getDay(actualDay).getEvents().get(position).temperature));

                fromView.setText(hourToString(scheduler.getDay(actualDay).getEvents().get(position).hour) + ":" + minuteToString(scheduler.getDay(actualDay).getEvents().get(position).minute));

                if (position >= scheduler.getDay(actualDay).getEvents().size() - 1) {
                    // Last event of the day runs until the next day that has events
                    int ad = actualDay;
                    // Scans up to seven days forward with wrap-around. With Friday (5) shown,
                    // Saturday empty and events on Sunday, ad goes to 6 and then 0, so Sunday's
                    // abbreviation is shown. If no other day has events, seven steps bring ad back
                    // to the shown day, which then names itself.
                    for (int i = 0; i < 7; i++) {
                        ad++;
                        if (ad > 6) {
                            ad = 0;
                        }
                        if (scheduler.getDay(ad).getEvents().size() > 0) {
                            break;
                        }
                    }
                    toView.setText(getDayAbbreviation(ad));
                } else {
                    // Any other event ends where the next one in the sorted list starts; for
                    // example, 06:30 followed by 08:00 shows 08:00 as its end.
                    toView.setText(hourToString(scheduler.getDay(actualDay).getEvents().get(position + 1).hour) + ":" + minuteToString(scheduler.getDay(actualDay).getEvents().get(position + 1).minute));
                }
            }
            return view;
        }
    }
}
