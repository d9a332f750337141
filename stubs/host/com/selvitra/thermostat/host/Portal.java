/*
 * Stand-in for the cloud portal on the MQTT broker, written from the app's callers (MqttAction,
 * MqttActionQueue, ServerService, MqttClientManager's remote login). Every request carries a
 * message_id that the reply echoes with a status (200, or 401 / 404 / 400):
 *   v1/<sn>/req/token          univocal-token login -> {token (a JWT it signs), expire (epoch s)}
 *   v1/<sn>/req/fw/version     JWT login -> {version, dimension, description[], files[]}
 *   v1/<sn>/req/fw/download    JWT login, {version} -> {version, file: {type, data: [bytes]}}: a
 *                              Nordic legacy DFU zip (manifest.json, application.bin/.dat)
 *   v1/<sn>/req/logs/send      JWT login, {logs: [...]} -> kept per serial, acknowledged
 *   v1/<sn>/3party/req/api_key JWT login, {regenerate} -> {api_key}: 32 characters, new on regenerate
 * It knows each device's univocal token (register(), or WifiThermostat when it pairs) and checks the
 * login the request came over (HostMqttService records them; the test broker is anonymous).
 */
package com.selvitra.thermostat.host;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Portal extends BrokerClient {
    private static final String TAG = "Portal";
    private static final String JWT_USERNAME = "_JWT";
    private static final long TOKEN_LIFETIME = 3600; // seconds

    private final byte[] secret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> univocalTokens = new HashMap<>();
    private final Map<String, String> apiKeys = new HashMap<>();
    private final Map<String, List<JSONObject>> receivedLogs = new HashMap<>();

    private String fwVersion;
    private List<String> fwDescription;
    private byte[] fwZip;

    public Portal(String broker) {
        super(broker);
        random.nextBytes(secret);
        release("1.0.8", "Faster Wi-Fi reconnection", "New scheduler editor support");
    }

    /** Makes this the firmware the portal offers, building its DFU zip. */
    public synchronized Portal release(String version, String... description) {
        fwVersion = version;
        fwDescription = Arrays.asList(description);
        fwZip = buildDfuZip(version);
        Log.d(TAG, "release() - " + version + ", zip of " + fwZip.length + " bytes");
        return this;
    }

    /** The univocal token the device was paired with; the portal refuses any other. */
    public synchronized void register(String serialNumber, String univocalToken) {
        univocalTokens.put(serialNumber, univocalToken);
        Log.d(TAG, "register() - " + serialNumber);
    }

    public synchronized List<JSONObject> logs(String serialNumber) {
        List<JSONObject> logs = receivedLogs.get(serialNumber);
        return logs == null ? new ArrayList<JSONObject>() : new ArrayList<>(logs);
    }

    public synchronized String apiKey(String serialNumber) {
        return apiKeys.get(serialNumber);
    }

    public String fwVersion() {
        return fwVersion;
    }

    public Portal start() throws MqttException {
        connect("portal-" + System.nanoTime(), "v1/+/req/#", "v1/+/3party/req/#");
        Log.d(TAG, "start() - on " + broker);
        return this;
    }

    @Override
    protected void handle(String topic, String payload) {
        // v1/<sn>/req/<request> or v1/<sn>/3party/req/api_key
        String[] parts = topic.split("/", 3);
        String sn = parts[1];
        String request = parts[2];
        String replyTopic = topic.replaceFirst("/req/", "/res/");
        Log.d(TAG, "handle() - " + topic + " " + payload);
        try {
            JSONObject req = new JSONObject(payload);
            JSONObject res = new JSONObject();
            res.put("message_id", req.get("message_id"));
            synchronized (this) {
                if (request.equals("req/token")) {
                    token(sn, res);
                } else if (!jwtLoginValid(sn)) {
                    res.put("status", 401);
                } else if (request.equals("req/fw/version")) {
                    res.put("status", 200);
                    res.put("version", fwVersion);
                    res.put("dimension", fwZip.length);
                    res.put("description", new JSONArray(fwDescription));
                    res.put("files", new JSONArray().put(new JSONObject()
                            .put("name", "application.bin").put("version", fwVersion).put("size", fwZip.length)));
                } else if (request.equals("req/fw/download")) {
                    download(req.optString("version"), res);
                } else if (request.equals("req/logs/send")) {
                    JSONArray logs = req.getJSONArray("logs");
                    if (!receivedLogs.containsKey(sn)) receivedLogs.put(sn, new ArrayList<JSONObject>());
                    for (int i = 0; i < logs.length(); i++) receivedLogs.get(sn).add(logs.getJSONObject(i));
                    res.put("status", 200);
                    Log.d(TAG, "handle() - " + logs.length() + " logs from " + sn + ", " + receivedLogs.get(sn).size() + " in all");
                } else if (request.equals("3party/req/api_key")) {
                    if (req.optBoolean("regenerate") || !apiKeys.containsKey(sn)) apiKeys.put(sn, newApiKey());
                    res.put("status", 200);
                    res.put("api_key", apiKeys.get(sn));
                } else {
                    res.put("status", 404);
                }
            }
            String text = res.toString();
            client.publish(replyTopic, text.getBytes(StandardCharsets.UTF_8), 1, false);
            Log.d(TAG, "handle() - " + replyTopic + " " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
        } catch (Exception e) {
            Log.d(TAG, "handle() - " + topic + " failed: " + e);
        }
    }

    /** Univocal-token login: the latest login under the serial number must carry the paired token. */
    private void token(String sn, JSONObject res) throws Exception {
        String known = univocalTokens.get(sn);
        String presented = HostMqttService.lastPassword(sn);
        if (known == null || !known.equals(presented)) {
            Log.d(TAG, "token() - refused for " + sn);
            res.put("status", 401);
            return;
        }
        long expire = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME;
        res.put("status", 200);
        res.put("token", jwt(sn, expire));
        res.put("expire", expire);
    }

    /** JWT login: some login as _JWT must carry a token this portal signed for the serial and still valid. */
    private boolean jwtLoginValid(String sn) {
        for (String token : HostMqttService.passwords(JWT_USERNAME)) {
            if (jwtValidFor(token, sn)) return true;
        }
        Log.d(TAG, "jwtLoginValid() - no valid JWT login for " + sn);
        return false;
    }

    private void download(String version, JSONObject res) throws Exception {
        if (!version.equals(fwVersion)) {
            res.put("status", 404);
            return;
        }
        JSONArray data = new JSONArray();
        for (byte b : fwZip) data.put(b & 0xFF);
        res.put("status", 200);
        res.put("version", fwVersion);
        res.put("file", new JSONObject().put("type", "Buffer").put("data", data));
    }

    private String jwt(String sn, long expire) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(new JSONObject().put("sn", sn).put("exp", expire).toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + body + "." + b64.encodeToString(sign(header + "." + body));
    }

    private boolean jwtValidFor(String token, String sn) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3) return false;
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (!Arrays.equals(signature, sign(parts[0] + "." + parts[1]))) return false;
            JSONObject body = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return body.getString("sn").equals(sn) && body.getLong("exp") > System.currentTimeMillis() / 1000;
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private String newApiKey() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 32; i++) key.append(chars.charAt(random.nextInt(chars.length())));
        return key.toString();
    }

    /**
     * A Nordic legacy-DFU application package: manifest.json naming application.bin and its init
     * packet application.dat (device type/revision 0xFFFF, application version 0xFFFFFFFF, one
     * SoftDevice requirement 0xFFFE, CRC-16/CCITT of the image). The image is placeholder bytes.
     */
    public static byte[] buildDfuZip(String version) {
        byte[] bin = new byte[1024];
        byte[] label = ("SELVITRA THERMOSTAT FIRMWARE " + version).getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bin.length; i++) bin[i] = i < label.length ? label[i] : (byte) (i * 7);
        int crc = crc16(bin);
        byte[] dat = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                0x01, 0x00, (byte) 0xFE, (byte) 0xFF, (byte) crc, (byte) (crc >> 8) };
        String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\",\"dat_file\":\"application.dat\","
                + "\"init_packet_data\":{\"application_version\":4294967295,\"device_revision\":65535,\"device_type\":65535,"
                + "\"firmware_crc16\":" + crc + ",\"softdevice_req\":[65534]}},\"dfu_version\":0.5}}";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("application.bin"));
            zip.write(bin);
            zip.putNextEntry(new ZipEntry("application.dat"));
            zip.write(dat);
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-16/CCITT (start FFFF), as Nordic's init packets carry it; the bootloader (BleThermostat) checks it. */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc = ((crc >>> 8) | (crc << 8)) & 0xFFFF;
            crc ^= b & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return crc & 0xFFFF;
    }
}
