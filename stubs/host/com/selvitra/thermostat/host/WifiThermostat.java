/*
 * Stand-in for a Wi-Fi thermostat (device type 1) on the MQTT broker, written from the app's callers
 * (MqttClientManager, MqttClientAction, ConnectService, Device.parseMeasurements / parseSchedulers,
 * DeviceLog). It answers the local topics v1/req/<request> -> v1/res/<request> and the remote ones
 * v1/<sn>/remote/req/<request> -> v1/<sn>/remote/res/<request> (v2/ for get/logs too); each reply
 * echoes message_id with status 200, or 400 / 401 / 403 when it refuses:
 *   unitoken (local, PIN login, pairing mode) -> {token}: a univocal token it makes and remembers
 *   token (local, univocal-token login) -> {token, expire}: a local token it makes and remembers
 *   set/time, set/setpoint, set/mode, set/eco, set/scheduler, set/name, set/config, set/schedulers
 *   get/info, get/config, get/schedulers (384 bytes as hex), get/logs ({num_logs} -> n replies
 *   {log_count "i/n", logs: [8-byte records as hex], timestamp in the first}), upgrade ({files})
 * and req/measurements, answered with a measurements message on v1/measurements and
 * v1/<sn>/remote/measurements, as it also publishes whenever its state changes and every 20 s
 * (the app marks a device unavailable after 30 s without measurements, Device.AVAILABLE_TIMEOUT).
 * It keeps its own state: a room whose temperature follows the heating output in 15-minute steps,
 * the log history those steps leave (starting 48 hours back), its schedulers and its clock;
 * damageSchedulers() plays a damaged schedulers memory for get/schedulers.
 * The PIN and univocal-token logins are checked against HostMqttService's record of logins.
 * The local topics carry no serial number (each thermostat is its own local broker), so run one
 * thermostat at a time on a shared test broker when the local topics are in use.
 */
package com.selvitra.thermostat.host;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class WifiThermostat extends BrokerClient {
    private static final String TAG = "WifiThermostat";
    private static final long STEP = 15 * 60;            // seconds between log records
    private static final int HISTORY_HOURS = 48;
    private static final int MAX_HISTORY = 2880;         // 30 days of records
    private static final int LOGS_PER_PACKET = 96;
    private static final long HEARTBEAT = 20;            // seconds
    private static final long LOCAL_TOKEN_LIFETIME = 24 * 3600;

    public final String serialNumber;
    public final String model;
    public final String hwVersion;
    private final int pin;
    private final SecureRandom random = new SecureRandom();

    // settings and state, temperatures in tenths of a degree
    private String name;
    private String fwVersion;
    private String ssid;
    private int tSet = 200;
    private double ambient = 17.0;                       // degrees
    private int season = 0;                              // 0 winter (heating), 1 summer
    private int eco = 0;
    private int mode = 2;                                // 0 away, 1 manual, 2 auto
    private int scheduler = 0;
    private int output = 0;
    private int language = 0;
    private int lock = 0;
    private int battery = 90;
    private boolean pairing = false;
    private int brightness = 5;
    private int sendToPortal = 1;
    private int tColor = 0x00A0FF;
    private int tOffset = 0;
    private int delay = 0;
    private int tHyst = 2;
    private byte[] schedulers = defaultSchedulers();
    private String damagedSchedulers;
    private int lastSlotTemp = -1;

    // clock: device UTC = real UTC + clockDelta; local = UTC + utcOffset
    private long clockDelta = 0;
    private int utcOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    private String country = "";
    private long simulatedUntil;                         // device UTC seconds

    private final List<byte[]> history = new ArrayList<>();      // oldest first
    private long lastRecordTime;                                 // local seconds of the newest record

    private String univocalToken;
    private String localToken;
    private long localTokenExpire;
    private Portal portal;

    public WifiThermostat(String broker, String serialNumber, String name, int pin, String model,
                          String fwVersion, String hwVersion, String ssid) {
        super(broker);
        this.serialNumber = serialNumber;
        this.name = name;
        this.pin = pin;
        this.model = model;
        this.fwVersion = fwVersion;
        this.hwVersion = hwVersion;
        this.ssid = ssid;
        // It has been running for a while: simulate the last hours, leaving their log history.
        simulatedUntil = (now() / STEP) * STEP - HISTORY_HOURS * 3600;
        advance();
    }

    /** The portal it tells the univocal token it pairs with. */
    public WifiThermostat withPortal(Portal portal) {
        this.portal = portal;
        return this;
    }

    /** Pairing mode, as after the user holds its button (mDNS flags "1"). */
    public synchronized WifiThermostat setPairing(boolean pairing) {
        this.pairing = pairing;
        Log.d(TAG, serialNumber + " pairing mode " + pairing);
        return this;
    }

    /** As if a phone had already paired with it: a new univocal token, told to the portal. */
    public synchronized String pair() {
        univocalToken = newToken();
        if (portal != null) portal.register(serialNumber, univocalToken);
        Log.d(TAG, serialNumber + " paired, univocal token " + univocalToken);
        return univocalToken;
    }

    public synchronized boolean isPairing() {
        return pairing;
    }

    public synchronized String name() {
        return name;
    }

    public synchronized float tSet() {
        return tSet / 10f;
    }

    public synchronized int mode() {
        return mode;
    }

    public synchronized int eco() {
        return eco;
    }

    public synchronized int scheduler() {
        return scheduler;
    }

    /** A damaged schedulers memory: get/schedulers answers this hex until set/schedulers rewrites it. */
    public synchronized WifiThermostat damageSchedulers(String hex) {
        damagedSchedulers = hex;
        return this;
    }

    public synchronized String fwVersion() {
        return fwVersion;
    }

    public synchronized String univocalToken() {
        return univocalToken;
    }

    public WifiThermostat start() throws MqttException {
        String remote = serialNumber + "/remote/req/#";
        connect("thermostat-" + serialNumber + "-" + System.nanoTime(), "v1/req/#", "v2/req/#", "v1/" + remote, "v2/" + remote);
        worker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                publishMeasurements();
            }
        }, HEARTBEAT, HEARTBEAT, TimeUnit.SECONDS);
        Log.d(TAG, "start() - " + serialNumber + " on " + broker);
        return this;
    }

    @Override
    protected void handle(String topic, String payload) {
        boolean local = topic.startsWith("v1/req/") || topic.startsWith("v2/req/");
        String marker = local ? "/req/" : "/remote/req/";
        String request = topic.substring(topic.indexOf(marker) + marker.length());
        String replyTopic = topic.substring(0, topic.indexOf(marker)) + marker.replace("req", "res") + request;
        Log.d(TAG, serialNumber + " handle() - " + topic + " " + payload);
        try {
            JSONObject req = new JSONObject(payload);
            if (request.equals("measurements")) {
                publishMeasurements();
                return;
            }
            if (request.equals("get/logs")) {
                sendLogs(replyTopic, req);
                return;
            }
            JSONObject res = new JSONObject();
            res.put("message_id", req.get("message_id"));
            boolean changed;
            synchronized (this) {
                advance();
                String before = state();
                res.put("status", answer(request, local, req, res));
                changed = !state().equals(before);
            }
            publish(replyTopic, res);
            if (changed) publishMeasurements();
        } catch (Exception e) {
            Log.d(TAG, serialNumber + " handle() - " + topic + " failed: " + e);
        }
    }

    /** Applies one request, fills the reply and returns its status. */
    private int answer(String request, boolean local, JSONObject req, JSONObject res) throws Exception {
        switch (request) {
            case "unitoken":
                if (!local) return 404;
                if (!pairing) return 403;
                String pinLogin = String.format("%04d", pin);
                if (!(pinLogin + pinLogin + pinLogin + pinLogin).equals(HostMqttService.lastPassword(serialNumber))) return 401;
                pair();
                pairing = false;
                res.put("token", univocalToken);
                return 200;
            case "token":
                if (!local) return 404;
                if (univocalToken == null || !univocalToken.equals(HostMqttService.lastPassword(serialNumber))) return 401;
                localToken = newToken();
                localTokenExpire = now() + LOCAL_TOKEN_LIFETIME;
                res.put("token", localToken);
                res.put("expire", localTokenExpire);
                return 200;
            case "set/time":
                if (!local) return 404;
                clockDelta = req.getLong("timestamp") - System.currentTimeMillis() / 1000;
                utcOffset = req.getInt("offset") * 60;
                country = req.optString("country", country);
                return 200;
            case "set/setpoint":
                int t = req.getInt("t_set");
                if (t < 50 || t > 350) return 400;
                tSet = t;
                break;
            case "set/mode":
                int m = req.getInt("mode");
                if (m < 0 || m > 3) return 400;
                mode = m;
                break;
            case "set/eco":
                int e = req.getInt("eco");
                if (e != 0 && e != 1) return 400;
                eco = e;
                break;
            case "set/scheduler":
                int s = req.getInt("scheduler");
                if (s < 0 || s > 3) return 400;
                scheduler = s;
                lastSlotTemp = -1;
                break;
            case "set/name":
                String n = req.getString("name");
                if (n.isEmpty() || n.length() > 32) return 400;
                name = n;
                break;
            case "get/info":
                res.put("name", name).put("fw_version", fwVersion).put("hw_version", hwVersion).put("model", model);
                return 200;
            case "get/config":
                res.put("season", season).put("language", language).put("send_to_portal", sendToPortal).put("ssid", ssid)
                        .put("brightness_level", brightness).put("lock", lock).put("t_color", String.format("%06X", tColor))
                        .put("t_offset", tOffset).put("delay", delay).put("t_hyst", tHyst);
                return 200;
            case "set/config":
                season = req.getInt("season") == 1 ? 1 : 0;
                language = req.getInt("language");
                sendToPortal = req.getInt("send_to_portal");
                brightness = req.getInt("brightness_level");
                lock = req.optInt("lock", lock);
                if (req.has("t_color")) tColor = Integer.parseInt(req.getString("t_color"), 16);
                tOffset = req.optInt("t_offset", tOffset);
                delay = req.optInt("delay", delay);
                tHyst = req.optInt("t_hyst", tHyst);
                break;
            case "get/schedulers":
                res.put("schedulers", damagedSchedulers != null ? damagedSchedulers : hex(schedulers));
                return 200;
            case "set/schedulers":
                byte[] block = unhex(req.getString("schedulers"));
                if (block == null || !validSchedulers(block)) return 400;
                schedulers = block;
                damagedSchedulers = null;
                lastSlotTemp = -1;
                break;
            case "upgrade":
                JSONArray files = req.getJSONArray("files");
                if (files.length() == 0 || !files.getJSONObject(0).has("version")) return 400;
                fwVersion = files.getJSONObject(0).getString("version");
                Log.d(TAG, serialNumber + " upgraded to " + fwVersion);
                return 200;
            default:
                return 404;
        }
        regulate();
        return 200;
    }

    // ---- measurements and logs ----

    private void publishMeasurements() {
        JSONObject m;
        synchronized (this) {
            advance();
            try {
                m = new JSONObject().put("name", name).put("t_set", tSet).put("t_wall", tWall()).put("t_ambient", tAmbient())
                        .put("humidity", humidity()).put("season", season).put("eco", eco).put("mode", mode)
                        .put("scheduler", scheduler).put("output", output).put("low_battery", battery < 15 ? 1 : 0)
                        .put("language", language).put("pairing", pairing ? 1 : 0).put("attention", 0)
                        .put("timestamp", now());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        publish("v1/measurements", m);
        publish("v1/" + serialNumber + "/remote/measurements", m);
    }

    private void sendLogs(String replyTopic, JSONObject req) throws Exception {
        List<String> records = new ArrayList<>();
        long newest;
        synchronized (this) {
            advance();
            int wanted = Math.min(req.optInt("num_logs", LOGS_PER_PACKET), history.size());
            for (int i = history.size() - 1; i >= history.size() - wanted; i--) records.add(hex(history.get(i)));
            newest = lastRecordTime;
        }
        int packets = Math.max(1, (records.size() + LOGS_PER_PACKET - 1) / LOGS_PER_PACKET);
        for (int i = 0; i < packets; i++) {
            JSONObject res = new JSONObject().put("message_id", req.get("message_id")).put("status", 200)
                    .put("log_count", (i + 1) + "/" + packets);
            if (i == 0) res.put("timestamp", newest);
            JSONArray logs = new JSONArray();
            for (int j = i * LOGS_PER_PACKET; j < Math.min(records.size(), (i + 1) * LOGS_PER_PACKET); j++) logs.put(records.get(j));
            res.put("logs", logs);
            publish(replyTopic, res);
        }
        Log.d(TAG, serialNumber + " sendLogs() - " + records.size() + " records in " + packets + " packets");
    }

    private void publish(String topic, JSONObject json) {
        try {
            client.publish(topic, json.toString().getBytes(StandardCharsets.UTF_8), 1, false);
            String text = json.toString();
            Log.d(TAG, serialNumber + " publish() - " + topic + " " + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
        } catch (MqttException e) {
            Log.d(TAG, serialNumber + " publish() - " + topic + " failed: " + e);
        }
    }

    // ---- the room and the regulator ----

    /** Runs the room in 15-minute steps up to now, leaving one log record per step. */
    private void advance() {
        while (simulatedUntil + STEP <= now()) {
            simulatedUntil += STEP;
            followScheduler(simulatedUntil);
            regulate();
            double outdoor = season == 0 ? 8.0 : 30.0;
            double heatingOrCooling = output == 1 ? (season == 0 ? 0.5 : -0.5) : 0;
            ambient += heatingOrCooling + (outdoor - ambient) * 0.02;
            regulate();
            history.add(record());
            if (history.size() > MAX_HISTORY) history.remove(0);
            lastRecordTime = simulatedUntil + utcOffset;
        }
        followScheduler(now());
        regulate();
    }

    /** In auto mode the set-point follows the active scheduler when its time slot changes. */
    private void followScheduler(long utc) {
        if (mode != 2) return;
        int slotTemp = slotTemperature(utc);
        if (slotTemp >= 0 && slotTemp != lastSlotTemp) {
            tSet = slotTemp;
            lastSlotTemp = slotTemp;
        }
    }

    private void regulate() {
        int target = mode == 0 ? (season == 0 ? 70 : 350) : tSet;
        if (eco == 1 && mode != 0) target += season == 0 ? -30 : 30;
        int t = tAmbient();
        if (season == 0) output = t < target ? 1 : (t >= target + tHyst ? 0 : output);
        else output = t > target ? 1 : (t <= target - tHyst ? 0 : output);
    }

    /** Temperature in tenths of the active scheduler's last event before this local time, or -1. */
    private int slotTemperature(long utc) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis((utc + utcOffset) * 1000);
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;     // 0 = Sunday, as SchedulerDay numbers them
        int slot = cal.get(Calendar.HOUR_OF_DAY) * 4 + cal.get(Calendar.MINUTE) / 15;
        int best = -1;
        int bestTime = -1;
        for (int d = 0; d < 7 && best < 0; d++) {        // before today's first event: the last one of an earlier day
            int dayIndex = (day - d + 7) % 7;
            int base = scheduler * 96 + 12 + dayIndex * 12;
            for (int e = 0; e < 6; e++) {
                int time = schedulers[base + e * 2 + 1];
                if (time == 99 || (d == 0 && time > slot)) continue;
                if (time > bestTime) {
                    bestTime = time;
                    best = (schedulers[base + e * 2] & 0xFF) * 5;
                }
            }
            bestTime = -1;
        }
        return best;
    }

    /** One log record as DeviceLog reads it. */
    private byte[] record() {
        int tAmb = tAmbient();
        int wallHalf = Math.max(0, Math.min(127, tWall() / 5));
        int setHalf = tSet / 5;
        int flags = season | eco << 1 | lock << 2 | (mode & 3) << 3 | (scheduler & 3) << 5 | output << 8
                | (battery < 15 ? 1 : 0) << 10 | (pairing ? 1 : 0) << 14;
        return new byte[] { (byte) tAmb, (byte) (wallHalf << 1 | (tAmb >> 8 & 1)), (byte) setHalf, (byte) (setHalf >> 8),
                (byte) flags, (byte) (flags >> 8), (byte) humidity(), (byte) battery };
    }

    private int tAmbient() {
        return (int) Math.round(ambient * 10) + tOffset;
    }

    private int tWall() {
        return tAmbient() - (season == 0 ? 15 : -10);
    }

    private int humidity() {
        return (int) Math.max(20, Math.min(80, Math.round(70 - ambient)));
    }

    private long now() {
        return System.currentTimeMillis() / 1000 + clockDelta;
    }

    private String state() {
        return name + tSet + mode + eco + scheduler + season + output + language + pairing + tAmbient();
    }

    // ---- schedulers: 4 x (12-byte name + 7 days x 6 x [temperature in half degrees, 15-minute slot; 99 = empty]) ----

    private static byte[] defaultSchedulers() {
        byte[] block = new byte[384];
        String[] names = { "Home", "Office", "Weekend", "Holiday" };
        for (int s = 0; s < 4; s++) {
            byte[] n = names[s].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(n, 0, block, s * 96, n.length);
            for (int d = 0; d < 7; d++) {
                boolean weekend = d == 0 || d == 6;
                int[][] events = s == 3 ? new int[][] { { 32, 0 } }                              // 16.0 all day
                        : weekend || s == 2 ? new int[][] { { 42, 32 }, { 36, 92 } }             // 08:00 21.0, 23:00 18.0
                        : new int[][] { { 41, 26 }, { 34, 34 }, { 41, 70 }, { 34, 90 } };        // 06:30, 08:30, 17:30, 22:30
                int base = s * 96 + 12 + d * 12;
                for (int e = 0; e < 6; e++) {
                    block[base + e * 2] = (byte) (e < events.length ? events[e][0] : 0);
                    block[base + e * 2 + 1] = (byte) (e < events.length ? events[e][1] : 99);
                }
            }
        }
        return block;
    }

    private static boolean validSchedulers(byte[] block) {
        if (block.length != 384) return false;
        for (int s = 0; s < 4; s++) {
            for (int i = 0; i < 42; i++) {
                int temp = block[s * 96 + 12 + i * 2] & 0xFF;
                int time = block[s * 96 + 12 + i * 2 + 1] & 0xFF;
                if (time != 99 && (time > 96 || temp > 102)) return false;
            }
        }
        return true;
    }

    private String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static byte[] unhex(String s) {
        if (s.length() % 2 != 0) return null;
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }
}
