/*
 * Draws a device's logged readings as a line chart that the user flips between ambient temperature
 * with its set-point and humidity. After the service connects, getLogs picks the data source:
 * built-in demo records, a download through servicesManager with progress shown on the spinner, or
 * the local DeviceLogTable when the last download is under 15 minutes old. onGetLogs turns each
 * record into one entry in three parallel lists and adds vertical limit lines where the output
 * value changes. showTemp or showHygro then copies one list into the shared entries list that
 * backs the chart's main data set. A sliding switch, driven by a GestureDetector, sets
 * switchState, which picks the series, the Y-axis formatter and the unit shown when a point is
 * tapped.
 */
package com.selvitra.thermostat.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.selvitra.thermostat.Activities.BaseActivities.BaseBottomTabActivity;
import com.selvitra.thermostat.R;
import com.selvitra.thermostat.database.tables.DeviceLogTable;
import com.selvitra.thermostat.elements.CustomLineChart;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.DeviceLog;
import com.selvitra.thermostat.elements.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Overrides the base activity's callbacks for service connection and log transfer. The device,
 * servicesManager, toolbar, TAG and backIntent fields it uses are not declared here and come from
 * the base class. Every data set and entry list is created once and then refilled in place, so the
 * chart keeps pointing at the same objects for the whole life of the activity.
 */
public class ChartsActivity extends BaseBottomTabActivity {
    //constants
    private static final int STATE_TEMP = 0;
    /**
     * switchState only ever holds STATE_TEMP or STATE_HYGRO. Every assignment in the class uses
     * one of these two constants, and every reader tests for STATE_TEMP and treats anything else
     * as humidity.
     */
    private static final int STATE_HYGRO = 1;
    /**
     * Starting bounds for the temperature axis. showTemp only widens them to fit the data, so the
     * axis always covers at least 10 to 27, plus the 0.5 headroom that configureTemperatureChart
     * adds on top.
     */
    private static final float TEMP_MIN = 10f;
    private static final float TEMP_MAX = 27f;
    /**
     * Fixed humidity axis range. Unlike the temperature bounds, configureHumidityChart never
     * widens it from the data.
     */
    private static final float HYGRO_MIN = 0f;
    private static final float HYGRO_MAX = 100f;

    //attributes
    private CustomLineChart chart;
    /**
     * The chart's only Y axis, because the right axis is disabled in onCreate. Switching modes
     * swaps its formatter, range and granularity through configureTemperatureChart or
     * configureHumidityChart.
     */
    private YAxis leftAxis;
    private Spinner spinner;
    /**
     * Read from the "device_id" intent extra. 0 means the extra was absent. It is also the
     * fallback id passed back to the dashboard when the device never loaded.
     */
    private int device_id = 0;
    /**
     * Each flag lets the initial zoom in showTemp or showHygro run once per activity instance.
     * After that, every redraw in that mode is left at full width by fitScreen.
     */
    private boolean firstTimeTemp = true;
    private boolean firstTimeHygro = true;
    private RelativeLayout switchLayout;
    /**
     * Turns raw touches on switchLayout into the taps and drags that SwitchListener handles. A
     * release that the detector does not consume is caught separately in the touch listener.
     */
    private GestureDetector switchGestureDetector;
    private TextView switchSlider;
    /**
     * Current chart mode. Read by the tap legend to choose "°" or "%", and by onGetLogs to redraw
     * in the same mode after new data arrives.
     */
    private int switchState = STATE_TEMP;
    /**
     * Slider offset in pixels, kept between dp(-74) (humidity end) and 0 (temperature end). Drags
     * add to it, taps and snaps set it to an end, and stopSwitchScrollX reads it to decide where a
     * released drag settles.
     */
    private float switchTotalDistanceX = 0;
    /**
     * Static legend shown in temperature mode. legendHumidity is its humidity counterpart, and
     * showTemp and showHygro make only one of them visible at a time.
     */
    private TableLayout legend;
    private TableLayout legendHumidity;
    /**
     * Panel with the readout of a tapped point. It is hidden on every mode change, whenever the
     * selection clears, and from onCreate until the first tap.
     */
    private RelativeLayout legendLayout;
    private TextView legendString;

    //status
    private int countFail = 0;
    /**
     * Counts progress callbacks during a device download. It is reset to 0 before each request and
     * only drives the percentage in onCharacteristicNotification.
     */
    private int counterReceivedLogs = 0;

    //lists charts
    private List<Entry> tempEntries = new ArrayList<Entry>();
    /**
     * tempEntries, hygroEntries and tsetEntries are filled together in onGetLogs, one entry per
     * log at the same index. Each entry uses the log timestamp in seconds as X.
     */
    List<Entry> hygroEntries = new ArrayList<Entry>();
    /**
     * Backing list of dataSet. LineDataSet keeps the list it was built with, so the mode methods
     * clear and refill this same list rather than assign a new one. Its positions are also matched
     * against logs when a point is tapped.
     */
    List<Entry> entries = new ArrayList<Entry>();
    /**
     * Set-point series. In temperature mode it is copied into secondEntries, and its size and
     * points drive the one-time zoom.
     */
    List<Entry> tsetEntries = new ArrayList<Entry>();
    /**
     * Backing list of tsetDataSet. It holds the set-point series in temperature mode and is
     * emptied in humidity mode, so that only one line is drawn.
     */
    List<Entry> secondEntries = new ArrayList<>();
    /**
     * Latest log list, kept in the same order as the entry lists. This lets an entry's position be
     * used to look up its timestamp.
     */
    List<DeviceLog> logs = new ArrayList<DeviceLog>();

    //ds charts
    LineDataSet dataSet;
    /**
     * Set-point data set, drawn stepped over secondEntries. It is the second set in lineData.
     */
    LineDataSet tsetDataSet;
    /**
     * The only LineData ever handed to the chart. It holds dataSet first and tsetDataSet second,
     * and showTemp and showHygro re-attach it after refilling the lists.
     */
    LineData lineData;

    /**
     * Sets up views, data sets and axis styling only. Loading waits for onServiceConnected,
     * because the device and its logs come through the service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        drawerMenuDisabled();
        super.onCreate(savedInstanceState);
        toolbar.setBackgroundColor(0xCC000000);
        setContentLayoutToBottomViewActivity(R.layout.activity_charts);
        setTabSelected(1);
        TAG = "SchedulersActivity";


        //check device id
        device_id = getIntent().getIntExtra("device_id", 0);
        // A missing extra closes the activity. finish() only schedules the close, so the rest of
        // onCreate still runs and must not depend on a valid id.
        if(device_id == 0){
            Log.e(TAG, "onCreate() - device_id is 0");
            finish();
        }


        setTitle(getString(R.string.statistics));

        legendLayout = findViewById(R.id.legend_layout);
        legendHumidity = findViewById(R.id.legend_humidity);
        legendString = findViewById(R.id.legend_string);

        // All legends stay hidden until data is drawn. From then on showTemp and showHygro decide
        // which one is visible.
        legendLayout.setVisibility(View.GONE);

        legend = (TableLayout) findViewById(R.id.legend);
        legend.setVisibility(View.GONE);
        legendHumidity.setVisibility(View.GONE);

        // The spinner shows download progress and, after onNotGetLogs, an error panel with cancel
        // and retry actions whose strings are set here.
        spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);
        spinner.setErrorString(getString(R.string.get_logs_error));
        spinner.setCancelString(getString(R.string.cancel));
        spinner.setRetryString(getString(R.string.retry));
        spinner.setSpinnerListener(new Spinner.SpinnerListener() {
            @Override
            public void onReady() {
                // Spinning starts only once the spinner reports it is ready, not when the listener
                // is attached.
                spinner.startSpinning();
            }

            @Override
            public void onDone() {

            }

            @Override
            public void onCancel() {
                // Cancel hides the spinner and clears the failure count, and leaves the chart as
                // it is (empty after a failed load).
                countFail = 0;
                spinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onRetry() {
                // Retry shows the spinner again and re-enters getLogs. getLogs again chooses
                // between demo data, a download and the database, depending on how long ago the
                // last download was.
                spinner.setVisibility(View.VISIBLE);
                spinner.startSpinning();
                getLogs();
            }

            @Override
            public void onExpanded() {

            }
        });



        switchLayout = findViewById(R.id.switch_layout);
        switchSlider = findViewById(R.id.slider);
        switchGestureDetector = new GestureDetector(this, new SwitchListener());
        // The gesture detector handles the press, taps and drags. After a tap, onSingleTapUp has
        // already toggled and the release counts as consumed. After a drag or fling the release is
        // not consumed, so it is caught here and stopSwitchScrollX snaps the slider to an end.
        switchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed;
                consumed = switchGestureDetector.onTouchEvent(event);
                if(!consumed){
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        stopSwitchScrollX();
                        consumed = true;
                    }
                }
                return consumed;
            }
        });



        //get view objects
        chart = (CustomLineChart) findViewById(R.id.chart);
        XAxis xAxis = chart.getXAxis();
        leftAxis = chart.getAxisLeft();

        // The library legend is turned off because the layout's own legend tables and readout
        // panel are used instead.
        chart.getLegend().setEnabled(false);

        //ENTRIES
        entries.clear();
        tempEntries.clear();
        hygroEntries.clear();


        // Main series, green, drawn as a smoothed curve. It is reused for humidity, where
        // showHygro switches it to straight segments, so its "Temp" label does not follow the
        // mode.
        dataSet = new LineDataSet(entries, "Temp");
        dataSet.setColor(0xFF25D366);
        dataSet.setLineWidth(2f);
        dataSet.setDrawCircles(false);
        dataSet.setDrawCircleHole(false);
        // Cubic intensity only affects curved modes. It applies while the mode is
        // HORIZONTAL_BEZIER and has no effect once showHygro sets LINEAR.
        dataSet.setCubicIntensity(0.2f);
        dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        tsetDataSet = new LineDataSet(secondEntries, "tset");
        tsetDataSet.setColor(0xFFF4B02C);
        tsetDataSet.setLineWidth(2f);
        tsetDataSet.setDrawCircles(false);
        tsetDataSet.setDrawCircleHole(false);
        // Stepped mode draws the set-point as flat runs that jump at each change, instead of
        // sloping between samples.
        tsetDataSet.setMode(LineDataSet.Mode.STEPPED);



        // Both sets live in one LineData and share the left axis. Values are hidden because
        // hundreds of points would clutter the line.
        lineData = new LineData(dataSet);
        lineData.addDataSet(tsetDataSet);
        lineData.setDrawValues(false);
        lineData.setHighlightEnabled(true);

        // No data is attached yet, so the no-data text set below shows until showTemp or showHygro
        // calls setData(lineData).
        chart.setData(null);
        chart.animateX(1500);
        chart.setHardwareAccelerationEnabled(true);
        chart.setDescription(null);
        chart.setNoDataText(getString(R.string.no_data_available));
        chart.setNoDataTextColor(0xFF2086CB);
        chart.setDrawBorders(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        // Highlights come from taps only. Dragging across the chart pans instead of moving the
        // selection, and each tap fires the value-selected listener below.
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(true );
        // Finds the tapped entry's position by matching X exactly in entries, then reads the log
        // at the same position. Both data sets use the same timestamps as X, so a tap on the
        // set-point line resolves through the same lookup. For example, a match at position 3 uses
        // logs.get(3).timestamp.
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                //find index
                int index = -1;
                for (int i=0; i<entries.size(); i++){
                    if(entries.get(i).getX() == e.getX()){
                        index = i;
                        break;
                    }
                }

                // Nothing changes when no entry has that X or when logs is shorter than entries.
                // The previous readout stays as it was.
                if(logs.size() <= index || index == -1){
                    return;
                }

                //create date
                long timestamp = logs.get(index).timestamp;
                // Log timestamps are in seconds and Date expects milliseconds. For example, 900
                // seconds becomes 900000 ms.
                Date date=new Date(timestamp*1000);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm");
                // Formatting in UTC shows the stored time without any local-zone shift, the same
                // way the X-axis labels are formatted.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String dateFormatted = sdf.format(date);


                //display legend
                legendString.setText(e.getY() + (switchState == STATE_TEMP ? "°" : "%") + " - " + dateFormatted);
                legendLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected() {
                //remove legend
                legendLayout.setVisibility(View.GONE);
            }
        });


        // The same colour is used for the highlight crosshair on both series, so a tap looks the
        // same on either line.
        dataSet.setHighLightColor(ResourcesCompat.getColor(getResources(), R.color.colorSplash, null));
        tsetDataSet.setHighLightColor(ResourcesCompat.getColor(getResources(), R.color.colorSplash, null));

        //X axis
        chart.getAxisRight().setEnabled(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        // X values are seconds, so a granularity of 3600 keeps labels at least one hour apart. The
        // label count of 4 is a hint, not forced, because the second argument is false.
        xAxis.setGranularity(3600f);
        xAxis.setLabelCount(4, false);
        xAxis.setGranularityEnabled(true);
        // Labels come straight from the axis value. It is treated as seconds, cut to a whole
        // number and multiplied by 1000 for Date. The SimpleDateFormat is created once per
        // formatter and reused for every label.
        xAxis.setValueFormatter(new ValueFormatter() {

            private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm");

            @Override
            public String getFormattedValue(float value) {
                int index = -1;
                for(int i=0; i<entries.size(); i++){
                    if(entries.get(i).getX() == value){
                        index = i;
                        break;
                    }
                }

                // Casting to long drops any fraction of a second before scaling. For example,
                // 900.7 becomes 900 and then 900000 ms.
                long power = (long) value;
                long longVal = power*1000;

                long timestamp = -1;
                if(logs.size() > index && index > -1) {
                    timestamp = logs.get(index).timestamp;
                }

                Date date=new Date(longVal);
                // UTC is set on every call, which keeps the axis labels consistent with the tap
                // readout.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedDate=sdf.format(date);

                return formattedDate;
            }
        });

        //Y axis
        leftAxis.setSpaceTop(9f);
        leftAxis.setSpaceBottom(9f);
        leftAxis.setTextSize(14f);
        leftAxis.setTextColor(0xFF2086CB);

        xAxis.setTextColor(0xFF2086CB);

        //grids
        xAxis.enableGridDashedLine(5f, 5f, 0f);
        leftAxis.setGridColor(0x502086CB);
        xAxis.setGridColor(0x502086CB);
        leftAxis.setGridLineWidth(0.5f);
        // A near-zero width leaves the left axis line practically invisible while its labels and
        // grid still draw.
        leftAxis.setAxisLineWidth(0.000001f);
        xAxis.setGridLineWidth(0.5f);


        // The custom typeface is loaded from the app assets on every create. It renders the Y
        // labels from both formatters, while the X labels keep the default face.
        chart.setAutoScaleMinMaxEnabled(true);
        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Selvitra-normal.otf");
        leftAxis.setTypeface(typeface);
        leftAxis.setValueFormatter(temperatureFormatter);

        // Temperature is the starting mode because switchState starts at STATE_TEMP, so the axis
        // is prepared for it before any data exists.
        configureTemperatureChart(TEMP_MIN, TEMP_MAX);

        chart.invalidate();
    }

    /**
     * Y labels in temperature mode are rendered by temperatureToString, not printed as plain
     * numbers.
     */
    private ValueFormatter temperatureFormatter = new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) {
            return temperatureToString(value);
        }
    };

    /**
     * Humidity labels drop the fraction by casting to int before adding "%". For example, 22.9
     * becomes "22%".
     */
    private ValueFormatter humidityFormatter = new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) {
            return String.valueOf((int)value)+"%";
        }
    };

    /**
     * The top of the axis gets 0.5 of headroom above the largest value, and a granularity of 0.1
     * keeps labels at least a tenth apart. For example, min 10 and max 27 give an axis from 10 to
     * 27.5.
     */
    private void configureTemperatureChart(float min, float max){
        leftAxis.setValueFormatter(temperatureFormatter);
        leftAxis.setAxisMaximum(max + (float)5/(float)10);
        leftAxis.setAxisMinimum(min);
        leftAxis.setGranularity((float)1/(float)10);
    }

    /**
     * Humidity always uses a fixed 0 to 100 scale with whole-number steps, whatever the data
     * range.
     */
    private void configureHumidityChart(){
        leftAxis.setValueFormatter(humidityFormatter);
        leftAxis.setAxisMaximum(HYGRO_MAX);
        leftAxis.setAxisMinimum(HYGRO_MIN);
        leftAxis.setGranularity(1f);
    }


    /**
     * Goes to the dashboard with "ID" set to the loaded device's id when there is one, otherwise
     * to the intent id, which is 0 if the extra was absent. The intent is passed to the base
     * class's backPressed. fail() also leaves through here.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra("ID", device != null ? device.id : device_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        backPressed(intent);
    }

    /**
     * The order matters. device must be looked up before getLogs, which reads device.demo,
     * device.lastGetLogTimestamp and device.id. An unknown id leaves through fail() before any
     * logs are requested.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "onServiceConnected()");

        //get device
        device = servicesManager.getDeviceById(device_id);
        if(device == null){
            Log.e(TAG, "onServiceConnected() - device is NULL");
            fail();
            return;
        }

        //get logs
        getLogs();

        //back intent
        backIntent = new Intent(this, DashboardActivity.class);
        backIntent.putExtra("ID", device.id);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);


        init();

    }

    /**
     * get logs of device. If at least 15 minutes have passed since the last download, request them
     * from the device, otherwise get them from the database
     */
    private void getLogs() {

        // Demo devices skip both the service and the database. The generated list goes straight
        // into onGetLogs on the calling thread.
        if(device.demo){
            List<DeviceLog> logs = createDemoLogs();
            onGetLogs(device, logs);
            return;
        }

        //check if last get logs has been done at least 15 minutes ago
        long currentTimestemp = System.currentTimeMillis()/1000;
        // A download starts when at least 900 seconds have passed, and equality counts as stale.
        // For example, with now = 10000 and lastGetLogTimestamp = 9000, 10000 - 900 = 9100 >= 9000
        // so the device is asked again. With 9200 the database is used instead.
        if(currentTimestemp-(60*15) >= device.lastGetLogTimestamp) {
            //too much time, download them from the device
            counterReceivedLogs = 0;


            // Resets the percentage before the request. runOnUiThread runs the update at once on
            // the UI thread and posts it from any other thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    spinner.setPercentage(0);
                    spinner.displayPercentage(true);
                }
            });



            // The request only goes out when the manager exists. This class handles the outcome in
            // onGetLogs or onNotGetLogs, and shows progress from onCharacteristicNotification and
            // onPartialPacketReceived.
            if(servicesManager != null)
                servicesManager.getLogs(device);

        } else {
            //not a lot of time has passed, get logs from the database
            DeviceLogTable deviceLogTable = new DeviceLogTable(getApplicationContext());
            // Cached rows for this device go through the same onGetLogs path as a download, so
            // both sources are drawn the same way.
            List<DeviceLog> logs = deviceLogTable.get(device.id);
            onGetLogs(device, logs);
        }

    }

    /**
     * Callbacks for other devices are ignored by id. The spinner is hidden before the empty check,
     * so an empty result leaves the previous chart (or the no-data text) in place with no error
     * shown.
     */
    @Override
    public void onGetLogs(Device device, final List<DeviceLog> logs) {
        if(device.id != this.device.id)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(View.INVISIBLE);
                spinner.stopSpinning();
            }
        });

        // With no logs, the stored list, the entry lists and the limit lines all stay as they
        // were.
        if(logs.size() == 0)
            return;

        // The caller's list is kept by reference and indexed later by the tap readout and the axis
        // formatter. Its order must match the entries built from it.
        this.logs = logs;
        // The series are rebuilt from this list, so logs that arrive again are not appended twice.
        tempEntries.clear();
        hygroEntries.clear();
        tsetEntries.clear();

        XAxis xAxis = chart.getXAxis();
        // Limit lines are rebuilt from scratch on each load, so repeated loads do not stack
        // duplicate markers.
        xAxis.removeAllLimitLines();

        // output holds the output value from the last log that produced a line, starting at 0.
        // nextOutput stores the output of the log right after that change and later decides
        // whether the final log also gets a line.
        int output = 0;
        int nextOutput = 0;

        for(int i=0; i<logs.size(); i++){
            DeviceLog log = logs.get(i);
            if(i < logs.size()-1){
                DeviceLog nextLog = logs.get(i+1);
                // A line is placed wherever a log's output differs from the tracked value. For
                // example, outputs 0,1,1,0 give a line at index 1 (0 to 1) with nextOutput 1,
                // nothing at index 2, and at the last index a closing line because nextOutput is
                // 1.
                if(log.output != output || (i == 0 && log.output == 1)){
                    nextOutput = nextLog.output;
                    output = log.output;

                    LimitLine xlimitLine = new LimitLine(log.timestamp);

                    // Line colour depends only on whether season is 0. The 0x40 alpha keeps both
                    // colours translucent over the data lines.
                    if(log.season == 0)
                        xlimitLine.setLineColor(0x40FFCCBC);
                    else
                        xlimitLine.setLineColor(0x40BBDEFB);

                    xAxis.addLimitLine(xlimitLine);
                }
            } else {
                // Only the last log reaches this branch. It gets a line when the output recorded
                // after the most recent change was 1, and the comparison with output used for
                // earlier logs is not made here.
                if(i == logs.size()-1){
                    if(nextOutput == 1){
                        LimitLine xlimitLine = new LimitLine(log.timestamp);

                        if(log.season == 0)
                            xlimitLine.setLineColor(0x40FFCCBC);
                        else
                            xlimitLine.setLineColor(0x40BBDEFB);

                        xAxis.addLimitLine(xlimitLine);
                    }
                }
            }


            // All three series share the log timestamp as X, one entry per log. This equal length
            // and order is what the tap lookup and the set-point zoom rely on.
            tempEntries.add(new Entry(log.timestamp, log.t_ambient));
            hygroEntries.add(new Entry(log.timestamp, log.humidity));
            tsetEntries.add(new Entry(log.timestamp, log.t_set));
        }

        // Redraws in the mode the user is already in, so new data does not switch the view.
        if(switchState == STATE_TEMP)
            showTemp();
        else
            showHygro();


    }

    /**
     * A failed download removes the chart data and turns the spinner into its error panel. logs
     * and the entry lists keep their earlier contents for a later redraw.
     */
    @Override
    public void onNotGetLogs(Device device) {
        if(device.id != this.device.id)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chart.setData(null);

                spinner.setVisibility(View.VISIBLE);
                spinner.stopSpinning();
                spinner.error();
            }
        });
    }

    /**
     * Each notification counts as one step toward 2048 in integer math. For example, after 512
     * callbacks, 512*100/2048 = 25. The runnable reads the counter when it runs, so it may show a
     * later count than the one that posted it.
     */
    @Override
    public void onCharacteristicNotification(Device device) {
        if(device.id != this.device.id)
            return;

        //update percentage
        counterReceivedLogs++;

        //display spinner
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.setPercentage(counterReceivedLogs*100/2048);
                spinner.displayPercentage(true);
            }
        });

    }

    /**
     * The percentage comes from the packet numbers alone, in integer math. For example, packet 3
     * of 12 gives 300/12 = 25. counterReceivedLogs is still incremented but is not used for this
     * display.
     */
    @Override
    public void onPartialPacketReceived(Device device, final int packetNumber, final int totalNumberPacket) {
        if(device.id != this.device.id)
            return;

        //update percentage
        counterReceivedLogs++;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.setPercentage(packetNumber*100/totalNumberPacket);
                spinner.displayPercentage(true);
            }
        });


    }

    /**
     * Every failure path leaves the activity the same way as the back button, returning to the
     * dashboard.
     */
    private void fail(){
        Log.e(TAG, "fail() - fail activity");
        onBackPressed();
    }

    private void init(){


    }

    /**
     * onDown returns true so the detector reports the press as consumed. The touch listener then
     * returns true, and the view keeps receiving the move and up events of that gesture.
     */
    class SwitchListener extends GestureDetector.SimpleOnGestureListener {



        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * A tap flips the mode outright, whatever the slider's current offset.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            toggleSwitch();
            return true;
        }

        /**
         * distanceX is the previous X minus the current X, so it is positive when the finger moves
         * left. switchScrollX subtracts it to move the slider with the finger.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            switchScrollX(distanceX);
            return true;
        }
    }

    /**
     * The state and the stored offset are both set to the target end, so a later drag starts from
     * where the slider was animated to. The animation takes 200 ms, while showHygro or showTemp
     * redraws the chart right away.
     */
    private void toggleSwitch(){
        if(switchState == STATE_TEMP){
            switchState = STATE_HYGRO;
            switchSlider.animate().setDuration(200).translationX(dp(-74)).start();
            switchTotalDistanceX = dp(-74);
            showHygro();
        } else {
            switchState = STATE_TEMP;
            switchSlider.animate().setDuration(200).translationX(0).start();
            switchTotalDistanceX = 0;
            showTemp();
        }
    }

    /**
     * Converts dp to pixels with the display density. For example, at density 2.0, dp(-74) = -148
     * pixels, the full travel of the slider.
     */
    private float dp(float value) {
        float density = getResources().getDisplayMetrics().density;
        return value*density;
    }

    /**
     * Keeps a running offset and clamps it to the slider track. For example, at density 2.0,
     * starting at 0, a 30-pixel move left gives -30, and a further 200 pixels gives -230, clamped
     * to -148.
     */
    protected void switchScrollX(float distanceX){
        switchTotalDistanceX -= distanceX;

        if(switchTotalDistanceX < dp(-74)){
            switchTotalDistanceX = dp(-74);
        } else if(switchTotalDistanceX > 0){
            switchTotalDistanceX = 0;
        }

        switchSlider.setTranslationX(switchTotalDistanceX);
    }

    /**
     * Any movement away from the current end flips the mode on release. From temperature, any
     * offset below 0 goes to humidity. From humidity, any offset above dp(-74) goes to
     * temperature. Staying at the same end still redraws that mode.
     */
    protected void stopSwitchScrollX(){

        if(switchState == STATE_TEMP){
            if(switchTotalDistanceX < 0){
                //hygro state
                switchSlider.animate().setDuration(100).translationX(dp(-74)).start();
                switchTotalDistanceX = dp(-74);
                switchState = STATE_HYGRO;
                showHygro();
            } else {
                //stay temp
                switchSlider.setTranslationX(0);
                switchTotalDistanceX = 0;
                switchState = STATE_TEMP;
                showTemp();
            }
        } else {
            if(switchTotalDistanceX > dp(-74)){
                //temp state
                switchSlider.animate().setDuration(100).translationX(dp(0)).start();
                switchTotalDistanceX = 0;
                switchState = STATE_TEMP;
                showTemp();
            } else {
                //stay hygro
                switchSlider.setTranslationX(dp(-74));
                switchTotalDistanceX = dp(-74);
                switchState = STATE_HYGRO;
                showHygro();
            }
        }
    }

    /**
     * Replaces entries with the humidity series and empties secondEntries so the set-point line
     * disappears. The lists are edited on the calling thread, while axis setup and redraw are
     * posted to the UI thread.
     */
    protected void showHygro(){
        entries.clear();
        for (Entry e: hygroEntries) {
            entries.add(e);
        }


        secondEntries.clear();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // fitScreen resets any zoom before the new data is attached, so only the one-time
                // zoom below can leave the chart zoomed.
                chart.fitScreen();
                legend.setVisibility(View.GONE);
                // Humidity is drawn with straight segments. showTemp restores the curve mode for
                // temperature.
                dataSet.setMode(LineDataSet.Mode.LINEAR);
                legendLayout.setVisibility(View.GONE);
                legendHumidity.setVisibility(View.VISIBLE);
                configureHumidityChart();
                // After lineData is attached, notifyDataSetChanged makes the chart recompute its
                // ranges from the lists that were just refilled in place.
                chart.setData(lineData);
                chart.notifyDataSetChanged();
                chart.animateX(1500);
                chart.invalidate();
                dataSet.notifyDataSetChanged();

                // With at least 96 points, zooms X by count/96 so about 96 points fill the width,
                // around the point 48 before the last. For example, 288 points give a ratio of 3
                // around index 239.
                if(hygroEntries.size() >= 96 && firstTimeHygro){
                    firstTimeHygro = false;
                    //set zoom
                    float ratioX = (float)hygroEntries.size() / 96f;
                    Entry zoomEntry = hygroEntries.get(hygroEntries.size()-1-48);
                    chart.zoom(ratioX, 1, zoomEntry.getX(), zoomEntry.getY(), dataSet.getAxisDependency());
                }
            }
        });
    }

    /**
     * Builds entries and secondEntries from the temperature and set-point series. It widens the
     * fixed 10 to 27 bounds to cover both, then configures the axis before posting the redraw.
     */
    protected void showTemp(){
        entries.clear();
        float min = TEMP_MIN;
        float max = TEMP_MAX;
        for (Entry e: tempEntries) {
            entries.add(e);
            // The else-if compares with min only when a value is not above max. For example,
            // readings from 8.5 to 22 with set-points of 17 to 21 give min 8.5 and max 27, so the
            // axis runs from 8.5 to 27.5.
            if(e.getY() > max)
                max = e.getY();
            else if(e.getY() < min)
                min = e.getY();
        }

        secondEntries.clear();
        for(Entry e : tsetEntries){
            secondEntries.add(e);
            if(e.getY() > max)
                max = e.getY();
            else if(e.getY() < min)
                min = e.getY();
        }

        // The axis is configured on the calling thread, before the posted redraw, unlike
        // showHygro, which configures inside its runnable.
        configureTemperatureChart(min, max);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                chart.fitScreen();
                legend.setVisibility(View.VISIBLE);
                dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                legendLayout.setVisibility(View.GONE);
                legendHumidity.setVisibility(View.GONE);
                // LineData recomputes its min and max from both sets here, because their lists
                // changed in place without any set being replaced.
                lineData.notifyDataChanged();
                chart.setData(lineData);
                chart.notifyDataSetChanged();
                chart.animateX(1500);
                chart.invalidate();
                dataSet.notifyDataSetChanged();

                // The zoom uses the set-point series and its axis. Because both temperature lists
                // get one entry per log, their sizes match, and the same ratio applies as in
                // showHygro.
                if(tsetEntries.size() >= 96 && firstTimeTemp){
                    firstTimeTemp = false;
                    //set zoom
                    float ratioX = (float)tsetEntries.size() / 96f;
                    Entry zoomEntry = tsetEntries.get(tsetEntries.size()-1-48);
                    chart.zoom(ratioX, 1, zoomEntry.getX(), zoomEntry.getY(), tsetDataSet.getAxisDependency());
                }
            }
        });
    }

    /**
     * Keeps the integer part of the float's decimal string. When there is a fraction it appends
     * "." and a letter picked by the first decimal digit only: 1 to 9 give B to J, and any other
     * character gives A. For example, 20.6 gives "20.G", 17.0 gives "17.A" and 20.65 also gives
     * "20.G".
     */
    private String temperatureToString(float temp){
        String res = "";
        String value = String.valueOf(temp);
        String[] split = value.split("\\.");
        res+=split[0];

        if(split.length > 1) {
            switch (split[1].charAt(0)) {
                case '1':
                    res += ".";
                    res += "B";
                    break;
                case '2':
                    res += ".";
                    res += "C";
                    break;
                case '3':
                    res += ".";
                    res += "D";
                    break;
                case '4':
                    res += ".";
                    res += "E";
                    break;
                case '5':
                    res += ".";
                    res += "F";
                    break;
                case '6':
                    res += ".";
                    res += "G";
                    break;
                case '7':
                    res += ".";
                    res += "H";
                    break;
                case '8':
                    res += ".";
                    res += "I";
                    break;
                case '9':
                    res += ".";
                    res += "J";
                    break;
                default:
                    res += ".";
                    res += "A";
                    break;
            }
        }

        return res;
    }

    /**
     * Builds 342 fixed records spaced 900 seconds apart with device_id -1. A second pass then
     * overwrites every t_set from timestamp thresholds, so the t_set values written in the
     * literals never reach the chart.
     */
    public List<DeviceLog> createDemoLogs(){
        List<DeviceLog> logs = new ArrayList<DeviceLog>();
        DeviceLog tempLog;


// Each line creates one record with its timestamp, ambient temperature, humidity and id, and
// appends it in ascending timestamp order. That order is the one onGetLogs and the tap lookup rely
// on.
tempLog = new DeviceLog();tempLog.timestamp = 1484964900;tempLog.device_id = -1;tempLog.t_ambient = 20.6f;tempLog.t_set = 20f;tempLog.humidity = 22;tempLog.id = 5664;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484965800;tempLog.device_id = -1;tempLog.t_ambient = 20.2f;tempLog.t_set = 20f;tempLog.humidity = 22;tempLog.id = 5665;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484966700;tempLog.device_id = -1;tempLog.t_ambient = 20.0f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5666;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484967600;tempLog.device_id = -1;tempLog.t_ambient = 19.9f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5667;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484968500;tempLog.device_id = -1;tempLog.t_ambient = 19.8f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5668;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484969400;tempLog.device_id = -1;tempLog.t_ambient = 20.1f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5669;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484970300;tempLog.device_id = -1;tempLog.t_ambient = 20.2f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5670;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484971200;tempLog.device_id = -1;tempLog.t_ambient = 20.5f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5671;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484972100;tempLog.device_id = -1;tempLog.t_ambient = 20.9f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5672;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484973000;tempLog.device_id = -1;tempLog.t_ambient = 20.6f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5673;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484973900;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5674;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484974800;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5675;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484975700;tempLog.device_id = -1;tempLog.t_ambient = 20.6f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5676;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484976600;tempLog.device_id = -1;tempLog.t_ambient = 20.8f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5677;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484977500;tempLog.device_id = -1;tempLog.t_ambient = 20.5f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5678;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484978400;tempLog.device_id = -1;tempLog.t_ambient = 20.2f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5679;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484979300;tempLog.device_id = -1;tempLog.t_ambient = 20.2f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5680;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484980200;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5681;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484981100;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5682;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484982000;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5683;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484982900;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5684;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484983800;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5685;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484984700;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5686;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484985600;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5687;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484986500;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5688;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484987400;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5689;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484988300;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5690;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484989200;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5691;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484990100;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5692;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484991000;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.t_set = 20f;tempLog.humidity = 23;tempLog.id = 5693;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484991900;tempLog.device_id = -1;tempLog.t_ambient = 19.8f;tempLog.t_set = 17f;tempLog.humidity = 23;tempLog.id = 5694;logs.add(tempLog);
// From here many records leave t_set unset. The loop at the end assigns it for every record, so
// the chart still gets a value for each one.
tempLog = new DeviceLog();tempLog.timestamp = 1484992800;tempLog.device_id = -1;tempLog.t_ambient = 19.4f;tempLog.humidity = 23;tempLog.id = 5695;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484993700;tempLog.device_id = -1;tempLog.t_ambient = 19.1f;tempLog.humidity = 23;tempLog.id = 5696;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484994600;tempLog.device_id = -1;tempLog.t_ambient = 18.8f;tempLog.humidity = 23;tempLog.id = 5697;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484995500;tempLog.device_id = -1;tempLog.t_ambient = 18.5f;tempLog.humidity = 23;tempLog.id = 5698;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484996400;tempLog.device_id = -1;tempLog.t_ambient = 18.3f;tempLog.humidity = 23;tempLog.id = 5699;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484997300;tempLog.device_id = -1;tempLog.t_ambient = 18.1f;tempLog.humidity = 23;tempLog.id = 5700;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484998200;tempLog.device_id = -1;tempLog.t_ambient = 18.0f;tempLog.humidity = 23;tempLog.id = 5701;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1484999100;tempLog.device_id = -1;tempLog.t_ambient = 17.8f;tempLog.humidity = 23;tempLog.id = 5702;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485000000;tempLog.device_id = -1;tempLog.t_ambient = 17.6f;tempLog.humidity = 23;tempLog.id = 5703;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485000900;tempLog.device_id = -1;tempLog.t_ambient = 17.5f;tempLog.humidity = 23;tempLog.id = 5704;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485001800;tempLog.device_id = -1;tempLog.t_ambient = 17.4f;tempLog.humidity = 23;tempLog.id = 5705;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485002700;tempLog.device_id = -1;tempLog.t_ambient = 17.2f;tempLog.humidity = 23;tempLog.id = 5706;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485003600;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 23;tempLog.id = 5707;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485004500;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 23;tempLog.id = 5708;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485005400;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 23;tempLog.id = 5709;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485006300;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 23;tempLog.id = 5710;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485007200;tempLog.device_id = -1;tempLog.t_ambient = 16.7f;tempLog.humidity = 23;tempLog.id = 5711;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485008100;tempLog.device_id = -1;tempLog.t_ambient = 16.6f;tempLog.t_set = 17f;tempLog.humidity = 23;tempLog.id = 5712;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485009000;tempLog.device_id = -1;tempLog.t_ambient = 17.3f;tempLog.humidity = 23;tempLog.id = 5713;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485009900;tempLog.device_id = -1;tempLog.t_ambient = 17.3f;tempLog.humidity = 23;tempLog.id = 5714;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485010800;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 23;tempLog.id = 5715;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485011700;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 23;tempLog.id = 5716;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485012600;tempLog.device_id = -1;tempLog.t_ambient = 16.7f;tempLog.humidity = 23;tempLog.id = 5717;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485013500;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 23;tempLog.id = 5718;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485014400;tempLog.device_id = -1;tempLog.t_ambient = 17.4f;tempLog.humidity = 23;tempLog.id = 5719;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485015300;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 23;tempLog.id = 5720;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485016200;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 23;tempLog.id = 5721;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485017100;tempLog.device_id = -1;tempLog.t_ambient = 16.7f;tempLog.humidity = 23;tempLog.id = 5722;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485018000;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 23;tempLog.id = 5723;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485018900;tempLog.device_id = -1;tempLog.t_ambient = 17.4f;tempLog.humidity = 23;tempLog.id = 5724;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485019800;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 23;tempLog.id = 5725;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485020700;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 23;tempLog.id = 5726;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485021600;tempLog.device_id = -1;tempLog.t_ambient = 16.6f;tempLog.humidity = 23;tempLog.id = 5727;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485022500;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 23;tempLog.id = 5728;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485023400;tempLog.device_id = -1;tempLog.t_ambient = 17.4f;tempLog.humidity = 23;tempLog.id = 5729;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485024300;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 23;tempLog.id = 5730;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485025200;tempLog.device_id = -1;tempLog.t_ambient = 16.7f;tempLog.humidity = 23;tempLog.id = 5731;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485026100;tempLog.device_id = -1;tempLog.t_ambient = 16.6f;tempLog.humidity = 23;tempLog.id = 5732;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485027000;tempLog.device_id = -1;tempLog.t_ambient = 17.2f;tempLog.humidity = 23;tempLog.id = 5733;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485027900;tempLog.device_id = -1;tempLog.t_ambient = 17.2f;tempLog.humidity = 23;tempLog.id = 5734;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485028800;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 23;tempLog.id = 5735;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485029700;tempLog.device_id = -1;tempLog.t_ambient = 16.6f;tempLog.humidity = 23;tempLog.id = 5736;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485030600;tempLog.device_id = -1;tempLog.t_ambient = 17.2f;tempLog.humidity = 23;tempLog.id = 5737;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485031500;tempLog.device_id = -1;tempLog.t_ambient = 17.6f;tempLog.humidity = 23;tempLog.id = 5738;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485032400;tempLog.device_id = -1;tempLog.t_ambient = 17.9f;tempLog.humidity = 23;tempLog.id = 5739;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485033300;tempLog.device_id = -1;tempLog.t_ambient = 18.1f;tempLog.humidity = 23;tempLog.id = 5740;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485034200;tempLog.device_id = -1;tempLog.t_ambient = 18.3f;tempLog.humidity = 23;tempLog.id = 5741;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485035100;tempLog.device_id = -1;tempLog.t_ambient = 18.5f;tempLog.humidity = 23;tempLog.id = 5742;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485036000;tempLog.device_id = -1;tempLog.t_ambient = 18.8f;tempLog.humidity = 23;tempLog.id = 5743;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485036900;tempLog.device_id = -1;tempLog.t_ambient = 19.1f;tempLog.humidity = 23;tempLog.id = 5744;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485037800;tempLog.device_id = -1;tempLog.t_ambient = 19.5f;tempLog.humidity = 23;tempLog.id = 5745;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485038700;tempLog.device_id = -1;tempLog.t_ambient = 19.6f;tempLog.humidity = 23;tempLog.id = 5746;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485039600;tempLog.device_id = -1;tempLog.t_ambient = 20.5f;tempLog.humidity = 22;tempLog.id = 5747;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485040500;tempLog.device_id = -1;tempLog.t_ambient = 21.6f;tempLog.humidity = 22;tempLog.id = 5748;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485041400;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.humidity = 22;tempLog.id = 5749;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485042300;tempLog.device_id = -1;tempLog.t_ambient = 20.1f;tempLog.humidity = 23;tempLog.id = 5750;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485043200;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.humidity = 23;tempLog.id = 5751;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485044100;tempLog.device_id = -1;tempLog.t_ambient = 20.8f;tempLog.humidity = 23;tempLog.id = 5752;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485045000;tempLog.device_id = -1;tempLog.t_ambient = 20.7f;tempLog.humidity = 23;tempLog.id = 5753;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485045900;tempLog.device_id = -1;tempLog.t_ambient = 20.5f;tempLog.humidity = 23;tempLog.id = 5754;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485046800;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.humidity = 23;tempLog.id = 5755;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485047700;tempLog.device_id = -1;tempLog.t_ambient = 20.1f;tempLog.humidity = 23;tempLog.id = 5756;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485048600;tempLog.device_id = -1;tempLog.t_ambient = 20.8f;tempLog.humidity = 23;tempLog.id = 5757;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485049500;tempLog.device_id = -1;tempLog.t_ambient = 20.8f;tempLog.humidity = 22;tempLog.id = 5758;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485050400;tempLog.device_id = -1;tempLog.t_ambient = 20.7f;tempLog.humidity = 22;tempLog.id = 5759;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485051300;tempLog.device_id = -1;tempLog.t_ambient = 20.6f;tempLog.humidity = 22;tempLog.id = 5760;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485052200;tempLog.device_id = -1;tempLog.t_ambient = 20.5f;tempLog.humidity = 22;tempLog.id = 5761;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485053100;tempLog.device_id = -1;tempLog.t_ambient = 20.5f;tempLog.humidity = 22;tempLog.id = 5762;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485054000;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.humidity = 22;tempLog.id = 5763;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485054900;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.humidity = 22;tempLog.id = 5764;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485055800;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.humidity = 22;tempLog.id = 5765;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485056700;tempLog.device_id = -1;tempLog.t_ambient = 20.2f;tempLog.humidity = 22;tempLog.id = 5766;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485057600;tempLog.device_id = -1;tempLog.t_ambient = 20.1f;tempLog.humidity = 22;tempLog.id = 5767;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485058500;tempLog.device_id = -1;tempLog.t_ambient = 20.0f;tempLog.humidity = 22;tempLog.id = 5768;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485059400;tempLog.device_id = -1;tempLog.t_ambient = 19.9f;tempLog.humidity = 22;tempLog.id = 5769;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485060300;tempLog.device_id = -1;tempLog.t_ambient = 19.8f;tempLog.humidity = 22;tempLog.id = 5770;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485061200;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.humidity = 22;tempLog.id = 5771;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485062100;tempLog.device_id = -1;tempLog.t_ambient = 20.7f;tempLog.humidity = 22;tempLog.id = 5772;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485063000;tempLog.device_id = -1;tempLog.t_ambient = 20.8f;tempLog.humidity = 22;tempLog.id = 5773;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485063900;tempLog.device_id = -1;tempLog.t_ambient = 20.5f;tempLog.humidity = 22;tempLog.id = 5774;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485064800;tempLog.device_id = -1;tempLog.t_ambient = 20.8f;tempLog.humidity = 22;tempLog.id = 5775;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485065700;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.humidity = 22;tempLog.id = 5776;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485066600;tempLog.device_id = -1;tempLog.t_ambient = 20.0f;tempLog.humidity = 22;tempLog.id = 5777;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485067500;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.humidity = 22;tempLog.id = 5778;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485068400;tempLog.device_id = -1;tempLog.t_ambient = 20.5f;tempLog.humidity = 22;tempLog.id = 5779;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485069300;tempLog.device_id = -1;tempLog.t_ambient = 20.6f;tempLog.humidity = 22;tempLog.id = 5780;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485070200;tempLog.device_id = -1;tempLog.t_ambient = 20.6f;tempLog.humidity = 22;tempLog.id = 5781;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485071100;tempLog.device_id = -1;tempLog.t_ambient = 20.6f;tempLog.humidity = 22;tempLog.id = 5782;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485072000;tempLog.device_id = -1;tempLog.t_ambient = 20.7f;tempLog.humidity = 22;tempLog.id = 5783;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485072900;tempLog.device_id = -1;tempLog.t_ambient = 20.7f;tempLog.humidity = 22;tempLog.id = 5784;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485073800;tempLog.device_id = -1;tempLog.t_ambient = 20.7f;tempLog.humidity = 22;tempLog.id = 5785;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485074700;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.humidity = 22;tempLog.id = 5786;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485075600;tempLog.device_id = -1;tempLog.t_ambient = 19.9f;tempLog.humidity = 22;tempLog.id = 5787;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485076500;tempLog.device_id = -1;tempLog.t_ambient = 19.5f;tempLog.humidity = 22;tempLog.id = 5788;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485077400;tempLog.device_id = -1;tempLog.t_ambient = 19.3f;tempLog.humidity = 22;tempLog.id = 5789;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485078300;tempLog.device_id = -1;tempLog.t_ambient = 19.0f;tempLog.humidity = 22;tempLog.id = 5790;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485079200;tempLog.device_id = -1;tempLog.t_ambient = 18.8f;tempLog.humidity = 22;tempLog.id = 5791;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485080100;tempLog.device_id = -1;tempLog.t_ambient = 18.6f;tempLog.humidity = 22;tempLog.id = 5792;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485081000;tempLog.device_id = -1;tempLog.t_ambient = 18.4f;tempLog.humidity = 22;tempLog.id = 5793;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485081900;tempLog.device_id = -1;tempLog.t_ambient = 18.3f;tempLog.humidity = 22;tempLog.id = 5794;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485082800;tempLog.device_id = -1;tempLog.t_ambient = 18.1f;tempLog.humidity = 22;tempLog.id = 5795;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485083700;tempLog.device_id = -1;tempLog.t_ambient = 18.0f;tempLog.humidity = 22;tempLog.id = 5796;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485084600;tempLog.device_id = -1;tempLog.t_ambient = 17.9f;tempLog.humidity = 22;tempLog.id = 5797;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485085500;tempLog.device_id = -1;tempLog.t_ambient = 17.7f;tempLog.humidity = 22;tempLog.id = 5798;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485086400;tempLog.device_id = -1;tempLog.t_ambient = 17.6f;tempLog.humidity = 22;tempLog.id = 5799;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485087300;tempLog.device_id = -1;tempLog.t_ambient = 17.5f;tempLog.humidity = 22;tempLog.id = 5800;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485088200;tempLog.device_id = -1;tempLog.t_ambient = 17.4f;tempLog.humidity = 22;tempLog.id = 5801;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485089100;tempLog.device_id = -1;tempLog.t_ambient = 17.3f;tempLog.humidity = 22;tempLog.id = 5802;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485090000;tempLog.device_id = -1;tempLog.t_ambient = 17.2f;tempLog.humidity = 22;tempLog.id = 5803;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485090900;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 22;tempLog.id = 5804;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485091800;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 22;tempLog.id = 5805;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485092700;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5806;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485093600;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5807;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485094500;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 22;tempLog.id = 5808;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485095400;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 22;tempLog.id = 5809;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485096300;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5810;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485097200;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 22;tempLog.id = 5811;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485098100;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 22;tempLog.id = 5812;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485099000;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 22;tempLog.id = 5813;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485099900;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5814;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485100800;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5815;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485101700;tempLog.device_id = -1;tempLog.t_ambient = 16.7f;tempLog.humidity = 22;tempLog.id = 5816;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485102600;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 22;tempLog.id = 5817;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485103500;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 22;tempLog.id = 5818;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485104400;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 22;tempLog.id = 5819;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485105300;tempLog.device_id = -1;tempLog.t_ambient = 16.7f;tempLog.humidity = 22;tempLog.id = 5820;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485106200;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 22;tempLog.id = 5821;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485107100;tempLog.device_id = -1;tempLog.t_ambient = 16.7f;tempLog.humidity = 22;tempLog.id = 5822;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485108000;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 22;tempLog.id = 5823;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485108900;tempLog.device_id = -1;tempLog.t_ambient = 16.7f;tempLog.humidity = 22;tempLog.id = 5824;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485109800;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5825;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485110700;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 22;tempLog.id = 5826;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485111600;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 22;tempLog.id = 5827;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485112500;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5828;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485113400;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 22;tempLog.id = 5829;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485114300;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 22;tempLog.id = 5830;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485115200;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 22;tempLog.id = 5831;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485116100;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5832;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485117000;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 22;tempLog.id = 5833;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485117900;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 22;tempLog.id = 5834;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485118800;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5835;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485119700;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 22;tempLog.id = 5836;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485120600;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5837;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485121500;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 22;tempLog.id = 5838;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485122400;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 22;tempLog.id = 5839;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485123300;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 22;tempLog.id = 5840;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485124200;tempLog.device_id = -1;tempLog.t_ambient = 17.2f;tempLog.humidity = 22;tempLog.id = 5841;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485125100;tempLog.device_id = -1;tempLog.t_ambient = 17.3f;tempLog.humidity = 22;tempLog.id = 5842;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485126000;tempLog.device_id = -1;tempLog.t_ambient = 18.0f;tempLog.humidity = 22;tempLog.id = 5843;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485126900;tempLog.device_id = -1;tempLog.t_ambient = 18.3f;tempLog.humidity = 21;tempLog.id = 5844;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485127800;tempLog.device_id = -1;tempLog.t_ambient = 18.5f;tempLog.humidity = 21;tempLog.id = 5845;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485128700;tempLog.device_id = -1;tempLog.t_ambient = 18.7f;tempLog.humidity = 21;tempLog.id = 5846;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485129600;tempLog.device_id = -1;tempLog.t_ambient = 18.6f;tempLog.humidity = 21;tempLog.id = 5847;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485130500;tempLog.device_id = -1;tempLog.t_ambient = 18.6f;tempLog.humidity = 21;tempLog.id = 5848;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485131400;tempLog.device_id = -1;tempLog.t_ambient = 18.5f;tempLog.humidity = 21;tempLog.id = 5849;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485132300;tempLog.device_id = -1;tempLog.t_ambient = 18.6f;tempLog.humidity = 22;tempLog.id = 5850;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485133200;tempLog.device_id = -1;tempLog.t_ambient = 18.6f;tempLog.humidity = 22;tempLog.id = 5851;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485134100;tempLog.device_id = -1;tempLog.t_ambient = 18.5f;tempLog.humidity = 22;tempLog.id = 5852;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485135000;tempLog.device_id = -1;tempLog.t_ambient = 18.6f;tempLog.humidity = 22;tempLog.id = 5853;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485135900;tempLog.device_id = -1;tempLog.t_ambient = 18.7f;tempLog.humidity = 22;tempLog.id = 5854;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485136800;tempLog.device_id = -1;tempLog.t_ambient = 18.8f;tempLog.humidity = 22;tempLog.id = 5855;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485137700;tempLog.device_id = -1;tempLog.t_ambient = 18.9f;tempLog.humidity = 22;tempLog.id = 5856;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485138600;tempLog.device_id = -1;tempLog.t_ambient = 18.9f;tempLog.humidity = 21;tempLog.id = 5857;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485139500;tempLog.device_id = -1;tempLog.t_ambient = 18.9f;tempLog.humidity = 22;tempLog.id = 5858;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485140400;tempLog.device_id = -1;tempLog.t_ambient = 18.9f;tempLog.humidity = 21;tempLog.id = 5859;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485141300;tempLog.device_id = -1;tempLog.t_ambient = 19.0f;tempLog.humidity = 21;tempLog.id = 5860;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485142200;tempLog.device_id = -1;tempLog.t_ambient = 19.0f;tempLog.humidity = 21;tempLog.id = 5861;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485143100;tempLog.device_id = -1;tempLog.t_ambient = 19.0f;tempLog.humidity = 21;tempLog.id = 5862;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485144000;tempLog.device_id = -1;tempLog.t_ambient = 18.9f;tempLog.humidity = 21;tempLog.id = 5863;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485144900;tempLog.device_id = -1;tempLog.t_ambient = 18.9f;tempLog.humidity = 21;tempLog.id = 5864;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485145800;tempLog.device_id = -1;tempLog.t_ambient = 18.8f;tempLog.humidity = 21;tempLog.id = 5865;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485146700;tempLog.device_id = -1;tempLog.t_ambient = 18.8f;tempLog.humidity = 21;tempLog.id = 5866;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485147600;tempLog.device_id = -1;tempLog.t_ambient = 18.7f;tempLog.humidity = 21;tempLog.id = 5867;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485148500;tempLog.device_id = -1;tempLog.t_ambient = 18.7f;tempLog.humidity = 21;tempLog.id = 5868;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485149400;tempLog.device_id = -1;tempLog.t_ambient = 18.7f;tempLog.humidity = 21;tempLog.id = 5869;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485150300;tempLog.device_id = -1;tempLog.t_ambient = 18.4f;tempLog.humidity = 21;tempLog.id = 5870;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485151200;tempLog.device_id = -1;tempLog.t_ambient = 18.2f;tempLog.humidity = 21;tempLog.id = 5871;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485152100;tempLog.device_id = -1;tempLog.t_ambient = 18.1f;tempLog.humidity = 21;tempLog.id = 5872;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485153000;tempLog.device_id = -1;tempLog.t_ambient = 17.8f;tempLog.humidity = 21;tempLog.id = 5873;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485153900;tempLog.device_id = -1;tempLog.t_ambient = 17.6f;tempLog.humidity = 21;tempLog.id = 5874;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485154800;tempLog.device_id = -1;tempLog.t_ambient = 17.4f;tempLog.humidity = 21;tempLog.id = 5875;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485155700;tempLog.device_id = -1;tempLog.t_ambient = 17.2f;tempLog.humidity = 21;tempLog.id = 5876;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485156600;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 21;tempLog.id = 5877;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485157500;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 21;tempLog.id = 5878;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485158400;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 21;tempLog.id = 5879;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485159300;tempLog.device_id = -1;tempLog.t_ambient = 16.7f;tempLog.humidity = 21;tempLog.id = 5880;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485160200;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 21;tempLog.id = 5881;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485161100;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 21;tempLog.id = 5882;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485162000;tempLog.device_id = -1;tempLog.t_ambient = 16.7f;tempLog.humidity = 21;tempLog.id = 5883;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485162900;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 21;tempLog.id = 5884;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485163800;tempLog.device_id = -1;tempLog.t_ambient = 16.7f;tempLog.humidity = 21;tempLog.id = 5885;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485164700;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 21;tempLog.id = 5886;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485165600;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 21;tempLog.id = 5887;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485166500;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 21;tempLog.id = 5888;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485167400;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 21;tempLog.id = 5889;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485168300;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 21;tempLog.id = 5890;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485169200;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 21;tempLog.id = 5891;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485170100;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 21;tempLog.id = 5892;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485171000;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 21;tempLog.id = 5893;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485171900;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 21;tempLog.id = 5894;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485172800;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 21;tempLog.id = 5895;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485173700;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 21;tempLog.id = 5896;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485174600;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 21;tempLog.id = 5897;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485175500;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 21;tempLog.id = 5898;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485176400;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 21;tempLog.id = 5899;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485177300;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 21;tempLog.id = 5900;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485178200;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 21;tempLog.id = 5901;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485179100;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 21;tempLog.id = 5902;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485180000;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 21;tempLog.id = 5903;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485180900;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 21;tempLog.id = 5904;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485181800;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 21;tempLog.id = 5905;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485182700;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 21;tempLog.id = 5906;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485183600;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 21;tempLog.id = 5907;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485184500;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 21;tempLog.id = 5908;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485185400;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 21;tempLog.id = 5909;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485186300;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 21;tempLog.id = 5910;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485187200;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 21;tempLog.id = 5911;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485188100;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 21;tempLog.id = 5912;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485189000;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 22;tempLog.id = 5913;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485189900;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5914;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485190800;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 21;tempLog.id = 5915;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485191700;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 22;tempLog.id = 5916;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485192600;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5917;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485193500;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 22;tempLog.id = 5918;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485194400;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5919;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485195300;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5920;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485196200;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 22;tempLog.id = 5921;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485197100;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 22;tempLog.id = 5922;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485198000;tempLog.device_id = -1;tempLog.t_ambient = 16.8f;tempLog.humidity = 22;tempLog.id = 5923;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485198900;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 22;tempLog.id = 5924;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485199800;tempLog.device_id = -1;tempLog.t_ambient = 17.0f;tempLog.humidity = 22;tempLog.id = 5925;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485200700;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5926;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485201600;tempLog.device_id = -1;tempLog.t_ambient = 17.1f;tempLog.humidity = 22;tempLog.id = 5927;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485202500;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5928;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485203400;tempLog.device_id = -1;tempLog.t_ambient = 16.9f;tempLog.humidity = 22;tempLog.id = 5929;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485204300;tempLog.device_id = -1;tempLog.t_ambient = 17.2f;tempLog.humidity = 22;tempLog.id = 5930;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485205200;tempLog.device_id = -1;tempLog.t_ambient = 17.6f;tempLog.humidity = 22;tempLog.id = 5931;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485206100;tempLog.device_id = -1;tempLog.t_ambient = 17.9f;tempLog.humidity = 22;tempLog.id = 5932;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485207000;tempLog.device_id = -1;tempLog.t_ambient = 18.2f;tempLog.humidity = 22;tempLog.id = 5933;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485207900;tempLog.device_id = -1;tempLog.t_ambient = 18.4f;tempLog.humidity = 22;tempLog.id = 5934;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485208800;tempLog.device_id = -1;tempLog.t_ambient = 18.6f;tempLog.humidity = 22;tempLog.id = 5935;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485209700;tempLog.device_id = -1;tempLog.t_ambient = 18.8f;tempLog.humidity = 22;tempLog.id = 5936;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485210600;tempLog.device_id = -1;tempLog.t_ambient = 19.1f;tempLog.humidity = 22;tempLog.id = 5937;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485211500;tempLog.device_id = -1;tempLog.t_ambient = 19.2f;tempLog.humidity = 22;tempLog.id = 5938;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485212400;tempLog.device_id = -1;tempLog.t_ambient = 19.4f;tempLog.humidity = 22;tempLog.id = 5939;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485213300;tempLog.device_id = -1;tempLog.t_ambient = 19.6f;tempLog.humidity = 22;tempLog.id = 5940;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485214200;tempLog.device_id = -1;tempLog.t_ambient = 19.7f;tempLog.humidity = 22;tempLog.id = 5941;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485215100;tempLog.device_id = -1;tempLog.t_ambient = 19.7f;tempLog.humidity = 22;tempLog.id = 5942;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485216000;tempLog.device_id = -1;tempLog.t_ambient = 19.8f;tempLog.humidity = 22;tempLog.id = 5943;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485216900;tempLog.device_id = -1;tempLog.t_ambient = 19.9f;tempLog.humidity = 22;tempLog.id = 5944;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485217800;tempLog.device_id = -1;tempLog.t_ambient = 20.0f;tempLog.humidity = 22;tempLog.id = 5945;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485218700;tempLog.device_id = -1;tempLog.t_ambient = 20.1f;tempLog.humidity = 22;tempLog.id = 5946;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485219600;tempLog.device_id = -1;tempLog.t_ambient = 20.2f;tempLog.humidity = 22;tempLog.id = 5947;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485220500;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.humidity = 22;tempLog.id = 5948;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485221400;tempLog.device_id = -1;tempLog.t_ambient = 20.5f;tempLog.humidity = 22;tempLog.id = 5949;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485222300;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.humidity = 22;tempLog.id = 5950;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485223200;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.humidity = 22;tempLog.id = 5951;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485224100;tempLog.device_id = -1;tempLog.t_ambient = 20.5f;tempLog.humidity = 22;tempLog.id = 5952;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485225000;tempLog.device_id = -1;tempLog.t_ambient = 20.6f;tempLog.humidity = 22;tempLog.id = 5953;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485225900;tempLog.device_id = -1;tempLog.t_ambient = 20.6f;tempLog.humidity = 22;tempLog.id = 5954;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485226800;tempLog.device_id = -1;tempLog.t_ambient = 20.5f;tempLog.humidity = 22;tempLog.id = 5955;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485227700;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.humidity = 22;tempLog.id = 5956;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485228600;tempLog.device_id = -1;tempLog.t_ambient = 20.1f;tempLog.humidity = 22;tempLog.id = 5957;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485229500;tempLog.device_id = -1;tempLog.t_ambient = 19.9f;tempLog.humidity = 22;tempLog.id = 5958;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485230400;tempLog.device_id = -1;tempLog.t_ambient = 19.9f;tempLog.humidity = 22;tempLog.id = 5959;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485231300;tempLog.device_id = -1;tempLog.t_ambient = 20.1f;tempLog.humidity = 22;tempLog.id = 5960;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485232200;tempLog.device_id = -1;tempLog.t_ambient = 20.1f;tempLog.humidity = 22;tempLog.id = 5961;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485233100;tempLog.device_id = -1;tempLog.t_ambient = 20.1f;tempLog.humidity = 23;tempLog.id = 5962;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485234000;tempLog.device_id = -1;tempLog.t_ambient = 20.1f;tempLog.humidity = 23;tempLog.id = 5963;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485234900;tempLog.device_id = -1;tempLog.t_ambient = 20.1f;tempLog.humidity = 23;tempLog.id = 5964;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485235800;tempLog.device_id = -1;tempLog.t_ambient = 19.9f;tempLog.humidity = 23;tempLog.id = 5965;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485236700;tempLog.device_id = -1;tempLog.t_ambient = 19.8f;tempLog.humidity = 23;tempLog.id = 5966;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485237600;tempLog.device_id = -1;tempLog.t_ambient = 19.7f;tempLog.humidity = 23;tempLog.id = 5967;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485238500;tempLog.device_id = -1;tempLog.t_ambient = 19.6f;tempLog.humidity = 23;tempLog.id = 5968;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485239400;tempLog.device_id = -1;tempLog.t_ambient = 20.0f;tempLog.humidity = 23;tempLog.id = 5969;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485240300;tempLog.device_id = -1;tempLog.t_ambient = 20.3f;tempLog.humidity = 23;tempLog.id = 5970;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485241200;tempLog.device_id = -1;tempLog.t_ambient = 20.2f;tempLog.humidity = 23;tempLog.id = 5971;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485242100;tempLog.device_id = -1;tempLog.t_ambient = 19.8f;tempLog.humidity = 23;tempLog.id = 5972;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485243000;tempLog.device_id = -1;tempLog.t_ambient = 19.6f;tempLog.humidity = 23;tempLog.id = 5973;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485243900;tempLog.device_id = -1;tempLog.t_ambient = 20.0f;tempLog.humidity = 23;tempLog.id = 5974;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485244800;tempLog.device_id = -1;tempLog.t_ambient = 20.4f;tempLog.humidity = 23;tempLog.id = 5975;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485245700;tempLog.device_id = -1;tempLog.t_ambient = 20.0f;tempLog.humidity = 23;tempLog.id = 5976;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485246600;tempLog.device_id = -1;tempLog.t_ambient = 20.1f;tempLog.humidity = 23;tempLog.id = 5977;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485247500;tempLog.device_id = -1;tempLog.t_ambient = 20.2f;tempLog.humidity = 23;tempLog.id = 5978;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485248400;tempLog.device_id = -1;tempLog.t_ambient = 19.7f;tempLog.humidity = 23;tempLog.id = 5979;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485249300;tempLog.device_id = -1;tempLog.t_ambient = 20.2f;tempLog.humidity = 23;tempLog.id = 5980;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485250200;tempLog.device_id = -1;tempLog.t_ambient = 21.0f;tempLog.humidity = 23;tempLog.id = 5981;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485251100;tempLog.device_id = -1;tempLog.t_ambient = 21.0f;tempLog.humidity = 22;tempLog.id = 5982;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485252000;tempLog.device_id = -1;tempLog.t_ambient = 21.1f;tempLog.humidity = 23;tempLog.id = 5983;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485252900;tempLog.device_id = -1;tempLog.t_ambient = 20.8f;tempLog.humidity = 23;tempLog.id = 5984;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485253800;tempLog.device_id = -1;tempLog.t_ambient = 20.6f;tempLog.humidity = 23;tempLog.id = 5985;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485254700;tempLog.device_id = -1;tempLog.t_ambient = 20.6f;tempLog.humidity = 23;tempLog.id = 5986;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485255600;tempLog.device_id = -1;tempLog.t_ambient = 20.9f;tempLog.humidity = 23;tempLog.id = 5987;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485256500;tempLog.device_id = -1;tempLog.t_ambient = 21.2f;tempLog.humidity = 23;tempLog.id = 5988;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485257400;tempLog.device_id = -1;tempLog.t_ambient = 21.0f;tempLog.humidity = 23;tempLog.id = 5989;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485258300;tempLog.device_id = -1;tempLog.t_ambient = 20.9f;tempLog.humidity = 23;tempLog.id = 5990;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485259200;tempLog.device_id = -1;tempLog.t_ambient = 21.0f;tempLog.humidity = 23;tempLog.id = 5991;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485260100;tempLog.device_id = -1;tempLog.t_ambient = 21.0f;tempLog.humidity = 23;tempLog.id = 5992;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485261000;tempLog.device_id = -1;tempLog.t_ambient = 21.1f;tempLog.humidity = 23;tempLog.id = 5993;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485261900;tempLog.device_id = -1;tempLog.t_ambient = 21.1f;tempLog.humidity = 23;tempLog.id = 5994;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485262800;tempLog.device_id = -1;tempLog.t_ambient = 21.1f;tempLog.humidity = 23;tempLog.id = 5995;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485263700;tempLog.device_id = -1;tempLog.t_ambient = 21.2f;tempLog.humidity = 23;tempLog.id = 5996;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485264600;tempLog.device_id = -1;tempLog.t_ambient = 21.2f;tempLog.humidity = 23;tempLog.id = 5997;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485265500;tempLog.device_id = -1;tempLog.t_ambient = 21.2f;tempLog.humidity = 23;tempLog.id = 5998;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485266400;tempLog.device_id = -1;tempLog.t_ambient = 21.2f;tempLog.humidity = 23;tempLog.id = 5999;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485267300;tempLog.device_id = -1;tempLog.t_ambient = 21.2f;tempLog.humidity = 23;tempLog.id = 6000;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485268200;tempLog.device_id = -1;tempLog.t_ambient = 21.1f;tempLog.humidity = 23;tempLog.id = 6001;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485269100;tempLog.device_id = -1;tempLog.t_ambient = 21.0f;tempLog.humidity = 23;tempLog.id = 6002;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485270000;tempLog.device_id = -1;tempLog.t_ambient = 21.2f;tempLog.humidity = 23;tempLog.id = 6003;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485270900;tempLog.device_id = -1;tempLog.t_ambient = 21.0f;tempLog.humidity = 23;tempLog.id = 6004;logs.add(tempLog);
tempLog = new DeviceLog();tempLog.timestamp = 1485271800;tempLog.device_id = -1;tempLog.t_ambient = 20.9f;tempLog.humidity = 23;tempLog.id = 6005;logs.add(tempLog);
        //set t_set
        float t_set = 20.5f;
        // Thresholds are checked in ascending order and the last one passed wins. For example, a
        // record at 1484991000 passes the first two and gets 17, while one at 1485030600 passes
        // three and gets 20.5.
        for(int i=0; i<logs.size(); i++){
            tempLog = logs.get(i);
            if(tempLog.timestamp >= 1484982435){
                t_set = 20.5f;
            }
            if(tempLog.timestamp >= 1484991000){
                t_set = 17;
            }
            if(tempLog.timestamp >= 1485030600){
                t_set = 20.5f;
            }
            if(tempLog.timestamp >= 1485073800){
                t_set = 17;
            }
            if(tempLog.timestamp >= 1485125100){
                t_set = 19;
            }
            if(tempLog.timestamp >= 1485150300){
                t_set = 17;
            }
            if(tempLog.timestamp >= 1485203400){
                t_set = 20;
            }
            if(tempLog.timestamp >= 1485248400){
                t_set = 21;
            }
            // Assigned to every record, including those whose literal already had a t_set, so the
            // stepped line follows only these thresholds.
            tempLog.t_set = t_set;
        }

        // A new list on every call, so the demo device always shows the same data set with no
        // download or database read.
        return logs;
    }

}
