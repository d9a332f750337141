/*
 * Shows the schedules stored on one thermostat device and lets the user open one for editing. The
 * device id arrives in the launching intent. Once the services connection is up, the device is
 * looked up and its schedules are requested, and the answer comes back through the read and save
 * callbacks. The spinner covers the screen while a request is pending, and fail() turns it into an
 * error state with retry and cancel. If the device reports invalid schedules, a dialog lets the
 * user overwrite them with four defaults, which are saved and then read back. Tapping a row hands
 * the whole list to the editing screen and closes this one.
 */
package com.selvitra.thermostat.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selvitra.thermostat.Activities.BaseActivities.BaseBottomTabActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.DeviceTable;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.Scheduler.Scheduler;
import com.selvitra.thermostat.elements.Scheduler.SchedulerEvent;
import com.selvitra.thermostat.elements.Spinner;

import java.util.ArrayList;
import java.util.List;

public class SchedulersActivity extends BaseBottomTabActivity {

    /**
     * Full-screen progress view, shown from onCreate until schedules arrive or an error is shown,
     * and shown again while saving or leaving.
     */
    private Spinner                     spinner;
    private ListView                    schedulerList;
    /**
     * Id read from the "device_id" extra; 0 means the extra was absent.
     */
    private int                         device_id = 0;
    /**
     * Last list read from the device; it stays null until the first successful read, and the
     * adapter reads it directly at render time.
     */
    private List<Scheduler>             schedulers = null;
    /**
     * Built in the field initializer, so it exists before onCreate; it reads schedulers and device
     * from this activity each time it draws.
     */
    private SchedulersActivity.SchedulerAdapter schedulerAdapter = new SchedulersActivity.SchedulerAdapter(this);
    /**
     * Consecutive failed reads for this device; set back to 0 by any read answer and by a retry.
     */
    private int                         countFail = 0;
    /**
     * With 5, the first four failures each send a new request and the fifth shows the error state,
     * so five requests in all are tried.
     */
    private static final int    MAX_FAIL = 5;
    /**
     * Set by resetSchedulers() so the save acknowledgement that follows does not hide the spinner,
     * because a read is still pending after it.
     */
    private boolean                     resetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        drawerMenuDisabled();
        super.onCreate(savedInstanceState);

        setContentLayoutToBottomViewActivity(R.layout.activity_schedulers);
        setTabSelected(0);

        TAG = "SchedulersActivity";

        // A missing extra gives 0, which is treated as no device.
        device_id = getIntent().getIntExtra("device_id", 0);
        if (device_id == 0)
        {
            Log.e(TAG, "onCreate() - device_id is 0");
            // finish() only marks the activity to close; the rest of onCreate still runs and sets
            // up the views.
            finish();
        }

        setWeatherBackground(true);

        schedulerList = (ListView) findViewById(R.id.scheduler_list);

        setTitle(getString(R.string.schedulers));

        spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setSpinnerListener(new Spinner.SpinnerListener(){
            @Override
            public void onReady()
            {
                // Spinning starts only once the spinner reports it is ready.
                spinner.startSpinning();
            }

            @Override
            public void onExpanded()
            {
            }

            @Override
            public void onCancel()
            {
                // Cancelling from the error state leaves through the same path as the back button,
                // to the dashboard.
                onBackPressed();
            }

            @Override
            public void onRetry()
            {
                // Clearing the counter gives the retry a fresh set of five attempts.
                countFail = 0;
                spinner.setVisibility(View.VISIBLE);
                spinner.startSpinning();
                // Uses the device field set in onServiceConnected.
                servicesManager.getSchedulers(device);
            }

            @Override
            public void onDone()
            {
            }
        });
        // Stays visible until onReadSchedulers hides it or fail() switches it to the error state.
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGetWeather()
    {
        setWeatherBackground(true);
    }

    @Override
    public void onBackPressed()
    {
        // Returns to the dashboard for the same device, passing its id under "ID" and skipping the
        // transition animation.
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra("ID", device_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        backPressed(intent);
    }

    @Override
    protected void onServiceConnected()
    {
        super.onServiceConnected();

        Log.d(TAG, "onServiceConnected()");

        // Save Device
        device = servicesManager.getDeviceById(device_id);

        if (device == null)
        {
            Log.e(TAG, "onServiceConnected() - device is NULL");
            fail();
            return;
        }

        // Asynchronous; the outcome arrives in onReadSchedulers, onInvalidReadSchedulers or
        // onNotReadSchedulers.
        servicesManager.getSchedulers(device);

        // Intent used when navigating back
        backIntent = new Intent(this, DashboardActivity.class);
        backIntent.putExtra("ID", device.id);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        init();
    }

    @Override
    public void onReadSchedulers(Device device, List<Scheduler> schedulers)
    {
        // Callbacks can arrive for other devices, so only answers whose id matches the device from
        // onServiceConnected are handled.
        if(device.id == this.device.id)
        {
            // Any answer counts as a completed read, so the failure count restarts.
            countFail = 0;

            if(schedulers == null)
            {
                Log.e(TAG, "onReadSchedulers() - schedulers is NULL");
                fail();
                return;
            }

            this.schedulers = schedulers;

            // View changes go through runOnUiThread so they run on the UI thread, whichever thread
            // delivers the callback.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    spinner.setVisibility(View.INVISIBLE);
                    spinner.stopSpinning();
                    schedulerAdapter.notifyDataSetChanged();
                    // Attaching the adapter here means getCount only runs once the list is set.
                    schedulerList.setAdapter(schedulerAdapter);
                }
            });

            // Copies the first four schedule names onto the local device record and stores it with
            // DeviceTable; the list must hold at least four entries here.
            this.device.scheduler1_name = schedulers.get(0).getName();
            this.device.scheduler2_name = schedulers.get(1).getName();
            this.device.scheduler3_name = schedulers.get(2).getName();
            this.device.scheduler4_name = schedulers.get(3).getName();
            new DeviceTable(getApplicationContext()).updateById(this.device);
        }
    }

    @Override
    public void onInvalidReadSchedulers(Device device)
    {
        if(device.id == this.device.id)
        {
            // The dialog must be built and shown on the UI thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showResetSchedulersDialog();
                }
            });
        }
    }

    @Override
    public void onNotReadSchedulers(Device device)
    {
        if(device.id == this.device.id)
        {
            Log.e(TAG, "onNotReadSchedulers()");
            // Example: the first request and four re-requests fail, so countFail reaches 5 on the
            // fifth failure and fail() runs instead of a sixth request.
            countFail++;
            if (countFail >= MAX_FAIL)
            {
                fail();
                return;
            }
            // Asks again for the same device; the loop ends on any answer or at MAX_FAIL.
            servicesManager.getSchedulers(device);
        }
    }

    @Override
    public void onSavedSchedulers(Device device)
    {
        // Turn off Spinner
        Log.i(TAG, "onSavedSchedulers()");

        // The save triggered by resetSchedulers() leaves the spinner running
        if (resetting)
        {
            // The flag covers only one save, so later saves hide the spinner as usual.
            resetting = false;
            return;
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                spinner.stopSpinning();
                spinner.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onNotSavedSchedulers(Device device)
    {
        Log.e(TAG, "onNotSavedSchedulers()");
        // A failed save only hides the spinner; there is no message and no retry.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                spinner.stopSpinning();
                spinner.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Switches the spinner to its error state, whose retry and cancel buttons call onRetry and
     * onCancel in the listener set in onCreate.
     */
    private void fail()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                spinner.stopSpinning();
                spinner.error();
                spinner.setRetryString(getString(R.string.retry));
                spinner.setCancelString(getString(R.string.cancel));
                // device can still be null here when the lookup in onServiceConnected failed. Only
                // types 0 and 2 get this error text; other types keep the spinner's own text.
                if(device != null && (device.type == 0 || device.type == 2))
                {
                    spinner.setErrorString(getString(R.string.base_read_error_string));
                }
                Log.e(TAG, "fail() - fail activity");
            }
        });
    }

    private void init()
    {
    }

    private void showResetSchedulersDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);
        // Back and outside taps cannot close the dialog, so OK is the only way out, and OK always
        // resets the schedules.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.invalid_schedulers_title));
        builder.setMessage(getString(R.string.invalid_schedulers_message));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                resetSchedulers();
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        // The button color is set in onShow because AlertDialog buttons exist only once the dialog
        // is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface arg0)
            {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(0xFF2086CB);
            }
        });
        alertDialog.show();
    }

    /**
     * Builds four default schedules numbered 1 to 4 for the current device. The first gets six
     * events for each of keys 1 to 5 and two each for keys 6 and 0. The second gets two events for
     * every key from 0 to 6, the third two events for keys 6 and 0 only, and the fourth none. It
     * then saves them and reads them back. device must already be set, which holds because the
     * dialog is shown only from a read callback.
     */
    void resetSchedulers()
    {
        List<Scheduler> schedulers = new ArrayList<>();
        // Scheduler 1
        Scheduler scheduler = new Scheduler(1, device.id, "Work");
        scheduler.addEvent(1, new SchedulerEvent(6, 0, 20.0f));
        scheduler.addEvent(1, new SchedulerEvent(8, 0, 17.0f));
        scheduler.addEvent(1, new SchedulerEvent(12, 0, 20.0f));
        scheduler.addEvent(1, new SchedulerEvent(14, 0, 17.0f));
        scheduler.addEvent(1, new SchedulerEvent(19, 30, 20.0f));
        scheduler.addEvent(1, new SchedulerEvent(22, 0, 17.0f));
        scheduler.addEvent(2, new SchedulerEvent(6, 0, 20.0f));
        scheduler.addEvent(2, new SchedulerEvent(8, 0, 17.0f));
        scheduler.addEvent(2, new SchedulerEvent(12, 0, 20.0f));
        scheduler.addEvent(2, new SchedulerEvent(14, 0, 17.0f));
        scheduler.addEvent(2, new SchedulerEvent(19, 30, 20.0f));
        scheduler.addEvent(2, new SchedulerEvent(22, 0, 17.0f));
        scheduler.addEvent(3, new SchedulerEvent(6, 0, 20.0f));
        scheduler.addEvent(3, new SchedulerEvent(8, 0, 17.0f));
        scheduler.addEvent(3, new SchedulerEvent(12, 0, 20.0f));
        scheduler.addEvent(3, new SchedulerEvent(14, 0, 17.0f));
        scheduler.addEvent(3, new SchedulerEvent(19, 30, 20.0f));
        scheduler.addEvent(3, new SchedulerEvent(22, 0, 17.0f));
        scheduler.addEvent(4, new SchedulerEvent(6, 0, 20.0f));
        scheduler.addEvent(4, new SchedulerEvent(8, 0, 17.0f));
        scheduler.addEvent(4, new SchedulerEvent(12, 0, 20.0f));
        scheduler.addEvent(4, new SchedulerEvent(14, 0, 17.0f));
        scheduler.addEvent(4, new SchedulerEvent(19, 30, 20.0f));
        scheduler.addEvent(4, new SchedulerEvent(22, 0, 17.0f));
        scheduler.addEvent(5, new SchedulerEvent(6, 0, 20.0f));
        scheduler.addEvent(5, new SchedulerEvent(8, 0, 17.0f));
        scheduler.addEvent(5, new SchedulerEvent(12, 0, 20.0f));
        scheduler.addEvent(5, new SchedulerEvent(14, 0, 17.0f));
        scheduler.addEvent(5, new SchedulerEvent(19, 30, 20.0f));
        scheduler.addEvent(5, new SchedulerEvent(22, 0, 17.0f));
        scheduler.addEvent(6, new SchedulerEvent(7, 30, 20.0f));
        scheduler.addEvent(6, new SchedulerEvent(22, 0, 17.0f));
        scheduler.addEvent(0, new SchedulerEvent(7, 30, 20.0f));
        scheduler.addEvent(0, new SchedulerEvent(22, 0, 17.0f));
        schedulers.add(scheduler);

        // Scheduler 2
        Scheduler scheduler2 = new Scheduler(2, device.id, "Comfort");
        scheduler2.addEvent(1, new SchedulerEvent(7, 30, 20.0f));
        scheduler2.addEvent(1, new SchedulerEvent(22, 0, 17.0f));
        scheduler2.addEvent(2, new SchedulerEvent(7, 30, 20.0f));
        scheduler2.addEvent(2, new SchedulerEvent(22, 0, 17.0f));
        scheduler2.addEvent(3, new SchedulerEvent(7, 30, 20.0f));
        scheduler2.addEvent(3, new SchedulerEvent(22, 0, 17.0f));
        scheduler2.addEvent(4, new SchedulerEvent(7, 30, 20.0f));
        scheduler2.addEvent(4, new SchedulerEvent(22, 0, 17.0f));
        scheduler2.addEvent(5, new SchedulerEvent(7, 30, 20.0f));
        scheduler2.addEvent(5, new SchedulerEvent(22, 0, 17.0f));
        scheduler2.addEvent(6, new SchedulerEvent(7, 30, 20.0f));
        scheduler2.addEvent(6, new SchedulerEvent(22, 0, 17.0f));
        scheduler2.addEvent(0, new SchedulerEvent(7, 30, 20.0f));
        scheduler2.addEvent(0, new SchedulerEvent(22, 0, 17.0f));
        schedulers.add(scheduler2);

        // Scheduler 3
        Scheduler scheduler3 = new Scheduler(3, device.id, "Weekend");
        scheduler3.addEvent(6, new SchedulerEvent(7, 30, 20.0f));
        scheduler3.addEvent(6, new SchedulerEvent(22, 0, 17.0f));
        scheduler3.addEvent(0, new SchedulerEvent(7, 30, 20.0f));
        scheduler3.addEvent(0, new SchedulerEvent(22, 0, 17.0f));
        schedulers.add(scheduler3);

        // Scheduler 4
        Scheduler scheduler4 = new Scheduler(4, device.id, "Free");
        schedulers.add(scheduler4);

        spinner.setVisibility(View.VISIBLE);
        // Set before the save so the save acknowledgement leaves the spinner up; the read sent
        // right after it hides the spinner through onReadSchedulers.
        resetting = true;
        servicesManager.saveSchedulers(device, schedulers);
        servicesManager.getSchedulers(device);
    }

    /**
     * Renders one row per schedule. It marks with a check the row whose zero-based position equals
     * device.scheduler, and sends taps to the editing screen.
     */
    public class SchedulerAdapter extends BaseAdapter
    {
        Context MyContext;
        public SchedulerAdapter(Context context)
        {
            MyContext = context;
        }

        @Override
        public int getCount()
        {
            return schedulers.size();
        }

        @Override
        public Scheduler getItem(int position)
        {
            return schedulers.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Position doubles as the id, since rows are not reordered.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Reuses a recycled row when one is given. Text, icon and click listener are set on
            // every call so a recycled row never keeps another row's values.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.schedulers_scheduler_layout, parent, false);
            }

                TextView name = (TextView) view.findViewById(R.id.name);
                name.setText(schedulers.get(position).getName());

                // device.scheduler is compared as a zero-based index: a value of 0 marks the first
                // row.
                if(device.scheduler == position)
                {
                    name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_black_24dp, 0, 0, 0);
                }
                else
                {
                    // Clears any check left on a recycled row.
                    name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The list is hidden and the spinner shown while the editing screen opens.
                        spinner.setVisibility(View.VISIBLE);
                        spinner.startSpinning();
                        schedulerList.setVisibility(View.GONE);

                        // Passes the device id, the zero-based row as "number", and the full list.
                        // The cast requires the list to be an ArrayList of Parcelable schedules.
                        Intent intent = new Intent(getApplicationContext(), SchedulerActivity.class);
                        intent.putExtra("device_id", device.id);
                        intent.putExtra("number", position);
                        intent.putParcelableArrayListExtra("schedulers", (ArrayList<? extends Parcelable>) schedulers);
                        startActivity(intent);

                        // Turns off the transition animation. finish() then drops this screen, so
                        // back from the editor does not return here.
                        overridePendingTransition(0,0);
                        finish();
                    }
                });
            return view;
        }
    }
}
