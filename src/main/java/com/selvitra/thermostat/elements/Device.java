/*
 * Models one thermostat: its identity and connection details, the last measured values and mode
 * flags, and the tokens and timestamps kept for it. It decodes the device's 12-byte BLE
 * advertising, its JSON measurement text, its 384-byte scheduler block and its 8-byte log records,
 * and it encodes schedulers back into the same 384-byte layout. Availability is driven by a
 * 30-second timer on the main looper that the constructor starts and each setAvailable call
 * restarts. Events reach the host through DeviceListener, always passing thisDevice. The object
 * travels between components as a Parcelable, which needs writeToParcel and the Parcel constructor
 * to keep one field order.
 */
package com.selvitra.thermostat.elements;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.selvitra.thermostat.elements.Scheduler.Scheduler;
import com.selvitra.thermostat.elements.Scheduler.SchedulerDay;
import com.selvitra.thermostat.elements.Scheduler.SchedulerEvent;
import com.selvitra.thermostat.services.MQTT.MqttClientManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Device implements Parcelable {

    public static final String TAG = "Device";
    public static final int TYPE_BLE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_GSM = 2;

    /**
     * Window in milliseconds that the device stays available after the last setAvailable call
     * before the timer runnable fires.
     */
    private static final int AVAILABLE_TIMEOUT = 30000;


    /**
     * Six hours (21,600,000 ms) here and 24 hours (86,400,000 ms) below, written as products of
     * milliseconds.
     */
    public static final int LAST_GET_FW_TIMEOUT = 1000*60*60*6;
    public static final int LAST_GET_SCHEDULERS_TIMEOUT = 1000*60*60*24;

    /**
     * When true, the availability callbacks from setAvailable and the expiring timer are not sent
     * to the listener. The field is not written to the parcel, so a rebuilt object starts with
     * false.
     */
    public boolean ignored = false;

    /**
     * Changed only by the constructor's timer runnable, setAvailable, setNotAvailable and the
     * Parcel constructor.
     */
    private boolean available;
    private Handler mHandler;
    private Runnable mRunnable;
    public int lastSeen = 0;

    public boolean demo;
    public int id;
    public String serial_number;
    public int type;
    public String name;
    public String address;
    public String ble_name;
    public int ble_pin;
    public String ssid;
    public int wifi_pin;

    public String univocalToken = "";
    public boolean updating = false;


    public BluetoothGatt btGatt;
    public BluetoothDevice btDevice;

    public int battery;
    public float t_set;
    public float t_ambient;
    public float t_wall;
    public int humidity;

    public int season;
    public int eco;
    public int lock;
    public int mode;
    public int scheduler;
    public int output;
    public int low_batt;
    public int language;
    public int pairing;
    public int attention;
    public int rssi;
    /**
     * Device clock in seconds, taken from advertising or measurement data and checked against the
     * phone clock with a 15-minute tolerance.
     */
    public long timestamp;


    

    public int listPosition;


    private DeviceListener mDeviceListener;

    /**
     * Assigned only in setDeviceListener, together with the listener. Whenever mDeviceListener is
     * non-null, callbacks therefore receive this object.
     */
    private Device thisDevice;

    public boolean writingTimestamp;
    public boolean settingName;
    public long lastGetLogTimestamp;
    public long lastCheckUpdateTimestamp;
    public long lastGetSchedulersTimestamp;

    public String scheduler1_name;
    public String scheduler2_name;
    public String scheduler3_name;
    public String scheduler4_name;

    public String fwVersion;
    public long getLastFwVersionTimestamp;


    public MqttClientManager mqttClientManager;
    public String localBrokerAddress;

    public String serverToken;
    public long serverTokenExpire;
    public String localToken;
    public long localTokenExpire;


    public int auto_brightness;
    public int brightness_level;

    private Handler demoHandler = null;
    private Runnable demoRunnable = null;

    public int hysteresis;
    public int offset_temp;
    public int delay;
    public int temp_color;



    /**
     * Starts every string empty and every token expiry at zero, and arms the availability timer.
     * If setAvailable is not called within 30 seconds, the device is reported unavailable.
     */
    public Device() {

        serial_number = "";
        name = "";
        address = "";
        ble_name = "";
        ssid = "";

        // Starts at 1, while the field declaration gives 0 to objects built from a parcel before
        // the parcel value is read.
        lastSeen = 1;
        timestamp = 0;

        univocalToken = "";
        serverToken = "";
        serverTokenExpire = 0;
        localToken = "";
        localTokenExpire = 0;
        localBrokerAddress = "";

        mqttClientManager = null;
        scheduler1_name = "";
        scheduler2_name = "";
        scheduler3_name = "";
        scheduler4_name = "";

        // A parseable default, so compareFwString has numeric parts to compare before a real
        // version is read.
        fwVersion = "0.0";

        getLastFwVersionTimestamp = 0;
        lastCheckUpdateTimestamp = 0;
        lastGetSchedulersTimestamp = 0;

        auto_brightness = 0;
        brightness_level = 5;

        lock = 0;
        hysteresis = 0;
        offset_temp = 0;
        delay = 0;
        temp_color = 0;

        updating = false;

        available = false;
        // Bound to the main looper, so the runnable and the listener callbacks it makes run on the
        // UI thread, whichever thread armed the timer.
        mHandler = new Handler(Looper.getMainLooper());
        mRunnable = new Runnable(){
            public void run(){

                // In demo mode an expiring timer marks the device available instead, so a demo
                // device never drops out.
                if(demo){
                    available = true;
                    if (mDeviceListener != null){
                        mDeviceListener.onDeviceAvailable(thisDevice);
                    }
                    return;
                }

                // The listener is read when the timer fires, not at construction, so a listener
                // set later still hears about the timeout.
                available = false;
                if (mDeviceListener != null && !ignored)
                    mDeviceListener.onDeviceNotAvailable(thisDevice);
            }
        };

        // Starts the first 30-second window at construction.
        mHandler.postDelayed(mRunnable, AVAILABLE_TIMEOUT);

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. mHandler and mRunnable are not
     * created here, so setAvailable skips its timer and only the restored available flag is kept.
     */
    protected Device(Parcel in) {
        demo = in.readByte() != 0;
        id = in.readInt();
        serial_number = in.readString();
        type = in.readInt();
        name = in.readString();
        address = in.readString();
        ble_name = in.readString();
        ble_pin = in.readInt();
        ssid = in.readString();
        wifi_pin = in.readInt();
        battery = in.readInt();
        t_set = in.readFloat();
        t_ambient = in.readFloat();
        t_wall = in.readFloat();
        humidity = in.readInt();
        season = in.readInt();
        eco = in.readInt();
        mode = in.readInt();
        scheduler = in.readInt();
        output = in.readInt();
        low_batt = in.readInt();
        language = in.readInt();
        pairing = in.readInt();
        attention = in.readInt();
        rssi = in.readInt();
        listPosition = in.readInt();
        writingTimestamp = in.readByte() != 0;
        settingName = in.readByte() != 0;
        lastGetLogTimestamp = in.readLong();
        lastSeen = in.readInt();
        timestamp =in.readLong();
        serverToken = in.readString();
        serverTokenExpire = in.readLong();
        scheduler1_name = in.readString();
        scheduler2_name = in.readString();
        scheduler3_name = in.readString();
        scheduler4_name = in.readString();
        available = in.readByte() != 0;
        univocalToken = in.readString();
        localToken = in.readString();
        localTokenExpire = in.readLong();
        localBrokerAddress = in.readString();
        fwVersion = in.readString();
        getLastFwVersionTimestamp = in.readLong();
        updating = in.readByte() != 0;
        auto_brightness = in.readInt();
        brightness_level = in.readInt();
        lastCheckUpdateTimestamp = in.readLong();
        lastGetSchedulersTimestamp = in.readLong();
        lock = in.readInt();
        hysteresis = in.readInt();
        offset_temp = in.readInt();
        delay = in.readInt();
        temp_color = in.readInt();
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    public boolean isAvailable(){
        return available;
    }

    /**
     * Marks the device available and restarts the 30-second window by removing any pending
     * runnable before posting it again. The listener is told on every call, not only when the
     * state changes.
     */
    public void setAvailable(){
        available = true;

        try {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                Log.e(TAG, "======== setAvailable() - new timer");
                mHandler.postDelayed(mRunnable, AVAILABLE_TIMEOUT);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Respects ignored, like the timer path does.
        if (mDeviceListener != null && !ignored)
                mDeviceListener.onDeviceAvailable(thisDevice);

    }


    /**
     * Cancels the pending timeout and posts the runnable to run next on the main looper, so the
     * not-available callback comes asynchronously. In demo mode that runnable sets available back
     * to true.
     */
    public void setNotAvailable(){
        available = false;

        try {
            mHandler.removeCallbacks(mRunnable);
            mHandler.post(mRunnable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onConnect(){
        if(mDeviceListener != null)
            mDeviceListener.onDeviceConnect(thisDevice);
    }


    /**
     * Decodes a 12-byte advertising payload into temperatures, humidity, flags and the device
     * timestamp, then checks the device clock. Any other length is logged and leaves every field
     * unchanged.
     */
    public void parseAdvertising(byte[] data){

        int timestamp_offset;
        int partial_timestamp;

        if(data.length != 12){
            Log.e(TAG, "parseAdvertising() - wrong advertise size: " + data.length);
            return;
        }

        // Setpoint in half degrees from a 16-bit little-endian value: data[1]=0, data[0]=41 gives
        // 41/2 = 20.5.
        t_set = ((data[1] << 8) | (data[0])) / 2.0f;
        // Wall temperature uses the upper 7 bits of data[3] as half degrees: data[3]=0x2B keeps
        // 0x2A, shifts to 21, giving 10.5.
        t_wall = ((data[3] & 0xfe) >> 1) / 2.0f; // 0xfe = 1111 1110
        // Ambient temperature is a 9-bit value in tenths: bit 0 of data[3] on top of data[2]. With
        // bit 0 set and data[2]=0x04 that is 260, giving 26.0.
        t_ambient = (( (data[3] & 1 ) << 8) | ((data[2]) & 0xff) ) / 10.0f;

        humidity = ((data[5] << 8) | (data[4]) );
        Log.d(TAG, "parseAdvertising() - t_set: " + t_set);
        Log.d(TAG, "parseAdvertising() - t_wall: " + t_wall);
        Log.d(TAG, "parseAdvertising() - t_ambient: " + t_ambient);
        Log.d(TAG, "parseAdvertising() - humidity: " + humidity);

        // The 16-bit flags word is little-endian in bytes 6 and 7, and both bytes are masked
        // before being combined.
        int flags = (int)(((data[7] & 0xff) << 8) | (data[6] & 0xff));
        parseFlags(flags);

        // little-endian 32-bit timestamp in bytes 8..11
        partial_timestamp = ((data[8] & 0xff));
        timestamp_offset = (int)((data[9] & 0xff) << 8);
        timestamp_offset += (int)((data[10] & 0xff) << 16);
        timestamp_offset += (int)((data[11] & 0xff) << 24);
        timestamp_offset += partial_timestamp;

        timestamp = timestamp_offset;
        Log.d(TAG, "parseAdvertising() - season: " + season);
        Log.d(TAG, "parseAdvertising() - eco: " + eco);
        Log.d(TAG, "parseAdvertising() - mode: " + mode);
        Log.d(TAG, "parseAdvertising() - scheduler: " + scheduler);
        Log.d(TAG, "parseAdvertising() - output: " + output);
        Log.d(TAG, "parseAdvertising() - low_batt: " + low_batt);
        Log.d(TAG, "parseAdvertising() - language: " + language);
        Log.d(TAG, "parseAdvertising() - pairing: " + pairing);
        Log.d(TAG, "parseAdvertising() - attention: " + attention);
        Log.d(TAG, "parseAdvertising() - timestamp: " + timestamp);

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        Date currTime = new Date();
        // Adds the zone offset in seconds to UTC epoch seconds, giving local wall-clock seconds to
        // compare with the device timestamp.
        int offsetFromGMT = TimeZone.getDefault().getOffset(currTime.getTime())/1000;
        long localTimestamp = offsetFromGMT + cal.getTime().getTime() / 1000;
        // Both bounds are inclusive. With an offset of 3600 and UTC 1,000,000, local is 1,003,600.
        // A device timestamp of 1,002,700 differs by exactly 900 and still triggers
        // onDeviceWrongTimestamp.
        if(localTimestamp >= (timestamp + (60*15)) || localTimestamp <= (timestamp - (60*15))) {
            if(mDeviceListener != null)
                mDeviceListener.onDeviceWrongTimestamp(thisDevice);
        }


    }
    /**
     * Fills the same fields as parseAdvertising from a JSON object decoded with the platform
     * default charset. Here all three temperatures are in tenths, lock is not read, and the name
     * is taken from the device.
     */
    public void parseMeasurements(byte[] data){

        try {
            JSONObject measurements = new JSONObject(new String(data));

            this.name = measurements.getString("name");

            // The setpoint is divided by 10 here but by 2 in parseAdvertising. A JSON t_set of 205
            // gives 20.5.
            this.t_set = (measurements.getInt("t_set"))/10.0f;
            this.t_wall = (measurements.getInt("t_wall"))/10.0f;
            this.t_ambient = (measurements.getInt("t_ambient"))/10.0f;
            this.humidity = (measurements.getInt("humidity"));

            this.season = (measurements.getInt("season"));
            this.eco = (measurements.getInt("eco"));
            this.mode = (measurements.getInt("mode"));
            this.scheduler = (measurements.getInt("scheduler"));
            this.output = (measurements.getInt("output"));
            this.low_batt = (measurements.getInt("low_battery"));
            this.language = (measurements.getInt("language"));
            this.pairing = (measurements.getInt("pairing"));
            this.attention = (measurements.getInt("attention"));

            this.timestamp = (measurements.getInt("timestamp"));

        }catch (JSONException e){
            // If a key is missing, the fields assigned before it keep their new values and the
            // rest keep their old ones. The logging and clock check below still run.
            e.printStackTrace();
        }
        Log.d(TAG, "parseMeasurements() - t_set: " + t_set);
        Log.d(TAG, "parseMeasurements() - t_wall: " + t_wall);
        Log.d(TAG, "parseMeasurements() - t_ambient: " + t_ambient);
        Log.d(TAG, "parseMeasurements() - humidity: " + humidity);
        Log.d(TAG, "parseMeasurements() - season: " + season);
        Log.d(TAG, "parseMeasurements() - eco: " + eco);
        Log.d(TAG, "parseMeasurements() - mode: " + mode);
        Log.d(TAG, "parseMeasurements() - scheduler: " + scheduler);
        Log.d(TAG, "parseMeasurements() - output: " + output);
        Log.d(TAG, "parseMeasurements() - low_batt: " + low_batt);
        Log.d(TAG, "parseMeasurements() - language: " + language);
        Log.d(TAG, "parseMeasurements() - pairing: " + pairing);
        Log.d(TAG, "parseMeasurements() - attention: " + attention);
        Log.d(TAG, "parseMeasurements() - timestamp: " + timestamp);

        // Compares against plain UTC epoch seconds with no zone offset, unlike parseAdvertising,
        // using the same inclusive 900-second bounds.
        long localTimestamp = (System.currentTimeMillis() / 1000L);
        if(localTimestamp >= (timestamp + (60*15)) || localTimestamp <= (timestamp - (60*15))) {
            if(mDeviceListener != null)
                mDeviceListener.onDeviceWrongTimestamp(thisDevice);
        }

    }

    /**
     * Bit layout: bit 0 season, 1 eco, 2 lock, 3–4 mode, 5–6 scheduler, 8 output, 10 low_batt,
     * 12–13 language, 14 pairing, 15 attention. Bits 7, 9 and 11 are not read.
     */
    private void parseFlags(int flags){
        this.season = (flags & 0x0001);
        this.eco = (flags >> 1 & 0x0001);
        this.lock = (flags >> 2 & 0x0001);
        // Two-bit fields put the higher bit second. Flags 0x0119 sets bits 0, 3, 4 and 8, giving
        // season 1, mode 1|2 = 3 and output 1.
        this.mode = (flags >> 3 & 0x0001) | ((flags >> 4 & 0x0001) << 1);
        this.scheduler = (flags >> 5 & 0x0001) | ((flags >> 6 & 0x0001) << 1);
        this.output = (flags >> 8 & 0x0001);
        this.low_batt = (flags >> 10 & 0x0001);
        this.language = (flags >> 12 & 0x0001) | ((flags >> 13 & 0x0001) << 1);
        this.pairing = (flags >> 14 & 0x0001);
        this.attention = (flags >> 15 & 0x0001);

        Log.d(TAG, "parseAdvertising() - season: " + this.season);
        Log.d(TAG, "parseAdvertising() - eco: " + this.eco);
        Log.d(TAG, "parseAdvertising() - lock: " + this.lock);
        Log.d(TAG, "parseAdvertising() - mode: " + this.mode);
        Log.d(TAG, "parseAdvertising() - scheduler: " + this.scheduler);
        Log.d(TAG, "parseAdvertising() - output: " + this.output);
        Log.d(TAG, "parseAdvertising() - low_batt: " + this.low_batt);
        Log.d(TAG, "parseAdvertising() - language: " + this.language);
        Log.d(TAG, "parseAdvertising() - pairing: " + this.pairing);
        Log.d(TAG, "parseAdvertising() - attention: " + this.attention);

        // Exactly one of the two battery callbacks fires on each call, since low_batt is always 0
        // or 1 here.
        if(mDeviceListener != null && this.low_batt == 1)
            mDeviceListener.onDeviceLowBattery(thisDevice);
        if(mDeviceListener != null && this.low_batt == 0)
            mDeviceListener.onDeviceNotLowBattery(thisDevice);


    }

    /**
     * Expects exactly 384 bytes: 4 schedulers, each a 12-byte name followed by 7 days of 6
     * two-byte events (12 + 84 = 96 bytes). Returns null for a null or wrongly sized array. An
     * invalid event throws and discards the whole list.
     */
    public List<Scheduler> parseSchedulers(byte[] bytes) throws Scheduler.InvalidSchedulersException{

        if(bytes == null){
            Log.e(TAG, "parseSchedulers() - byte are null");
            return null;
        }
        if(bytes.length != 384){
            Log.e(TAG, "parseSchedulers() - invalid bytes size " + bytes.length);
            return null;
        }


        List<Scheduler> schedulerList = new ArrayList<>();

        ByteBuffer bb = ByteBuffer.wrap(bytes);
        byte[] schedulerNameArray = new byte[12];
        for (int schedulerId = 0; schedulerId < 4; schedulerId++){

            // Reads the buffer strictly in sequence, so the name, day and event loops must follow
            // the same order packSchedulers writes.
            bb.get(schedulerNameArray, 0, schedulerNameArray.length);

            int endOfName;
            // The name ends at the first zero byte. A 12-byte name with no zero keeps all 12
            // bytes.
            for (endOfName = 0;  endOfName < schedulerNameArray.length; endOfName++) {
               if(schedulerNameArray[endOfName] == 0)
                   break;
            }
            byte[] finalNameArray = new byte[endOfName];
            System.arraycopy(schedulerNameArray, 0, finalNameArray, 0, endOfName);
            String schedulerName =  new String(finalNameArray);

            Scheduler schedulerToAdd = new Scheduler(schedulerId, id, schedulerName);


            for (int dayId = 0; dayId < 7; dayId++){
                SchedulerDay dayToAdd = schedulerToAdd.getDay(dayId);
                for (int eventIndex = 0; eventIndex < 6; eventIndex++){
                    SchedulerEvent eventToAdd = new SchedulerEvent();
                    // Both bytes are read before the empty check, so a skipped event still
                    // consumes its 2 bytes and later events stay aligned.
                    byte temp = bb.get();
                    byte time = bb.get();


                    // 99 is the empty-slot marker that packSchedulers writes as padding.
                    if(time == 99) //empty event
                        continue;


                    // Temperature is in half degrees: a byte of 41 becomes 20.5.
                    eventToAdd.temperature = (float)temp / 2.0f;
                    // Time counts 15-minute slots from midnight: 34 slots is 510 minutes, which is
                    // hour 8 and minute 30.
                    int timeInMinute = time * 15;
                    eventToAdd.hour = timeInMinute / 60;
                    eventToAdd.minute = timeInMinute % 60;

                    // Each event is validated against the events already added to that day, before
                    // it is inserted.
                    if(!dayToAdd.isValidEvent(eventToAdd)){
                        Log.e(TAG, "parseSchedulers() - invalid event day");
                        throw new Scheduler.InvalidSchedulersException();
                    }
                    dayToAdd.addEvent(eventToAdd);

                }


            }
            // Events are sorted once all seven days are filled, so the order does not depend on
            // how the slots were stored.
            schedulerToAdd.orderEvents();
            schedulerToAdd.printScheduler();
            schedulerList.add(schedulerToAdd);

        }

        return schedulerList;

    }

    /**
     * Writes the 384-byte layout that parseSchedulers reads. It needs at least 4 schedulers, names
     * of at most 12 ASCII bytes and at most 6 events per day; otherwise arraycopy or the buffer
     * throws.
     */
    public byte[] packSchedulers(List<Scheduler> schedulers){

        ByteBuffer bb = ByteBuffer.wrap(new byte[384]);

        byte[] temp = new byte[1];
        byte[] time = new byte[1];

        for (int schedulerId = 0; schedulerId < 4; schedulerId++){

            // Only the first four entries are written, in list order, regardless of each
            // scheduler's own id.
            Scheduler scheduler = schedulers.get(schedulerId);

            byte[] schedulerNameArray = new byte[12];
            byte[] schedulerASCIIArray = scheduler.getName().getBytes(StandardCharsets.US_ASCII);
            // The rest of the 12-byte field stays zero, which gives the terminator the parser
            // looks for when the name is shorter than 12 bytes.
            System.arraycopy(schedulerASCIIArray, 0, schedulerNameArray, 0, scheduler.getName().getBytes(StandardCharsets.US_ASCII ).length);
            bb.put(schedulerNameArray);

            for (int dayId = 0; dayId < 7; dayId++){
                SchedulerDay day = scheduler.getDay(dayId);
                int eventCount = 0;
                for (int eventId = 0; eventId < day.getEvents().size(); eventId++){
                    SchedulerEvent event = day.getEvents().get(eventId);

                    // 20.5 degrees is stored as 41 half-degree units, and only the low 8 bits are
                    // kept.
                    temp[0] = (byte)((int) (event.temperature * 2) & 0xFF);
                    bb.put(temp);
                    // Minutes are truncated to the 15-minute slot: 8:30 and 8:40 both become 34.
                    int toWrite = ((event.hour * 4) + (event.minute / 15));
                    time[0] = (byte)( toWrite & 0xFF);
                    bb.put(time);
                    eventCount++;

                }

                // pad the day with empty events
                for (int i = eventCount; i < 6; i++){
                    temp[0] = (byte)(0);
                    bb.put(temp);
                    // Unused slots get temperature 0 and time 99, so every day takes exactly 12
                    // bytes.
                    time[0] = (byte)(99 & 0xFF);
                    bb.put(time);
                }
            }


        }

        // The buffer wraps a new array, so this returns that whole 384-byte array.
        return bb.array();

    }


    /**
     * Splits the data into 8-byte records: the first holds a base timestamp in its bytes 0–3, and
     * each later record is one log entry. A null input gives an empty list, a length that is not a
     * multiple of 8 gives null, and a header alone gives an empty list.
     */
    public List<DeviceLog> parseLogs(byte[] bytes){

        List<DeviceLog> deviceLogs = new ArrayList<>();

        if(bytes == null){
            return deviceLogs; // lista vuota
        }

        if(bytes.length % 8 != 0){
            return null;
        }

        // Also covers a zero-length array, which passes the multiple-of-8 check.
        if(bytes.length <= 8){
            return deviceLogs; // lista vuota
        }

        long logTimestamp = 0;

        for (int i = 0; i < bytes.length; i += 8){

            // Little-endian 32-bit base time from the first record. Bytes 4–7 of the header are
            // not read.
            if(i == 0){
                logTimestamp = (int)(bytes[3] & 0xff) << 24;
                logTimestamp |= (int)(bytes[2] & 0xff) << 16;
                logTimestamp |= (int)(bytes[1] & 0xff) << 8;
                logTimestamp |= (int)(bytes[0] & 0xff);
                continue;
            }else {
                // A non-positive base makes the whole result null, not a partial list.
                if(logTimestamp <= 0){
                    return null;
                }

                // Each entry keeps its raw 8 bytes, and DeviceLog decodes them.
                byte[] logBytes = Arrays.copyOfRange(bytes, i, i + 8);
                DeviceLog log = new DeviceLog(id, logTimestamp, logBytes);
                deviceLogs.add(log);
                // Entries run back in time 900 seconds apart. With a base of 1,000,000, the first
                // entry gets 1,000,000 and the second 999,100.
                logTimestamp -= 60*15;
            }


        }

        // The final order is whatever DeviceLog's natural ordering defines, not the order the
        // entries were read.
        Collections.sort(deviceLogs);
        return deviceLogs;
    }

    /**
     * Turns on demo mode, which also changes how the availability timer behaves, and starts a
     * one-second update loop on the main looper.
     */
    public void startDemo(){

        demo = true;

        demoHandler = new Handler(Looper.getMainLooper());
        demoRunnable = new Runnable() {
            public void run() {

                if(mDeviceListener != null)
                    mDeviceListener.onDeviceDemoUpdate(thisDevice);

                // Reposts itself on each run, so onDeviceDemoUpdate keeps coming once a second for
                // as long as the looper runs it.
                demoHandler.postDelayed(demoRunnable, 1000);


            }
        };

        demoHandler.postDelayed(demoRunnable, 1000);


    }

    /**
     * Also sets thisDevice, which every callback passes. Before this is called, no callbacks are
     * made.
     */
    public void setDeviceListener(DeviceListener deviceListener){
        mDeviceListener = deviceListener;
        thisDevice = this;
    }

    /**
     * Compares dot-separated numeric versions and returns -1 when newFw is higher, 1 when it is
     * lower and 0 when they are equal. This is the reverse of the usual compareTo sign.
     */
    public int compareFwString(String newFw, String oldFw){
        try {
            int newFwInt = 0;
            int oldFwInt = 0;
            String[] newFwSplits = newFw.split("\\.");
            String[] oldFwSplits = oldFw.split("\\.");
            // Parts are compared only over the length the two versions share, and the first
            // difference decides the result.
            int minSize = Math.min(newFwSplits.length, oldFwSplits.length);
            int i;
            for (i = 0; i < minSize; i++) {
                if (Integer.valueOf(newFwSplits[i]) > Integer.valueOf(oldFwSplits[i]))
                    return -1;
                else if (Integer.valueOf(newFwSplits[i]) < Integer.valueOf(oldFwSplits[i])) {
                    return 1;
                }
            }
            // Past the shared parts, only the next single part of each side is compared, and a
            // missing part counts as 0. For "1.2.3" against "1.2" this compares 3 with 0 and
            // returns -1.
            if (i < newFwSplits.length)
                newFwInt = Integer.valueOf(newFwSplits[i]);
            if (i < oldFwSplits.length)
                oldFwInt = Integer.valueOf(oldFwSplits[i]);

            if (newFwInt > oldFwInt)
                return -1;
            else if (newFwInt < oldFwInt)
                return 1;
            else
                return 0;
        }catch (Exception e){
            // Any failure, such as a non-numeric part or a null argument, returns -1, the same
            // value as "newer".
            e.printStackTrace();
            Log.e(TAG, "compareFwString() - catch an error");
            return -1;
        }
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in step with Device(Parcel): a field added, removed or reordered here has to
     * change there in the same position. Bluetooth objects, the MQTT manager, handlers, the
     * listener and ignored are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (demo ? 1 : 0));
        dest.writeInt(id);
        dest.writeString(serial_number);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(ble_name);
        dest.writeInt(ble_pin);
        dest.writeString(ssid);
        dest.writeInt(wifi_pin);
        dest.writeInt(battery);
        dest.writeFloat(t_set);
        dest.writeFloat(t_ambient);
        dest.writeFloat(t_wall);
        dest.writeInt(humidity);
        dest.writeInt(season);
        dest.writeInt(eco);
        dest.writeInt(mode);
        dest.writeInt(scheduler);
        dest.writeInt(output);
        dest.writeInt(low_batt);
        dest.writeInt(language);
        dest.writeInt(pairing);
        dest.writeInt(attention);
        dest.writeInt(rssi);
        dest.writeInt(listPosition);
        dest.writeByte((byte) (writingTimestamp ? 1 : 0));
        dest.writeByte((byte) (settingName ? 1 : 0));
        dest.writeLong(lastGetLogTimestamp);
        dest.writeInt(lastSeen);
        dest.writeLong(timestamp);
        dest.writeString(serverToken);
        dest.writeLong(serverTokenExpire);
        dest.writeString(scheduler1_name);
        dest.writeString(scheduler2_name);
        dest.writeString(scheduler3_name);
        dest.writeString(scheduler4_name);
        dest.writeByte((byte) (available ? 1 : 0));
        dest.writeString(univocalToken);
        dest.writeString(localToken);
        dest.writeLong(localTokenExpire);
        dest.writeString(localBrokerAddress);
        dest.writeString(fwVersion);
        dest.writeLong(getLastFwVersionTimestamp);
        dest.writeByte((byte) (updating ? 1 : 0));
        dest.writeInt(auto_brightness);
        dest.writeInt(brightness_level);
        dest.writeLong(lastCheckUpdateTimestamp);
        dest.writeLong(lastGetSchedulersTimestamp);
        dest.writeInt(lock);
        dest.writeInt(hysteresis);
        dest.writeInt(offset_temp);
        dest.writeInt(delay);
        dest.writeInt(temp_color);
    }


    /**
     * Callbacks from the availability timer, connection, parsing and the demo loop. All of them
     * run on whichever thread called the method that fires them, except the timer and demo ones,
     * which run on the main looper.
     */
    public interface DeviceListener{
        void onDeviceAvailable(Device device);
        void onDeviceNotAvailable(Device device);
        void onDeviceDemoUpdate(Device device);
        void onDeviceConnect(Device device);
        void onDeviceWrongTimestamp(Device device);
        void onDeviceLowBattery(Device device);
        void onDeviceNotLowBattery(Device device);
        void onDeviceAttention(Device device);
    }

}
