// Small stand-in for TI's SmartConfig library (com.integrity_project.smartconfiglib), written for
// this app, because the library is not served by any package registry.
package com.integrity_project.smartconfiglib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * Sends Wi-Fi settings for a device to pick up: transmitSettings starts a thread that sends one
 * UDP datagram every SEND_INTERVAL_MS to the gateway on PORT, until stopTransmitting.
 *
 * Datagram layout (this stand-in's own format, not TI's over-the-air encoding):
 *   'S' 'C'          magic
 *   1                format version
 *   sequence         one byte, counts up with each datagram
 *   flags            the byte given to the constructor
 *   then five fields, each a length byte followed by that many bytes:
 *   SSID (UTF-8), password (UTF-8), key, free data, device name (UTF-8)
 *   and last a one-byte XOR of every byte before it.
 * A null key or free data is sent as length 0.
 */
public class SmartConfig {

    private static final String TAG = "SmartConfig";

    private static final int  PORT              = 7681;
    private static final long SEND_INTERVAL_MS  = 300;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SmartConfigListener mListener;
    private final byte[] mSsid;
    private final byte[] mPassword;
    private final byte[] mKey;
    private final byte[] mFreeData;
    private final byte[] mDeviceName;
    private final byte   mFlags;
    private final String mGatewayIp;

    private volatile boolean        mTransmitting = false;
    private volatile DatagramSocket mSocket;
    private Thread mThread;

    /**
     * @param listener  told about errors, may be null
     * @param freeData  extra bytes for the device, may be null
     * @param password  network password, may be empty
     * @param key       key bytes, may be null
     * @param gatewayIp address the datagrams go to
     * @param ssid      network name, not empty
     * @param flags     sent as is
     * @param deviceName sent as is, may be null or empty
     * @throws IllegalArgumentException when the SSID or gateway is missing or a field is longer
     *         than 255 bytes
     */
    public SmartConfig(SmartConfigListener listener, byte[] freeData, String password, byte[] key,
                       String gatewayIp, String ssid, byte flags, String deviceName) {
        if (ssid == null || ssid.length() == 0)
            throw new IllegalArgumentException("SSID is empty");
        if (gatewayIp == null || gatewayIp.length() == 0)
            throw new IllegalArgumentException("gateway address is empty");
        mListener = listener;
        mSsid = checkLength("SSID", ssid.getBytes(UTF8));
        mPassword = checkLength("password", password == null ? new byte[0] : password.getBytes(UTF8));
        mKey = checkLength("key", key == null ? new byte[0] : key.clone());
        mFreeData = checkLength("free data", freeData == null ? new byte[0] : freeData.clone());
        mDeviceName = checkLength("device name", deviceName == null ? new byte[0] : deviceName.getBytes(UTF8));
        mFlags = flags;
        mGatewayIp = gatewayIp;
        Log.d(TAG, "SmartConfig() - ssid: " + ssid + ", gateway: " + gatewayIp);
    }

    private static byte[] checkLength(String name, byte[] value) {
        if (value.length > 255)
            throw new IllegalArgumentException(name + " is longer than 255 bytes");
        return value;
    }

    /**
     * Starts sending in the background and returns at once. A second call while sending does
     * nothing.
     */
    public synchronized void transmitSettings() {
        if (mTransmitting) {
            Log.d(TAG, "transmitSettings() - already transmitting");
            return;
        }
        Log.d(TAG, "transmitSettings() - to " + mGatewayIp + ":" + PORT);
        mTransmitting = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                transmitLoop();
            }
        }, TAG);
        mThread.start();
    }

    /**
     * Stops sending. Safe to call when not sending.
     */
    public synchronized void stopTransmitting() {
        Log.d(TAG, "stopTransmitting()");
        mTransmitting = false;
        DatagramSocket socket = mSocket;
        if (socket != null)
            socket.close();
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    private void transmitLoop() {
        DatagramSocket socket = null;
        try {
            InetAddress gateway = InetAddress.getByName(mGatewayIp);
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            mSocket = socket;
            int sequence = 0;
            while (mTransmitting) {
                byte[] packet = buildPacket(sequence++);
                socket.send(new DatagramPacket(packet, packet.length, gateway, PORT));
                Thread.sleep(SEND_INTERVAL_MS);
            }
            Log.d(TAG, "transmitLoop() - stopped after " + sequence + " datagrams");
        } catch (InterruptedException e) {
            Log.d(TAG, "transmitLoop() - interrupted");
        } catch (Exception e) {
            // A socket closed by stopTransmitting is no error.
            if (mTransmitting) {
                mTransmitting = false;
                Log.d(TAG, "transmitLoop() - error: " + e);
                report(SmartConfigListener.SmtCfgEvent.FTC_ERROR, e);
            }
        } finally {
            if (socket != null)
                socket.close();
            mSocket = null;
        }
    }

    private void report(SmartConfigListener.SmtCfgEvent event, Exception e) {
        if (mListener != null)
            mListener.onSmartConfigEvent(event, e);
    }

    byte[] buildPacket(int sequence) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('S');
        out.write('C');
        out.write(1);
        out.write(sequence & 0xFF);
        out.write(mFlags & 0xFF);
        writeField(out, mSsid);
        writeField(out, mPassword);
        writeField(out, mKey);
        writeField(out, mFreeData);
        writeField(out, mDeviceName);
        byte[] body = out.toByteArray();
        int check = 0;
        for (byte b : body)
            check ^= b;
        out.write(check & 0xFF);
        return out.toByteArray();
    }

    private static void writeField(ByteArrayOutputStream out, byte[] value) {
        out.write(value.length);
        out.write(value, 0, value.length);
    }
}
