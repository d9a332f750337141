/*
 * Runs one BLE action against one device as an ordered list of operations. start() posts a GATT
 * connect on the main looper, and onConnectionStateChange schedules service discovery.
 * onServicesDiscovered then calls execAction, and each read, write, descriptor or notification
 * callback calls execAction again to run the next operation. After the last operation the action
 * disconnects, and the disconnect callback schedules finish(), which reports onFinish. An error,
 * or 15 s without a timeout reset, goes through fail() and reports onFail. Operations must be
 * added before start(), because the callbacks read them by operationIndex and store results in
 * each operation's packet.
 */
package com.selvitra.thermostat.services.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selvitra.thermostat.elements.Device;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BLEaction {
    private static final String TAG = "BLEaction";

    /**
     * Action codes, kept in type and in each BLEoperation's type; inside this class only
     * ACTION_GET_LOGS and the two DFU codes change control flow.
     */
    public static final int ACTION_AUTH = 0;
    public static final int ACTION_READ_MEASUREMENT = 1;
    public static final int ACTION_READ_SETPOINT = 2;
    public static final int ACTION_WRITE_SETPOINT = 3;
    public static final int ACTION_READ_CONTROL = 4;
    public static final int ACTION_WRITE_CONTROL_ECO = 5;
    public static final int ACTION_WRITE_CONTROL_MODE = 6;
    public static final int ACTION_WRITE_CONTROL_SCHEDULER = 7;
    public static final int ACTION_READ_SCHEDULERS = 8;
    public static final int ACTION_WRITE_SCHEDULERS = 9;
    public static final int ACTION_WRITE_DFU_DESCRIPTOR = 10;
    public static final int ACTION_WRITE_DFU_CHAR = 11;
    public static final int ACTION_READ_NAME = 12;
    public static final int ACTION_READ_SERIAL_NUMBER = 13;
    public static final int ACTION_READ_FW_VERSION = 14;
    public static final int ACTION_READ_HW_VERSION = 15;
    public static final int ACTION_READ_MODEL = 16;
    public static final int ACTION_READ_PIN = 17;
    public static final int ACTION_WRITE_PIN = 18;
    public static final int ACTION_WRITE_CONTROL_SETTINGS = 19;
    public static final int ACTION_WRITE_TIMESTAMP = 20;
    public static final int ACTION_WRITE_NAME = 21;
    public static final int ACTION_PAIRING = 22;
    public static final int ACTION_GET_SETTINGS = 23;
    public static final int ACTION_GET_LOGS = 24;
    public static final int ACTION_GET_GSM_SETTINGS = 25;
    public static final int ACTION_WRITE_GSM_SETTINGS = 26;
    public static final int ACTION_WRITE_CONTROL_FACTORY_RESET = 27;




    /**
     * Operation kinds held in BLEoperation.operation; execAction treats any value other than the
     * three write kinds as a read.
     */
    protected static final int OPERATION_READ = 0;
    protected static final int OPERATION_WRITE = 1;
    protected static final int OPERATION_WRITE_DESCRIPTOR = 2;
    protected static final int OPERATION_WRITE_DESCRIPTOR_AND_WAIT_CHARACTERISTIC = 3;

    /* action states */
    private static final int STATE_NONE = 0;
    /**
     * fail() posts a GATT disconnect only for states from CONNECTING through DISCONNECTING, and
     * finish() reports onFail only when the state is STATE_FAIL.
     */
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_EXEC_ACTION = 3;
    private static final int STATE_DISCONNECTING = 4;
    private static final int STATE_FAIL = 5;

    /* timeout for BLE actions (milliseconds) */
    private static final int TIMEOUT = 15000;

    /* elements declarations */
    public Context context;
    public Device device;
    /**
     * The queue compares this id with its current action's id to decide whether a finish or fail
     * report should advance it.
     */
    public long id;
    private int state;
    public int type;

    /**
     * Set by onDescriptorWrite for a descriptor-and-wait operation; while true, execAction does
     * not disconnect after the last operation, and onCharacteristicChanged collects incoming data.
     */
    private boolean waitCharacteristicNotification = false;
    /**
     * Index of the operation whose packet collects notification data; it stays -1 until a wait
     * operation's descriptor write succeeds.
     */
    private int resultNotificationOperationIndex = -1;

    /**
     * Read results and notification data are written back into each operation's packet, so the
     * listener takes results from this list.
     */
    public List<BLEoperation> operations = new ArrayList<>();
    /**
     * Index of the operation in progress; -1 before the first one, and execAction increments it
     * before dispatching.
     */
    private int operationIndex = -1;
    /**
     * Counts notifications received during a wait and is used only for logging.
     */
    private int counter=0;
    private BleActionListener bleActionListener=null;
    /**
     * Set by the runnables posted from write() and writeDescriptor(); read() uses local variables
     * instead.
     */
    private BluetoothGattService service;
    private BluetoothGattCharacteristic characteristic;


    public BLEaction(Context context, long id, Device device, int type) {
        this.device = device;
        this.id = id;
        this.context = context;
        this.state = STATE_NONE;
        this.type = type;
        Log.d(TAG, "type " + type);
        Log.d(TAG, "id " + id);

        operations.clear();
        // The 15 s timeout starts counting here, not in start(), so any time the action waits
        // before start() counts against it.
        mHandler.postDelayed(runnable, TIMEOUT);
    }


    /**
     * The GATT callbacks read this list by index, so all operations must be added before start().
     */
    public void addOperation(BLEoperation operation) {
        operations.add(operation);
    }

    public void setBleActionListener(BleActionListener listener) {
        bleActionListener = listener;
    }


    /**
     * public method to start action
     */
    public void start() {
        Log.d(TAG, "connect() - start");
        // Without a bound BluetoothDevice the action reports onFail at once and does no GATT work.
        if (device == null || device.btDevice == null) {
            fail();
        } else {
            connect();
        }
    }

    /* handler used to run the GATT calls */
    private Handler gattHandler = new Handler(Looper.getMainLooper());

    /**
     * connect method
     */
    private void connect() {
        Log.d(TAG, "connect() - connect to "+device.address);
        if (device.btDevice==null)
        {
            fail();
            return;
        }

        // Records that a connection attempt began, so a later fail() knows it must post a GATT
        // disconnect.
        state = STATE_CONNECTING;

        // The GATT calls are posted to the main looper, so they run one at a time in the order
        // they were posted.
        gattHandler.post(new Runnable() {
            @Override
            public void run() {
                // Below API 23 the connectGatt overload that takes a transport is reached by
                // reflection; if any reflective step throws, it falls back to connectGatt without
                // a transport argument.
                if(Build.VERSION.SDK_INT < 23)
                {
                    // connect over LE transport through reflection on older API levels
                    Method connectGatt = null;
                    try {
                        connectGatt = device.btDevice.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                        int transport = device.btDevice.getClass().getDeclaredField("TRANSPORT_LE").getInt(null);
                        device.btGatt = (BluetoothGatt) connectGatt.invoke(device.btDevice, context, false, gattCallback, transport);
                    } catch (IllegalAccessException e) {
                        device.btGatt = device.btDevice.connectGatt(context, false, gattCallback);
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        device.btGatt = device.btDevice.connectGatt(context, false, gattCallback);
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        device.btGatt = device.btDevice.connectGatt(context, false, gattCallback);
                        e.printStackTrace();
                    } catch (NoSuchFieldException e) {
                        device.btGatt = device.btDevice.connectGatt(context, false, gattCallback);
                        e.printStackTrace();
                    }
                }else {
                    // autoConnect is false, so the system makes a direct connection attempt
                    // instead of waiting for the device in the background.
                    device.btGatt = device.btDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
                // Clears the stored GATT service cache, so the later discovery reads the device's
                // current service table.
                refreshDeviceCache();
            }
        });
    }


    /**
     * disconnect method
     */
    private void disconnect() {
        Log.d(TAG, "disconnect() - disconnect to "+device.ble_name);
        state = STATE_DISCONNECTING;
        // Cancels the timeout so it cannot call fail() while the disconnect is in progress.
        mHandler.removeCallbacks(runnable);
        // During a DFU operation no GATT disconnect is sent, and finish() is called directly; the
        // state was just set to DISCONNECTING, so finish() reports onFinish.
        if(operationIndex >= 0 && (operations.get(operationIndex).type == ACTION_WRITE_DFU_CHAR || operations.get(operationIndex).type == ACTION_WRITE_DFU_DESCRIPTOR)){
            if (state != STATE_FAIL) {
                finish();
            }
        }else {
            // In every other case the end is reported through onConnectionStateChange with
            // STATE_DISCONNECTED, which schedules finish().
            if (device.btGatt != null) {
                gattHandler.post(new Runnable() {
                    @Override
                    public void run() {
                         device.btGatt.disconnect();
                    }
                });
            }
        }

    }

    /**
     * execAction method
     */
    private void execAction() {
        // An action with no operations disconnects right after service discovery.
        if (operations.size() < 1) {
            disconnect();
            return;
        }

        // Each step restarts the 15 s timer, so the limit applies to each operation rather than to
        // the whole action.
        resetTimeout();
        // For example, with 3 operations the indexes 0, 1 and 2 run, and the next call finds index
        // 2 equal to size-1 and disconnects; while a notification wait is pending it returns
        // instead, and onCharacteristicChanged calls back here when the wait ends.
        if (operationIndex == operations.size()-1) {
            if (!waitCharacteristicNotification) {
                disconnect();
            }
            return;
        }

        operationIndex++;

        Log.d(TAG, "execAction() - operation: "+(operationIndex+1)+" of "+ operations.size());
        state = STATE_EXEC_ACTION;
        // Both descriptor kinds send the same descriptor write; they differ only in
        // onDescriptorWrite, which starts a notification wait for the second kind.
        switch (operations.get(operationIndex).operation) {
            case OPERATION_WRITE:
                write();
                break;
            case OPERATION_WRITE_DESCRIPTOR:
                writeDescriptor();
                break;
            case OPERATION_WRITE_DESCRIPTOR_AND_WAIT_CHARACTERISTIC:
                writeDescriptor();
                break;
            case OPERATION_READ:
            default:
                read();
                break;
        }
    }

    /**
     * write method
     */
    private void write() {
        // The write completes in onCharacteristicWrite, which checks the value and calls
        // execAction for the next step.
        if (device.btGatt == null) {
            Log.e(TAG, "write() - btGatt is NULL");
            fail();
            return;
        }


        gattHandler.post(new Runnable() {
            @Override
            public void run() {
                // The service and characteristic are looked up by UUID, which works only after
                // service discovery has finished.
                service = device.btGatt.getService(operations.get(operationIndex).serviceUUID);
                if (service == null) {
                    Log.e(TAG, "write() - RxService is NULL");
                    fail();
                    return;
                }

                characteristic = service.getCharacteristic(operations.get(operationIndex).characteristicUUID);
                if (characteristic == null) {
                    Log.e(TAG, "write() - RxChar is NULL");
                    fail();
                    return;
                }

                // The default write type requests a write response, so onCharacteristicWrite
                // carries the device's result.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(operations.get(operationIndex).packet);

                // A false return is only logged; if no callback follows, the timeout eventually
                // fails the action.
                boolean status = device.btGatt.writeCharacteristic(characteristic);

                Log.d(TAG, "write() - status: "+status);

            }
        });

    }

    /**
     * writeDescriptor method
     */
    private void writeDescriptor() {
        if (device.btGatt == null) {
            Log.e(TAG, "writeDescriptor() - btGatt is NULL");
            fail();
            return;
        }

        gattHandler.post(new Runnable() {
            @Override
            public void run() {
                service = device.btGatt.getService(operations.get(operationIndex).serviceUUID);
                if (service == null) {
                    Log.e(TAG, "writeDescriptor() - RxService is NULL");
                    fail();
                    return;
                }

                characteristic = service.getCharacteristic(operations.get(operationIndex).characteristicUUID);
                if (characteristic == null) {
                    Log.e(TAG, "writeDescriptor() - RxChar is NULL");
                    fail();
                    return;
                }

                // Enables local delivery of notifications to onCharacteristicChanged; the
                // descriptor write below enables them on the device.
                device.btGatt.setCharacteristicNotification(characteristic, true);

                // 0x2902 is the standard Client Characteristic Configuration Descriptor, and the
                // characteristic is expected to expose it.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean status = device.btGatt.writeDescriptor(descriptor);

                Log.d(TAG, "writeDescriptor() - status: "+status);
            }
        });

    }

    /**
     * read method
     */
    private void read() {
        // Unlike write() and writeDescriptor(), the lookup and the read call run on whichever
        // thread called execAction, and they use local variables.
        if (device.btGatt == null) {
            Log.e(TAG, "read() - btGatt is NULL");
            fail();
            return;
        }

        BluetoothGattService service = device.btGatt.getService(operations.get(operationIndex).serviceUUID);
        if (service == null) {
            Log.e(TAG, "read() - RxService is NULL");
            fail();
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(operations.get(operationIndex).characteristicUUID);
        if (characteristic == null) {
            Log.e(TAG, "read() - RxChar is NULL");
            fail();
            return;
        }

        // The result arrives in onCharacteristicRead, which stores the value in this operation's
        // packet.
        device.btGatt.readCharacteristic(characteristic);
    }

    /**
     * fail method to disconnect with state FAIL
     */
    private void fail() {
        // Cancels the timeout so it does not call fail() again after this call.
        mHandler.removeCallbacks(runnable);

        Log.e(TAG, "fail() - fail action ID: "+id);
        String stateStr = "";
        // Builds the state name for the log line below and nothing else.
        switch (state) {
            case STATE_NONE:
                stateStr = "STATE_NONE";
                break;

            case STATE_CONNECTING:
                stateStr = "STATE_CONNECTING";
                break;

            case STATE_CONNECTED:
                stateStr = "STATE_CONNECTED";
                break;

            case STATE_EXEC_ACTION:
                stateStr = "STATE_EXEC_ACTION";
                break;

            case STATE_DISCONNECTING:
                stateStr = "STATE_DISCONNECTING";
                break;

            case STATE_FAIL:
                stateStr = "STATE_FAIL";
                break;
        }
        Log.e(TAG, "fail() - state " + stateStr);

        // A GATT disconnect is needed only after a connection attempt began; from STATE_NONE or an
        // earlier STATE_FAIL the action reports without any GATT call.
        if (state >= STATE_CONNECTING && state <= STATE_DISCONNECTING) {
            state = STATE_FAIL;

            if (device.btGatt != null) {
                gattHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (device != null && device.btGatt != null) {
                            device.btGatt.disconnect();
                        }
                    }
                });
            }
        }

        // onFail is sent right away; the disconnect callback that follows sees STATE_FAIL and does
        // not call finish() a second time.
        state = STATE_FAIL;
        finish();
    }

    /**
     * finish method after disconnected
     */
    private void finish() {
       // Chooses onFail or onFinish from the state alone; BLEactionQueue then drops this action
       // and starts the next one.
       Log.d(TAG, "======= finish() - finish action ID: "+id);
        if (state == STATE_FAIL) {
            if (bleActionListener != null) {
                bleActionListener.onFail(this);
            }
        } else {
            Log.d(TAG, "======= finish() - "+(state == STATE_FAIL));
            if (bleActionListener != null) {
                bleActionListener.onFinish(this);
            }
        }
    }

    /**
     * sendCharacteristicNotification method
     */
    private void sendCharacteristicNotification() {
        // Called once per notification during a wait; onCharacteristicChanged explains what packet
        // holds at that moment.
        if (bleActionListener != null) {
            bleActionListener.onCharacteristicNotification(this);
        }
    }

    /* create a handler */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /* create a timeout runnable */
    private Runnable runnable = new Runnable() {
        /* run a timeout for BLE actions */
        @Override
        public void run() {
            // Runs when 15 s have passed since construction or the last resetTimeout(), and fails
            // the action.
            Log.e("TIMEOUT", "type " + type);
            fail();
        }
    };

    /**
     * GattCallback implementation
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        /**
         * method called when connection state changes
         *
         * @param btGatt instance of BluetoothGatt
         * @param status connection status
         * @param newState connection new status
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt btGatt, int status, int newState) {
            // Every callback ignores events from a device whose address differs from this action's
            // device.
            BluetoothDevice btDevice = btGatt.getDevice();
            if (btDevice == null) {
                return;
            }
            if (!btDevice.getAddress().equals(device.address)) {
                return;
            }

            Log.d(TAG, "onConnectionStateChange() - status: "+status+" new status:"+newState);

            // A status-19 change during a DFU operation is ignored completely, so neither fail()
            // nor finish() runs from it.
            if(status == 19 && operationIndex >= 0 && (operations.get(operationIndex).type == ACTION_WRITE_DFU_CHAR || operations.get(operationIndex).type == ACTION_WRITE_DFU_DESCRIPTOR)){
                return;
            }

            // For status 257 the listener is asked to restart Bluetooth before the action fails;
            // any other status that is not success fails the action and closes this GATT object.
            if(status == 257){
                bleActionListener.onRestartBluetooth();
                Log.e("ACTION TYPE", " "+BLEaction.this.type);
                fail();
                return;
            }else if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("ACTION TYPE", " "+BLEaction.this.type);
                fail();
                btGatt.close();
                return;
            }

            // The BluetoothGatt passed to the callback replaces the stored one, as it does in the
            // later callbacks.
            device.btGatt = btGatt;

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    device.setAvailable();
                    Log.d(TAG, "gattCallback() - STATE_CONNECTED " + btGatt.getDevice().getAddress());
                    state=STATE_CONNECTED;
                    // Service discovery starts 200 ms after the connection, and
                    // onServicesDiscovered then runs the first operation.
                    gattHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            device.btGatt.discoverServices();
                        }
                    }, 200);

                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(TAG, "gattCallback() - STATE_DISCONNECTED");
                    // The cache is refreshed before close(), which runs 200 ms later.
                    gattHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshDeviceCache();
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    device.btGatt.close();
                                }
                            }, 200);
                        }
                    });

                    // After a normal end, finish() runs 500 ms later, after the close; after
                    // fail() it is skipped because onFail was already sent.
                    if (state != STATE_FAIL) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 500);
                    }
                    break;

                default:
                    Log.e(TAG, "gattCallback() - STATE_OTHER " + newState);
                    break;
            }
        }

        /**
         * method called when discovering services
         *
         * @param btGatt instance of BluetoothGatt
         * @param status discovering status
         */
        @Override
        public void onServicesDiscovered(final BluetoothGatt btGatt, int status) {
            // The status is only logged; if discovery failed, the first operation's lookups find
            // no service and fail the action.
            Log.d("onServicesDiscovered()", "" + status);
            BluetoothDevice btDevice = btGatt.getDevice();
            if (btDevice == null) {
                return;
            }
            if (!btDevice.getAddress().equals(device.address)) {
                return;
            }

            device.btGatt = btGatt;

            execAction();
        }

        /**
         * method called when read characteristic
         *
         * @param btGatt instance of BluetoothGatt
         * @param characteristic instance of BluetoothGattCharacteristic
         * @param status read status
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead() - "+characteristic.toString());

            BluetoothDevice btDevice = btGatt.getDevice();
            if (btDevice == null) {
                return;
            }
            if (!btDevice.getAddress().equals(device.address)) {
                return;
            }

            device.btGatt = btGatt;
            // On success the read bytes replace the current operation's packet, where the listener
            // finds them after onFinish.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail();
                return;
            }
            operations.get(operationIndex).packet = characteristic.getValue();

            execAction();
        }

        /**
         * method called when write characteristic
         *
         * @param btGatt instance of BluetoothGatt
         * @param characteristic instance of BluetoothGattCharacteristic
         * @param status writing status
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite() - status: "+status);

            BluetoothDevice btDevice = btGatt.getDevice();
            if (btDevice == null) {
                return;
            }
            if (!btDevice.getAddress().equals(device.address)) {
                return;
            }

            device.btGatt = btGatt;

            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail();
            } else {

                        /* check if write packet is correct */
                if (characteristic.getValue() != operations.get(operationIndex).packet) {
                    // Reached when the characteristic's value is not the same array object that
                    // write() passed to setValue(), since != compares references and not contents.
                    fail();
                } else {
                    execAction();
                }
            }

        }

        /**
         * method called when characteristic is changed
         *
         * @param btGatt instance of BluetoothGatt
         * @param characteristic instance of BluetoothGattCharacteristic
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged()");

            BluetoothDevice btDevice = btGatt.getDevice();
            if (btDevice == null) {
                return;
            }
            if (!btDevice.getAddress().equals(device.address)) {
                return;
            }

            device.btGatt = btGatt;

            // Any notification from this device restarts the timeout; outside a wait nothing else
            // is done with it.
            resetTimeout();

            if (waitCharacteristicNotification) {

                counter++;
                Log.e("===COUNTER===", "" + counter);

                // New bytes are appended to the stored packet: with 4 stored bytes and a 20-byte
                // chunk, the result has 24 bytes, with the old 4 first.
                byte[] value = characteristic.getValue();
                byte[] actualValue = operations.get(resultNotificationOperationIndex).packet;

                if (actualValue == null) actualValue = new byte[0];
                byte[] result = new byte[actualValue.length + value.length];

                System.arraycopy(actualValue, 0, result, 0, actualValue.length);
                System.arraycopy(value, 0, result, actualValue.length, value.length);


                // The listener runs before the merged bytes are stored below, so during this call
                // packet still holds the bytes received before this chunk.
                sendCharacteristicNotification();


                // For any action other than ACTION_GET_LOGS one notification ends the wait: the
                // merged bytes are stored and execAction moves on, disconnecting if this was the
                // last operation.
                if(type != ACTION_GET_LOGS) {
                    waitCharacteristicNotification = false;
                    operations.get(resultNotificationOperationIndex).packet = result;
                    execAction();
                    return;
                }

                // For logs, chunks build up until an 8-byte notification of four 0xFF bytes
                // followed by four 0x00 bytes arrives; that chunk is not appended, and the wait
                // ends.
                if(value.length == 8 && ((value[0] & 0xFF) == 0xFF) && ((value[1] & 0xFF) == 0xFF) && ((value[2] & 0xFF) == 0xFF) && ((value[3] & 0xFF) == 0xFF) &&((value[4] & 0xFF) == 0x00) &&((value[5] & 0xFF) == 0x00)&& ((value[6] & 0xFF) == 0x00) && ((value[7] & 0xFF) == 0x00)) {
                    waitCharacteristicNotification = false;
                    execAction();
                    return;
                }

                operations.get(resultNotificationOperationIndex).packet = result;
            }
        }

        /**
         * method called when write descriptor
         *
         * @param btGatt instance of BluetoothGatt
         * @param descriptor instance of BluetoothGattDescriptor
         * @param status writing status
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt btGatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite() - "+descriptor.toString());

            BluetoothDevice btDevice = btGatt.getDevice();
            if (btDevice == null) {
                return;
            }
            if (!btDevice.getAddress().equals(device.address)) {
                return;
            }

            // A descriptor callback that arrives while no descriptor operation is current is
            // ignored, and device.btGatt is left as it was.
            if (operations.get(operationIndex).operation == OPERATION_WRITE_DESCRIPTOR ||
                    operations.get(operationIndex).operation == OPERATION_WRITE_DESCRIPTOR_AND_WAIT_CHARACTERISTIC) {
                device.btGatt = btGatt;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Only for the wait kind: notifications now collect into this operation's
                    // packet, and execAction holds off the disconnect after the last operation
                    // until the wait ends.
                    if (operations.get(operationIndex).operation == OPERATION_WRITE_DESCRIPTOR_AND_WAIT_CHARACTERISTIC) {
                        waitCharacteristicNotification = true;
                        resultNotificationOperationIndex = operationIndex;
                    }

                    execAction();
                } else {
                    Log.e(TAG, "onDescriptorWrite() - "+status);
                    fail();
                }
            }
        }

        // MTU changes are only logged and do not affect the operation sequence.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.e(TAG, "onMtuChanged() - "+status);
        }

        /**
         * method called when reliable write completed
         *
         * @param btGatt instance of BluetoothGatt
         * @param status reliable writing status
         */
        @Override
        public void onReliableWriteCompleted(BluetoothGatt btGatt, int status) {
            Log.d(TAG, "onReliableWriteCompleted() - status: "+status);
            BluetoothDevice btDevice = btGatt.getDevice();
            if (btDevice == null) {
                return;
            }
            if (!btDevice.getAddress().equals(device.address)) {
                return;
            }

            device.btGatt = btGatt;

            // As with the other write callbacks, success moves to the next operation and failure
            // fails the action.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                execAction();
            } else {
                Log.e(TAG, "onReliableWriteCompleted() - "+status);
                fail();
            }
        }
    };

    /**
     * refresh cache method
     */
    private void refreshDeviceCache(){
        // Any exception, including one from a null btGatt, is caught and printed, so a failed
        // refresh does not stop the connect or close sequence.
        try {
            Method localMethod = device.btGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                localMethod.invoke(device.btGatt, new Object[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the device available and restarts the 15 s timer; execAction calls it at each step and
     * onCharacteristicChanged calls it for each notification.
     */
    private void resetTimeout(){
        device.setAvailable();
        mHandler.removeCallbacks(runnable);
        mHandler.postDelayed(runnable, TIMEOUT);
    }
}
