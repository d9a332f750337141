/*
 * Turns a numeric request type into the Bluetooth GATT target and the action to perform on it. The
 * constructor switches on the type and fills serviceUUID, characteristicUUID and an operation code
 * from a fixed set of service and characteristic UUIDs. Each instance describes one read, write,
 * descriptor write or notification enable. The type is stored next to the resolved target, and
 * packet holds a byte payload that the constructor never sets. A type with no matching case leaves
 * both UUIDs null and operation at its default of 0.
 */
package com.selvitra.thermostat.services.BLE;

import java.util.UUID;

/**
 * A plain holder with public fields and no checks after construction, so any code that reassigns
 * serviceUUID, characteristicUUID or operation bypasses the mapping chosen in the constructor.
 */
public class BLEoperation {
    /*type */
    public static final int TYPE_AUTH = 0;
    /**
     * Type codes run contiguously from 0 to 37. A new code needs its own case in the constructor;
     * without one, its UUIDs stay null.
     */
    public static final int TYPE_READ_MEASUREMENT = 1;
    public static final int TYPE_READ_SETPOINT = 2;
    public static final int TYPE_WRITE_SETPOINT = 3;
    public static final int TYPE_READ_CONTROL = 4;
    public static final int TYPE_WRITE_CONTROL_ECO = 5;
    public static final int TYPE_WRITE_CONTROL_MODE = 6;
    public static final int TYPE_WRITE_CONTROL_SCHEDULER = 7;
    /**
     * The read and write scheduler types both address THERMO_SCHEDULER_CHAR and differ only in the
     * operation code (0 versus 1).
     */
    public static final int TYPE_READ_SCHEDULERS = 8;
    public static final int TYPE_WRITE_SCHEDULERS = 9;
    /**
     * The two DFU types address the same DFU control point characteristic: DESCRIPTOR yields
     * operation 2 and CHAR yields operation 1.
     */
    public static final int TYPE_WRITE_DFU_DESCRIPTOR = 10;
    public static final int TYPE_WRITE_DFU_CHAR = 11;
    public static final int TYPE_READ_NAME = 12;
    public static final int TYPE_READ_SERIAL_NUMBER = 13;
    public static final int TYPE_READ_FW_VERSION = 14;
    public static final int TYPE_READ_HW_VERSION = 15;
    public static final int TYPE_READ_MODEL = 16;
    public static final int TYPE_READ_PIN = 17;
    public static final int TYPE_WRITE_PIN = 18;
    public static final int TYPE_WRITE_CONTROL_SEASON = 19;
    public static final int TYPE_WRITE_TIMESTAMP = 20;
    /**
     * This write goes to a custom thermostat characteristic, not to the Generic Access device-name
     * characteristic that TYPE_READ_NAME reads.
     */
    public static final int TYPE_WRITE_NAME = 21;
    /**
     * Both ENABLE types resolve to operation 3: this one on the thermostat logs characteristic,
     * TYPE_ENABLE_BATTERY_NOTIFICATION on the standard battery level characteristic.
     */
    public static final int TYPE_ENABLE_LOG_NOTIFICATION = 22;
    public static final int TYPE_WRITE_CONTROL_LOGS = 23;
    public static final int TYPE_ENABLE_BATTERY_NOTIFICATION = 24;
    public static final int TYPE_WRITE_CONTROL_LANGUAGE = 25;
    public static final int TYPE_READ_PHONE_NUMBERS = 26;
    public static final int TYPE_WRITE_PHONE_NUMBERS = 27;
    public static final int TYPE_READ_UNIVOCAL_TOKEN = 28;
    public static final int TYPE_READ_SETTINGS = 29;
    public static final int TYPE_WRITE_CONTROL_OFFSET_TEMP = 30;
    public static final int TYPE_WRITE_CONTROL_HYSTERESIS = 31;
    public static final int TYPE_WRITE_CONTROL_DELAY = 32;
    public static final int TYPE_WRITE_CONTROL_BRIGHTNESS = 33;
    public static final int TYPE_WRITE_CONTROL_COLOR_R = 34;
    public static final int TYPE_WRITE_CONTROL_COLOR_G = 35;
    public static final int TYPE_WRITE_CONTROL_COLOR_B = 36;
    public static final int TYPE_WRITE_CONTROL_FACTORY_RESET = 37;



    /*operation*/
    public int type;
    /**
     * The constructor never assigns this field for an unrecognised type, so such an object reads
     * as operation 0.
     */
    public int operation;
    /**
     * The constructor leaves this null, so it holds a payload only after code outside the
     * constructor assigns it.
     */
    public byte[] packet;

    /**
     * UUIDs of this shape are 16-bit Bluetooth SIG assigned numbers placed in the standard base
     * UUID 0000xxxx-0000-1000-8000-00805f9b34fb; 0x1800 is the Generic Access service and 0x2a00
     * its device name.
     */
    private static final UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_ACCESS_DEVICE_NAME_CHAR = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_ACCESS_APPEARANCE_CHAR = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_ACCESS_PERIPHERAL_PREFERRED_CONNECTION_PARAMETERS_CHAR = UUID.fromString("00002a04-0000-1000-8000-00805f9b34fb");

    private static final UUID GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");

    /**
     * The UART UUIDs share one 128-bit base and differ only in the first group: 0001 is the
     * service, 0002 is assigned to RX and 0003 to TX.
     */
    private static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UART_TX_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UART_RX_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Standard Battery Service (0x180f) and Battery Level (0x2a19), targeted only by
     * TYPE_ENABLE_BATTERY_NOTIFICATION.
     */
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY__LEVEL_CHAR = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Device Information service (0x180a). The serial number, firmware, hardware and
     * model read types each map to one of its characteristics.
     */
    private static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFORMATION_MANUFACTURER_NAME_CHAR = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFORMATION_MODEL_NUMBER_CHAR = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFORMATION_SERIAL_NUMBER_CHAR = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFORMATION_HARDWARE_REVISION_CHAR = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFORMATION_FIRMWARE_REVISION_CHAR = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * A custom 128-bit thermostat service. Its characteristics reuse the same base and change only
     * the leading 16-bit group.
     */
    private static final UUID THERMO_SERVICE = UUID.fromString("0000abcd-1212-efde-1523-785fef13d123");
    private static final UUID THERMO_MEASUREMENT_CHAR = UUID.fromString("0000beef-1212-efde-1523-785fef13d123");
    private static final UUID THERMO_SETPOINT_CHAR = UUID.fromString("0000bcde-1212-efde-1523-785fef13d123");
    private static final UUID THERMO_CONTROL_CHAR = UUID.fromString("0000a0b1-1212-efde-1523-785fef13d123");
    private static final UUID THERMO_SCHEDULER_CHAR = UUID.fromString("0000a0c0-1212-efde-1523-785fef13d123");
    private static final UUID THERMO_PIN_CHAR = UUID.fromString("0000bbcc-1212-efde-1523-785fef13d123");
    private static final UUID THERMO_TIME_CHAR = UUID.fromString("0000bbbb-1212-efde-1523-785fef13d123");
    private static final UUID THERMO_LOGS_CHAR = UUID.fromString("0000bbdd-1212-efde-1523-785fef13d123");
    private static final UUID THERMO_UNIVOCAL_TOKEN_CHAR = UUID.fromString("0000bbee-1212-efde-1523-785fef13d123");
    private static final UUID THERMO_PHONE_NUMBERS_CHAR = UUID.fromString("0000a1cf-1212-efde-1523-785fef13d123");
    private static final UUID THERMO_WRITE_DEVICE_NAME_CHAR = UUID.fromString("0000a7d9-1212-efde-1523-785fef13d123");
    /**
     * This is the same UUID string as THERMO_UNIVOCAL_TOKEN_CHAR, so TYPE_READ_SETTINGS and
     * TYPE_READ_UNIVOCAL_TOKEN both read one characteristic.
     */
    private static final UUID THERMO_READ_SETTINGS_CHAR  = UUID.fromString("0000bbee-1212-efde-1523-785fef13d123");

    /**
     * The DFU UUIDs use a base of their own, distinct from the thermostat base in the last group;
     * only the control point is mapped by the constructor.
     */
    private static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    private static final UUID DFU_CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    private static final UUID DFU_VERSION = UUID.fromString("00001534-1212-efde-1523-785feabcd123");

    /**
     * Both fields stay null when the constructor's switch has no case for the type.
     */
    public UUID serviceUUID;
    public UUID characteristicUUID;

    // operation codes: 0 = read, 1 = write, 2 = write descriptor, 3 = enable notification
    public BLEoperation(int type) {
        // The type is stored before the switch, so it is kept even when no case matches.
        this.type = type;
        // Cases are grouped by target, not by numeric order. Every body ends in break, since
        // falling through would overwrite the fields with the next case's target. For example,
        // TYPE_WRITE_SETPOINT (3) resolves to THERMO_SERVICE, THERMO_SETPOINT_CHAR and operation
        // 1.
        switch (type) {
            // Authentication is a plain read of the Generic Access device-name characteristic, the
            // same target as TYPE_READ_NAME, so the two objects differ only in type.
            case TYPE_AUTH:
                this.serviceUUID = GENERIC_ACCESS_SERVICE;
                this.characteristicUUID = GENERIC_ACCESS_DEVICE_NAME_CHAR;
                this.operation = 0;
                break;
            case TYPE_READ_MEASUREMENT:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_MEASUREMENT_CHAR;
                this.operation = 0;
                break;
            case TYPE_READ_CONTROL:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_CONTROL_CHAR;
                this.operation = 0;
                break;
            case TYPE_READ_SCHEDULERS:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_SCHEDULER_CHAR;
                this.operation = 0;
                break;
            case TYPE_READ_SETPOINT:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_SETPOINT_CHAR;
                this.operation = 0;
                break;
            case TYPE_READ_NAME:
                this.serviceUUID = GENERIC_ACCESS_SERVICE;
                this.characteristicUUID = GENERIC_ACCESS_DEVICE_NAME_CHAR;
                this.operation = 0;
                break;
            case TYPE_READ_SERIAL_NUMBER:
                this.serviceUUID = DEVICE_INFORMATION_SERVICE;
                this.characteristicUUID = DEVICE_INFORMATION_SERIAL_NUMBER_CHAR;
                this.operation = 0;
                break;
            case TYPE_READ_FW_VERSION:
                this.serviceUUID = DEVICE_INFORMATION_SERVICE;
                this.characteristicUUID = DEVICE_INFORMATION_FIRMWARE_REVISION_CHAR;
                this.operation = 0;
                break;
            case TYPE_READ_HW_VERSION:
                this.serviceUUID = DEVICE_INFORMATION_SERVICE;
                this.characteristicUUID = DEVICE_INFORMATION_HARDWARE_REVISION_CHAR;
                this.operation = 0;
                break;
            case TYPE_READ_MODEL:
                this.serviceUUID = DEVICE_INFORMATION_SERVICE;
                this.characteristicUUID = DEVICE_INFORMATION_MODEL_NUMBER_CHAR;
                this.operation = 0;
                break;
            case TYPE_READ_PIN:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_PIN_CHAR;
                this.operation = 0;
                break;
            // The setpoint write reuses the characteristic that TYPE_READ_SETPOINT reads; only the
            // operation changes, from 0 to 1.
            case TYPE_WRITE_SETPOINT:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_SETPOINT_CHAR;
                this.operation = 1;
                break;
            // Fourteen control types fall through to one body. Their objects differ only in type:
            // all write THERMO_CONTROL_CHAR with operation 1, and nothing here encodes which
            // setting is meant.
            case TYPE_WRITE_CONTROL_ECO:
            case TYPE_WRITE_CONTROL_MODE:
            case TYPE_WRITE_CONTROL_SCHEDULER:
            case TYPE_WRITE_CONTROL_LANGUAGE:
            case TYPE_WRITE_CONTROL_SEASON:
            case TYPE_WRITE_CONTROL_LOGS: // enable - disable device logging
            case TYPE_WRITE_CONTROL_BRIGHTNESS:
            case TYPE_WRITE_CONTROL_COLOR_R:
            case TYPE_WRITE_CONTROL_COLOR_G:
            case TYPE_WRITE_CONTROL_COLOR_B:
            case TYPE_WRITE_CONTROL_HYSTERESIS:
            case TYPE_WRITE_CONTROL_OFFSET_TEMP:
            case TYPE_WRITE_CONTROL_DELAY:
            case TYPE_WRITE_CONTROL_FACTORY_RESET:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_CONTROL_CHAR;
                this.operation = 1;
                break;
            case TYPE_WRITE_SCHEDULERS:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_SCHEDULER_CHAR;
                this.operation = 1;
                break;
            case TYPE_WRITE_PIN:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_PIN_CHAR;
                this.operation = 1;
                break;
            // The timestamp write has no read counterpart among the types.
            case TYPE_WRITE_TIMESTAMP:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_TIME_CHAR;
                this.operation = 1;
                break;
            case TYPE_WRITE_NAME:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_WRITE_DEVICE_NAME_CHAR;
                this.operation = 1;
                break;
            // Operation 3 enables notifications on the logs characteristic.
            // TYPE_WRITE_CONTROL_LOGS instead writes the shared control characteristic.
            case TYPE_ENABLE_LOG_NOTIFICATION:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_LOGS_CHAR;
                this.operation = 3;
                break;
            case TYPE_ENABLE_BATTERY_NOTIFICATION:
                this.serviceUUID = BATTERY_SERVICE;
                this.characteristicUUID = BATTERY__LEVEL_CHAR;
                this.operation = 3;
                break;
            // Phone numbers follow the same read/write pairing as PIN and schedulers: one
            // characteristic, with operation 0 or 1.
            case TYPE_READ_PHONE_NUMBERS:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_PHONE_NUMBERS_CHAR;
                this.operation = 0;
                break;
            case TYPE_WRITE_PHONE_NUMBERS:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_PHONE_NUMBERS_CHAR;
                this.operation = 1;
                break;
            case TYPE_READ_UNIVOCAL_TOKEN:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_UNIVOCAL_TOKEN_CHAR;
                this.operation = 0;
                break;
            // THERMO_READ_SETTINGS_CHAR equals the univocal token UUID, so this case and the one
            // above produce the same target and operation.
            case TYPE_READ_SETTINGS:
                this.serviceUUID = THERMO_SERVICE;
                this.characteristicUUID = THERMO_READ_SETTINGS_CHAR;
                this.operation = 0;
                break;
            // This type and TYPE_WRITE_DFU_CHAR both target DFU_CONTROL_POINT. Operation 2 here
            // selects a descriptor write, whereas the next case uses 1 for a write to the
            // characteristic itself.
            case TYPE_WRITE_DFU_DESCRIPTOR:
                this.serviceUUID = DFU_SERVICE;
                this.characteristicUUID = DFU_CONTROL_POINT;
                this.operation = 2;
                break;
            case TYPE_WRITE_DFU_CHAR:
                this.serviceUUID = DFU_SERVICE;
                this.characteristicUUID = DFU_CONTROL_POINT;
                this.operation = 1;
                break;
        }

    }
}
