/*
 * Stand-in for a Selvitra BLE thermostat (XILON-T100 / XILON-T102) on Robolectric's Bluetooth
 * shadows, written from the app's callers (BluetoothService, BLEaction, BLEoperation,
 * ServicesManager, Device.parseAdvertising/parseSchedulers/parseLogs). It keeps its own state and
 * computes every answer from it.
 *
 * - advertise(): one scan result (manufacturer 0x055F, the 12 bytes Device.parseAdvertising reads)
 *   to each scan the app has running. Robolectric's addScanResult is not used: its startScan
 *   replays results only through a non-empty filter list, and the app scans with an empty one.
 * - GATT: connectGatt() to its address is caught by ShadowBluetoothDevice's connection
 *   interceptor. The app's BluetoothGattCallback is wrapped (a Link), so that each discovery,
 *   read, write and descriptor write ShadowBluetoothGatt reports is answered by this device, and
 *   the answer reaches the app later on the main looper. Written values are never replaced
 *   (BLEaction checks the written array by reference).
 * - PIN (bbcc): default until the first write sets it; reads FF FF while default, and in pairing
 *   mode once a PIN write has been accepted (the app reads FF FF as the pairing's verdict: accepted).
 *   A write that does not match a set PIN is refused (GATT_WRITE_NOT_PERMITTED). bbee gives the 20-byte
 *   univocal token in a connection opened by an accepted PIN write in pairing mode (the pairing
 *   sequence), else the 13 settings bytes (the getSettings sequence). Pairing mode ends when the
 *   connection that took the token closes.
 * - DFU: CCCD on the legacy control point 1531 (service 1530), then [01 04]: the device drops the
 *   link (status 19) and "reboots" into its bootloader at bootloaderAddress() (MAC+1), where it
 *   advertises as "DfuTarg" and no longer answers at its own address.
 * - The bootloader: a Nordic legacy DFU bootloader as Nordic's DFU library drives it, at MAC+1 with
 *   GAP, GATT and the DFU service 1530 (control point 1531 with notifications, packet 1532; no
 *   version characteristic 1534, so the library takes it for a bootloader by its 3 services).
 *   Control point: [01 mode] start, then the image sizes (SD, BL, app; or the app's alone) on the
 *   packet -> [10 01 status]; [02 00] init packet on the packet, [02 01] -> [10 02 status];
 *   [08 n] a packet receipt notification [11 bytes] every n packets; [03] receive the image ->
 *   [10 03 status] when all bytes are in; [04] validate: CRC-16/CCITT of the image against the
 *   init packet's last 2 bytes -> [10 04 status]; [05] activate and reset, [06] reset: the link
 *   drops and the device runs its application again, after [05] with the new image, whose version
 *   is the one in its label ("... FIRMWARE x.y.z", as the portal's zips have). dfuImage holds the
 *   last image activated.
 *
 * Use: new BleThermostat(address, name, serial, "XILON-T100"), after Bluetooth is enabled;
 * set its public fields (pin, tAmbient, battery, clockSkew ...), pairingMode(true), advertise()
 * whenever the app should hear from it, recordLog() to add history; read its fields back.
 */
package com.selvitra.thermostat.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps one device's state in public fields and serves it by two paths. advertise builds the scan
 * record from that state on each call. Each connectGatt to the device or bootloader address
 * reaches onConnectGatt, which wraps the app's callback in a Link. A Link holds one connection's
 * own state: authentication, enabled notifications, and pending logs or drop. pin, pairingMode,
 * inBootloader and the DFU fields are shared by all connections. Answers and notifications are
 * posted to the main looper, so the app sees them only when that looper runs.
 */
public class BleThermostat {
    private static final String TAG = "BleThermostat";

    public static final int MANUFACTURER_ID = 0x055F;
    public static final int DEFAULT_PIN = 0xFFFF;
    private static final int LOG_PERIOD = 15 * 60;      // s between log records
    private static final int STATUS_REMOTE_TERMINATED = 19;

    private static final UUID GAP = sig(0x1800), DIS = sig(0x180A), BATTERY = sig(0x180F), CCCD = sig(0x2902);
    private static final UUID THERMO = UUID.fromString("0000abcd-1212-efde-1523-785fef13d123");
    private static final UUID DFU = dfu(0x1530), DFU_CONTROL_POINT = dfu(0x1531), DFU_PACKET = dfu(0x1532), GATT = sig(0x1801);
    /** What the bootloader's packet characteristic receives next. */
    private static final int DFU_IDLE = 0, DFU_SIZES = 1, DFU_INIT = 2, DFU_IMAGE = 3;
    private static final int DFU_SUCCESS = 1, DFU_INVALID_STATE = 2, DFU_NOT_SUPPORTED = 3, DFU_DATA_SIZE_EXCEEDS_LIMIT = 4,
            DFU_CRC_ERROR = 5;
    private static final UUID LOGS = thermo(0xBBDD);

    // identity
    public final String address;
    public final String serial, model;
    public String fwVersion = "1.0.6", hwVersion = "1.0";
    private final String factoryName;

    // state (reset by a factory reset, except battery, clock and log history)
    public String name;
    public int pin;
    public boolean pairingMode;
    public float tSet, tAmbient = 19.5f, tWall = 19.0f;
    public int humidity = 48, battery = 90, rssi = -60;
    public int season, eco, lock, mode, scheduler;
    /** [0] offset, [1] hysteresis, [2] delay, [3] brightness, [5] language, [10-12] RGB. */
    public byte[] settings;
    public byte[] schedulers;
    public byte[] phones;
    /** 8-byte records, newest first, one every LOG_PERIOD; the newest is at lastLogTime. */
    public final List<byte[]> logs = new ArrayList<>();
    public long lastLogTime;
    /** The device clock minus the phone's local clock, in seconds. */
    public long clockSkew;
    public boolean inBootloader;
    /** The bootloader: what it was told and has received; dfuImage is the last image activated. */
    private int dfuPhase, dfuSizesLength, dfuImageSize, dfuPrn, dfuPackets;
    private final ByteArrayOutputStream dfuInit = new ByteArrayOutputStream(), dfuReceived = new ByteArrayOutputStream();
    public byte[] dfuImage;

    private final Handler main = new Handler(Looper.getMainLooper());

    public BleThermostat(String address, String name, String serial, String model) {
        this.address = address;
        this.factoryName = name;
        this.serial = serial;
        this.model = model;
        factoryReset();
        lastLogTime = localNow() / LOG_PERIOD * LOG_PERIOD - 8 * LOG_PERIOD;
        for (int i = 0; i < 8; i++) recordLog();
        shadowOf(remoteDevice(address)).setGattConnectionInterceptor(this::onConnectGatt);
        shadowOf(remoteDevice(bootloaderAddress())).setGattConnectionInterceptor(this::onConnectGatt);
    }

    public BleThermostat pairingMode(boolean on) {
        pairingMode = on;
        return this;
    }

    /** Delivers one advertisement to each scan the app runs. */
    public BleThermostat advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            Log.d(TAG, "advertise() - Bluetooth is off");
            return this;
        }
        BluetoothDevice device = remoteDevice(inBootloader ? bootloaderAddress() : address);
        shadowOf(device).setName(inBootloader ? "DfuTarg" : name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingPacket()), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanCallback() == null || !matches(scan.scanFilters(), result)) continue;
            Log.d(TAG, "advertise() - " + device.getAddress() + " " + hex(advertisingData()));
            main.post(() -> scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
        return this;
    }

    /** Appends a log record of the present state, LOG_PERIOD after the last one. */
    public void recordLog() {
        lastLogTime += LOG_PERIOD;
        logs.add(0, new byte[] { (byte) ambient(), (byte) (wall() << 1 | ambient() >> 8), (byte) halfSet(),
                (byte) (halfSet() >> 8), (byte) flags(), (byte) (flags() >> 8), (byte) humidity, (byte) battery });
    }

    public void factoryReset() {
        name = factoryName;
        pin = DEFAULT_PIN;
        tSet = 20.0f;
        season = eco = lock = scheduler = 0;
        mode = 1;
        settings = new byte[] { 0, 2, 0, 5, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
        schedulers = defaultSchedulers();
        phones = new byte[190];
        shadowOf(remoteDevice(address)).setName(name);
    }

    /** The 40 hex characters the app stores as the univocal token. */
    public String token() {
        return hex(tokenBytes());
    }

    public String bootloaderAddress() {
        String hex = String.format("%012X", (Long.parseLong(address.replace(":", ""), 16) + 1) & 0xFFFFFFFFFFFFL);
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    /** The status byte that control writes with code 00 set. */
    public int status() {
        return season | eco << 1 | lock << 2 | mode << 3 | scheduler << 5;
    }

    // --- advertising

    /** The 12 manufacturer bytes: t_set, t_ambient + t_wall, humidity, flags, time or name check. */
    byte[] advertisingData() {
        byte[] a = new byte[12];
        a[0] = (byte) halfSet();
        a[1] = (byte) (halfSet() >> 8);
        a[2] = (byte) ambient();
        a[3] = (byte) (wall() << 1 | ambient() >> 8);
        a[4] = (byte) humidity;
        a[5] = (byte) (humidity >> 8);
        a[6] = (byte) flags();
        a[7] = (byte) (flags() >> 8);
        if (pairingMode) {
            // in pairing mode the name's first 4 bytes (XOR key 00 00 00 00) prove it is a Xilon
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(n, 0, a, 8, Math.min(4, n.length));
        } else {
            putLe32(a, 8, localNow());
        }
        return a;
    }

    private byte[] advertisingPacket() {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(new byte[] { 2, 0x01, 0x06 }, 0, 3);
        byte[] n = (inBootloader ? "DfuTarg" : name).getBytes(StandardCharsets.UTF_8);
        p.write(n.length + 1);
        p.write(0x09);
        p.write(n, 0, n.length);
        if (!inBootloader) {
            p.write(15);
            p.write(0xFF);
            p.write(MANUFACTURER_ID & 0xFF);
            p.write(MANUFACTURER_ID >> 8);
            p.write(advertisingData(), 0, 12);
        }
        return p.toByteArray();
    }

    /** Bits: 0 season, 1 eco, 2 lock, 3-4 mode, 5-6 scheduler, 8 output, 10 low battery, 12-13 language, 14 pairing. */
    private int flags() {
        int output = (season == 0 ? tAmbient < tSet : tAmbient > tSet) && mode != 0 ? 1 : 0;
        return status() | output << 8 | (battery < 20 ? 1 : 0) << 10 | (settings[5] & 3) << 12 | (pairingMode ? 1 : 0) << 14;
    }

    private int halfSet() { return Math.round(tSet * 2); }
    private int ambient() { return Math.round(tAmbient * 10) & 0x1FF; }
    private int wall() { return Math.round(tWall * 2) & 0x7F; }

    // --- GATT

    /** ShadowBluetoothDevice calls this on each connectGatt() to this address or the bootloader's. */
    private void onConnectGatt(BluetoothGatt gatt) {
        String to = gatt.getDevice().getAddress();
        boolean bootloader = to.equals(bootloaderAddress());
        if (inBootloader != bootloader) {
            Log.d(TAG, "connectGatt() - " + to + " does not answer: " + (inBootloader ? "in the bootloader" : "running"));
            // A connection to the address that is not running gets no callback at all. Android
            // would report the failed connection to the app after its timeout.
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback()));
        for (BluetoothGattService service : bootloader ? bootloaderServices() : services()) shadow.addDiscoverableService(service);
        Log.d(TAG, "connectGatt() - " + to);
        // Every callback here runs on the main looper, and only once it is idled. Android calls
        // BluetoothGattCallback on a binder thread unless connectGatt was given a Handler, so
        // threading and timing differ from a phone.
        main.post(() -> shadow.notifyConnection(to));
    }

    private static List<BluetoothGattService> services() {
        int r = BluetoothGattCharacteristic.PROPERTY_READ, w = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int n = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        return Arrays.asList(
                service(GAP, 0x2A00, r),
                service(DIS, 0x2A24, r, 0x2A25, r, 0x2A26, r, 0x2A27, r),
                service(BATTERY, 0x2A19, r | n),
                service(THERMO, 0xBCDE, r | w, 0xA0B1, w, 0xA0C0, r | w, 0xBBCC, r | w, 0xBBBB, w, 0xBBDD, n,
                        0xBBEE, r, 0xA1CF, r | w, 0xA7D9, w),
                service(DFU, 0x1531, w | n));
    }

    private static List<BluetoothGattService> bootloaderServices() {
        return Arrays.asList(service(GAP, 0x2A00, BluetoothGattCharacteristic.PROPERTY_READ), service(GATT),
                service(DFU, 0x1531, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        0x1532, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
    }

    /** What a read of this characteristic gives, or null when the device refuses it. */
    private byte[] read(Link link, UUID uuid) {
        switch (shortId(uuid)) {
            case 0x2A00: return (inBootloader ? "DfuTarg" : name).getBytes(StandardCharsets.UTF_8);
            case 0x2A24: return model.getBytes(StandardCharsets.US_ASCII);
            case 0x2A25: return serial.getBytes(StandardCharsets.US_ASCII);
            case 0x2A26: return fwVersion.getBytes(StandardCharsets.US_ASCII);
            case 0x2A27: return hwVersion.getBytes(StandardCharsets.US_ASCII);
            case 0x2A19: return new byte[] { (byte) battery };
            case 0xBCDE: return new byte[] { (byte) halfSet() };
            case 0xA0C0: return schedulers.clone();
            case 0xA1CF: return phones.clone();
            case 0xBBCC:
                if (link.authenticated && pairingMode) return new byte[] { (byte) 0xFF, (byte) 0xFF };
                return link.authenticated || pin == DEFAULT_PIN ? new byte[] { (byte) pin, (byte) (pin >> 8) } : null;
            case 0xBBEE:
                if (link.authenticated && pairingMode) {
                    link.tokenGiven = true;
                    return tokenBytes();
                }
                return settings.clone();
            default: return null;
        }
    }

    /** Applies a write; returns its GATT status. */
    private int write(Link link, UUID uuid, byte[] v) {
        switch (shortId(uuid)) {
            case 0xBBCC:
                if (v.length != 2) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
                int written = (v[0] & 0xFF) | (v[1] & 0xFF) << 8;
                if (pin != DEFAULT_PIN && written != pin && !link.authenticated) {
                    Log.d(TAG, "write PIN - wrong PIN " + written);
                    return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
                }
                pin = written;
                link.authenticated = true;
                return BluetoothGatt.GATT_SUCCESS;
            case 0xBCDE:
                if (v.length != 1) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
                tSet = (v[0] & 0xFF) / 2.0f;
                return BluetoothGatt.GATT_SUCCESS;
            case 0xA0B1:
                return control(link, v);
            case 0xA0C0:
                if (v.length != 384) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
                schedulers = v.clone();
                return BluetoothGatt.GATT_SUCCESS;
            case 0xBBBB:
                if (v.length != 4) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
                clockSkew = ((v[0] & 0xFFL) | (v[1] & 0xFFL) << 8 | (v[2] & 0xFFL) << 16 | (v[3] & 0xFFL) << 24) - phoneLocalNow();
                return BluetoothGatt.GATT_SUCCESS;
            case 0xA1CF:
                if (v.length != 190) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
                phones = v.clone();
                return BluetoothGatt.GATT_SUCCESS;
            case 0xA7D9:
                name = new String(v, StandardCharsets.UTF_8);
                return BluetoothGatt.GATT_SUCCESS;
            case 0x1531:
                if (v.length != 2 || v[0] != 0x01 || v[1] != 0x04 || !link.notifying.contains(DFU_CONTROL_POINT))
                    return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                link.dropping = true;
                return BluetoothGatt.GATT_SUCCESS;
            default:
                return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
        }
    }

    /** The bootloader's control point 1531 and packet 1532. */
    private synchronized int bootloaderWrite(Link link, UUID uuid, byte[] v) {
        if (uuid.equals(DFU_PACKET)) {
            dfuPacket(link, v);
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (!uuid.equals(DFU_CONTROL_POINT) || v.length == 0) return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
        int op = v[0] & 0xFF;
        Log.d(TAG, "DFU - op code " + hex(v));
        switch (op) {
            case 0x01:  // start: the sizes follow on the packet (v1: the application's alone)
                if (v.length > 1 && v[1] != 0x04) {
                    dfuRespond(link, op, DFU_NOT_SUPPORTED);     // only an application update
                    break;
                }
                dfuPhase = DFU_SIZES;
                dfuSizesLength = v.length > 1 ? 12 : 4;
                dfuImageSize = 0;
                dfuImage = null;
                break;
            case 0x02:  // init packet: [02 00] start, [02 01] complete
                if (v.length > 1 && v[1] == 0x01) {
                    dfuPhase = DFU_IDLE;
                    dfuRespond(link, op, dfuInit.size() >= 2 ? DFU_SUCCESS : DFU_INVALID_STATE);
                } else {
                    dfuInit.reset();
                    dfuPhase = DFU_INIT;
                }
                break;
            case 0x08:  // packet receipt notifications every n packets
                dfuPrn = v.length >= 3 ? (v[1] & 0xFF) | (v[2] & 0xFF) << 8 : 0;
                break;
            case 0x03:  // receive the image
                dfuReceived.reset();
                dfuPackets = 0;
                dfuPhase = dfuImageSize > 0 ? DFU_IMAGE : DFU_IDLE;
                if (dfuPhase == DFU_IDLE) dfuRespond(link, op, DFU_INVALID_STATE);
                break;
            case 0x04:  // validate
                byte[] init = dfuInit.toByteArray();
                boolean complete = dfuReceived.size() == dfuImageSize && init.length >= 2;
                boolean crcOk = complete && Portal.crc16(dfuReceived.toByteArray()) == ((init[init.length - 2] & 0xFF) | (init[init.length - 1] & 0xFF) << 8);
                if (crcOk) dfuImage = dfuReceived.toByteArray();
                dfuRespond(link, op, !complete ? DFU_INVALID_STATE : crcOk ? DFU_SUCCESS : DFU_CRC_ERROR);
                break;
            case 0x05:  // activate and reset
            case 0x06:  // reset
                if (op == 0x05 && dfuImage != null) {
                    String version = imageVersion(dfuImage);
                    if (version != null) fwVersion = version;
                    Log.d(TAG, "DFU - activates the new image, firmware " + fwVersion);
                }
                dfuPhase = DFU_IDLE;
                link.dropping = true;
                break;
            default:
                dfuRespond(link, op, DFU_NOT_SUPPORTED);
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** A write to the packet characteristic: image sizes, init packet or image, as the phase says. */
    private void dfuPacket(Link link, byte[] v) {
        if (dfuPhase == DFU_SIZES) {
            dfuPhase = DFU_IDLE;
            if (v.length != dfuSizesLength) {
                dfuRespond(link, 0x01, DFU_NOT_SUPPORTED);
                return;
            }
            int app = (int) le32(v, v.length - 4);
            int other = v.length == 12 ? (int) (le32(v, 0) + le32(v, 4)) : 0;
            dfuImageSize = app;
            dfuRespond(link, 0x01, other == 0 && app > 0 ? DFU_SUCCESS : DFU_NOT_SUPPORTED);
        } else if (dfuPhase == DFU_INIT) {
            dfuInit.write(v, 0, v.length);
        } else if (dfuPhase == DFU_IMAGE) {
            dfuReceived.write(v, 0, v.length);
            int received = dfuReceived.size();
            if (received > dfuImageSize) {
                dfuPhase = DFU_IDLE;
                dfuRespond(link, 0x03, DFU_DATA_SIZE_EXCEEDS_LIMIT);
            } else if (received == dfuImageSize) {
                dfuPhase = DFU_IDLE;
                dfuRespond(link, 0x03, DFU_SUCCESS);
            } else if (dfuPrn > 0 && ++dfuPackets % dfuPrn == 0) {
                byte[] receipt = new byte[5];
                receipt[0] = 0x11;
                putLe32(receipt, 1, received);
                dfuNotify(link, receipt);
            }
        }
    }

    /** A response on the control point: [10, op code, status]. */
    private void dfuRespond(Link link, int op, int status) {
        Log.d(TAG, "DFU - response to " + op + ": " + status);
        dfuNotify(link, new byte[] { 0x10, (byte) op, (byte) status });
    }

    /** A notification on the control point, while the phone has them enabled. */
    private void dfuNotify(Link link, byte[] value) {
        if (link.notifying.contains(DFU_CONTROL_POINT)) link.notify(DFU, DFU_CONTROL_POINT, value);
    }

    /** The version in the image's label "... FIRMWARE x.y.z", or null. */
    private static String imageVersion(byte[] image) {
        Matcher m = Pattern.compile("FIRMWARE ([0-9]+(\\.[0-9]+)*)").matcher(new String(image, StandardCharsets.ISO_8859_1));
        return m.find() ? m.group(1) : null;
    }

    /** Control a0b1: [value, code]. Code 00 sets the status byte, F0-FC the settings, EF resets, AA sends the logs. */
    private int control(Link link, byte[] v) {
        if (v.length != 2) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
        int value = v[0] & 0xFF, code = v[1] & 0xFF;
        switch (code) {
            case 0x00:
                season = value & 1;
                eco = value >> 1 & 1;
                lock = value >> 2 & 1;
                mode = value >> 3 & 3;
                scheduler = value >> 5 & 3;
                return BluetoothGatt.GATT_SUCCESS;
            case 0xF0: case 0xF1: case 0xF2: case 0xF3: case 0xF5: case 0xFA: case 0xFB: case 0xFC:
                settings[code - 0xF0] = v[0];   // F0->0 ... F5->5, FA->10 ... FC->12
                return BluetoothGatt.GATT_SUCCESS;
            case 0xEF:
                factoryReset();
                return BluetoothGatt.GATT_SUCCESS;
            case 0xAA:
                link.sendLogs = link.notifying.contains(LOGS);
                return BluetoothGatt.GATT_SUCCESS;
            default:
                return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
        }
    }

    /** Header (base timestamp), the records newest first, then the end marker, one notification each. */
    private void sendLogs(Link link) {
        byte[] header = new byte[8];
        putLe32(header, 0, lastLogTime);
        link.notify(THERMO, LOGS, header);
        for (byte[] record : logs) link.notify(THERMO, LOGS, record.clone());
        link.notify(THERMO, LOGS, new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0 });
    }

    /** One connection: the app's callback, answered by this device later on the main looper. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<UUID> notifying = new HashSet<>();
        final boolean bootloader;
        boolean authenticated, tokenGiven, sendLogs, dropping;
        /** Notifications a write causes, sent after the write's own answer, as on the air. */
        private List<Runnable> held;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            this.bootloader = inBootloader;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED && tokenGiven) pairingMode = false;
            main.post(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] answer = read(this, c.getUuid());
            Log.d(TAG, "read " + c.getUuid() + " -> " + (answer == null ? "refused" : hex(answer)));
            main.post(() -> {
                if (answer != null) c.setValue(answer);
                app.onCharacteristicRead(g, c, c.getValue(),
                        answer != null ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_READ_NOT_PERMITTED);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int ignored) {
            held = new ArrayList<>();
            int status = bootloader ? bootloaderWrite(this, c.getUuid(), c.getValue()) : write(this, c.getUuid(), c.getValue());
            Log.d(TAG, "write " + c.getUuid() + " " + hex(c.getValue()) + " -> " + status);
            main.post(() -> app.onCharacteristicWrite(g, c, status));
            for (Runnable notification : held) main.post(notification);
            held = null;
            if (sendLogs) {
                sendLogs = false;
                sendLogs(this);
            }
            if (dropping) {
                dropping = false;
                inBootloader = !bootloader;
                Log.d(TAG, "DFU - reboots into " + (inBootloader ? "the bootloader at " + bootloaderAddress() : "the application, firmware " + fwVersion));
                main.post(() -> app.onConnectionStateChange(g, STATUS_REMOTE_TERMINATED, BluetoothProfile.STATE_DISCONNECTED));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int ignored) {
            UUID characteristic = d.getCharacteristic().getUuid();
            // Any other value counts as switching notifications off, including
            // ENABLE_INDICATION_VALUE. A standard GATT server would enable indications for that
            // value.
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) notifying.add(characteristic);
            else notifying.remove(characteristic);
            main.post(() -> app.onDescriptorWrite(g, d, BluetoothGatt.GATT_SUCCESS));
        }

        void notify(UUID service, UUID uuid, byte[] value) {
            BluetoothGattCharacteristic c = gatt.getService(service).getCharacteristic(uuid);
            Runnable notification = () -> {
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c, value);
            };
            if (held != null) held.add(notification);
            else main.post(notification);
        }
    }

    // --- helpers

    private byte[] tokenBytes() {
        try {
            return MessageDigest.getInstance("SHA-1").digest((serial + address).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 4 schedulers x (12-byte name + 7 days x 6 x [half-degrees, 15-min slot]): 07:00 21.5, 09:15 18, 17:45 21.5, 23:30 18. */
    private static byte[] defaultSchedulers() {
        byte[] s = new byte[384];
        int[] events = { 43, 28, 36, 37, 43, 71, 36, 94, 0, 99, 0, 99 };
        for (int i = 0; i < 4; i++) {
            byte[] n = ("Scheduler " + (i + 1)).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(n, 0, s, i * 96, n.length);
            for (int day = 0; day < 7; day++)
                for (int e = 0; e < 12; e++) s[i * 96 + 12 + day * 12 + e] = (byte) events[e];
        }
        return s;
    }

    /** The phone's local time in epoch seconds, as the app computes it. */
    private static long phoneLocalNow() {
        long now = System.currentTimeMillis();
        return now / 1000 + TimeZone.getDefault().getOffset(now) / 1000;
    }

    private long localNow() {
        return phoneLocalNow() + clockSkew;
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) if (filter.matches(result)) return true;
        return false;
    }

    private static BluetoothDevice remoteDevice(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private static BluetoothGattService service(UUID uuid, int... idsAndProperties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < idsAndProperties.length; i += 2) {
            int id = idsAndProperties[i], properties = idsAndProperties[i + 1];
            UUID cu = uuid.equals(THERMO) ? thermo(id) : uuid.equals(DFU) ? dfu(id) : sig(id);
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(cu, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            c.setValue(new byte[0]);   // the shadow reports no read of a null value
            service.addCharacteristic(c);
        }
        return service;
    }

    private static UUID sig(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private static UUID thermo(int id) {
        return UUID.fromString(String.format("0000%04x-1212-efde-1523-785fef13d123", id));
    }

    private static UUID dfu(int id) {
        return UUID.fromString(String.format("0000%04x-1212-efde-1523-785feabcd123", id));
    }

    private static int shortId(UUID uuid) {
        return (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
    }

    private static long le32(byte[] a, int at) {
        return (a[at] & 0xFFL) | (a[at + 1] & 0xFFL) << 8 | (a[at + 2] & 0xFFL) << 16 | (a[at + 3] & 0xFFL) << 24;
    }

    private static void putLe32(byte[] a, int at, long v) {
        for (int i = 0; i < 4; i++) a[at + i] = (byte) (v >> (8 * i));
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
