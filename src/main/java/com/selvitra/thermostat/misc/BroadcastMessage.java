/*
 * Wraps an Android broadcast Intent. The object holds a Context, an action string and
 * string-to-string extras, and send copies every extra into a fresh Intent and broadcasts it
 * through the context. The constants are the action names and extra keys that senders and
 * receivers must match exactly. A context must be set before send is called, and clear resets all
 * three fields so the object can be reused for another message.
 */
package com.selvitra.thermostat.misc;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class BroadcastMessage {
	private Context context = null;
	private String action = "";
	private HashMap<String, String> extras = new HashMap<String, String>();

	/**
	 * Keys for extras. Since send only stores String values, receivers must read them back as
	 * strings.
	 */
	public static final String EXTRA_APP_STATE = "com.selvitra.thermostat.broadcast.message.action.app.extra_state";
	public static final String EXTRA_TO_BLE_STATE = "com.selvitra.thermostat.broadcast.message.action.to.ble.extra_state";
	public static final String EXTRA_FROM_BLE_STATE = "com.selvitra.thermostat.broadcast.message.action.from.ble.extra_state";

	/**
	 * Action strings. An IntentFilter matches an action only by exact string equality, so a
	 * receiver must register the identical text.
	 */
	public static final String ACTION_APP = "com.selvitra.thermostat.broadcast.message.action.app";
	public static final String ACTION_APP_ON_START = "com.selvitra.thermostat.broadcast.message.action.app.on_start";
	public static final String ACTION_APP_ON_STOP = "com.selvitra.thermostat.broadcast.message.action.app.on_stop";
	public static final String ACTION_APP_ON_PAUSE = "com.selvitra.thermostat.broadcast.message.action.app.on_pause";
	public static final String ACTION_APP_ON_RESUME = "com.selvitra.thermostat.broadcast.message.action.app.on_resume";
	public static final String ACTION_TO_BLE = "com.selvitra.thermostat.broadcast.message.action.to.ble";
	public static final String ACTION_FROM_BLE = "com.selvitra.thermostat.broadcast.message.action.from.ble";
	public static final String ACTION_FROM_BLE_WRITE_SCHEDULERS = "com.selvitra.thermostat.broadcast.message.from.action.ble.write.schedulers";
	public static final String ACTION_FROM_BLE_WRITE_SETPOINT = "com.selvitra.thermostat.broadcast.message.from.action.ble.write.setpoint";
	public static final String ACTION_FROM_BLE_WRITE_CONTROL = "com.selvitra.thermostat.broadcast.message.from.action.ble.write.control";
	public static final String ACTION_FROM_BLE_READ_SCHEDULERS = "com.selvitra.thermostat.broadcast.message.from.action.ble.read.schedulers";
	public static final String ACTION_FROM_BLE_READ_SETPOINT = "com.selvitra.thermostat.broadcast.message.from.action.ble.read.setpoint";
	public static final String ACTION_FROM_BLE_READ_MEASUREMENT = "com.selvitra.thermostat.broadcast.message.from.action.ble.read.measurement";
	public static final String ACTION_FROM_BLE_READ_CONTROL = "com.selvitra.thermostat.broadcast.message.from.action.ble.read.control";
	public static final String ACTION_FROM_BLE_AUTH_DEVICE = "com.selvitra.thermostat.broadcast.message.from.action.ble.auth.device";
	public static final String ACTION_FROM_BLE_FIND_DEVICE_STARTED = "com.selvitra.thermostat.broadcast.message.action.from.ble.find.device.started";
	public static final String ACTION_FROM_BLE_FIND_DEVICE_STOPPED = "com.selvitra.thermostat.broadcast.message.action.from.ble.find.device.stopped";
	public static final String ACTION_FROM_BLE_FIND_DEVICE = "com.selvitra.thermostat.broadcast.message.action.from.ble.find.device";
	public static final String ACTION_TO_BLE_START_SCAN = "com.selvitra.thermostat.broadcast.message.to.action.ble.scan.start";
	public static final String ACTION_TO_BLE_STOP_SCAN = "com.selvitra.thermostat.broadcast.message.to.action.ble.scan.stop";
	public static final String ACTION_TO_BLE_ADD_DEVICE = "com.selvitra.thermostat.broadcast.message.to.action.ble.add.device";
	public static final String ACTION_TO_BLE_LOAD_DEVICES = "com.selvitra.thermostat.broadcast.message.to.action.ble.load.devices";
	public static final String ACTION_TO_BLE_FIND_DEVICE_START = "com.selvitra.thermostat.broadcast.message.to.action.ble.find,device.start";
	public static final String ACTION_TO_BLE_FIND_DEVICE_STOP = "com.selvitra.thermostat.broadcast.message.to.action.ble.find.device.stop";
	public static final String ACTION_TO_BLE_AUTH_DEVICE = "com.selvitra.thermostat.broadcast.message.to.action.ble.auth.device";
	public static final String ACTION_TO_BLE_WRITE_SCHEDULERS = "com.selvitra.thermostat.broadcast.message.to.action.ble.write.schedulers";
	public static final String ACTION_TO_BLE_WRITE_SETPOINT = "com.selvitra.thermostat.broadcast.message.to.action.ble.write.setpoint";
	public static final String ACTION_TO_BLE_WRITE_CONTROL = "com.selvitra.thermostat.broadcast.message.to.action.ble.write.control";
	public static final String ACTION_TO_BLE_READ_SCHEDULERS = "com.selvitra.thermostat.broadcast.message.to.action.ble.read.schedulers";
	public static final String ACTION_TO_BLE_READ_SETPOINT = "com.selvitra.thermostat.broadcast.message.to.action.ble.read.setpoint";
	public static final String ACTION_TO_BLE_READ_CONTROL = "com.selvitra.thermostat.broadcast.message.to.action.ble.read.control";
	public static final String ACTION_TO_BLE_READ_MEASUREMENT = "com.selvitra.thermostat.broadcast.message.to.action.ble.read.measurement";
	public static final String ACTION_TO_BLE_WRITE = "com.selvitra.thermostat.broadcast.message.to.action.ble.write";
	public static final String ACTION_ADD_DEMO_DEVICE = "com.selvitra.thermostat.broadcast.message.action.add.demo.device";
	public static final String ACTION_NOTIFICATION_FW_UPDATE = "com.selvitra.thermostat.broadcast.message.action.ble.new.device.notification.connect";
	public static final String ACTION_BLE_NEW_DEVICE_NOTIFICATION_DISMISS = "com.selvitra.thermostat.broadcast.message.action.ble.new.device.notification.dismiss";
	public static final String ACTION_BLE_NEW_DEVICE_NOTIFICATION_CONNECT = "com.selvitra.thermostat.broadcast.message.action.ble.new.device.notification.connect";
	public static final String ACTION_GET_WEATHER = "com.selvitra.thermostat.broadcast.message.action.get.weather";
	public static final String ACTION_GET_LOCATION = "com.selvitra.thermostat.broadcast.message.action.get.location";
	public static final String ACTION_SEND_LOGS_TO_PORTAL = "com.selvitra.thermostat.broadcast.message.action.send.logs.to.portal";

	/**
	 * Extra keys intended as the name argument of addExtra, with String values.
	 */
	public static final String PARAM_FROM_BLE_RESULT = "com.selvitra.thermostat.broadcast.message.action.from.ble.param.result";
	public static final String PARAM_FROM_BLE_NAME = "com.selvitra.thermostat.broadcast.message.action.from.ble.param.name";
	public static final String PARAM_FROM_BLE_ADDRESS = "com.selvitra.thermostat.broadcast.message.action.from.ble.param.address";
	public static final String PARAM_TO_BLE_ADDRESS = "com.selvitra.thermostat.broadcast.message.action.to.ble.param.address";
	public static final String PARAM_FROM_BLE_RESULT_FAIL = "com.selvitra.thermostat.broadcast.message.action.from.ble.param.result.fail";

	/**
	 * Context starts as null, so setContext is required before send.
	 */
	public BroadcastMessage() {
		this.context = null;
		this.action = "";
		this.extras = new HashMap<String, String>();
	}

	public BroadcastMessage(Context context) {
		this.context = context;
		this.action = "";
		this.extras = new HashMap<String, String>();
	}

	/**
	 * The extras map starts empty, and addExtra fills it.
	 */
	public BroadcastMessage(Context context, String action) {
		this.context = context;
		this.action = action;
		this.extras = new HashMap<String, String>();
	}

	/**
	 * Stores the map by reference, so later addExtra calls change the caller's map too. A null map
	 * makes send and addExtra throw.
	 */
	public BroadcastMessage(Context context, String action, HashMap<String, String> extras) {
		this.context = context;
		this.action = action;
		this.extras = extras;
	}

	/**
	 * Builds a new Intent on every call, so the same message can be sent repeatedly. An empty
	 * action is sent as is.
	 */
	public void send() {
		Intent i = new Intent();
		i.setAction(this.action);

		// Keys and values pass through toString, so a null value in the map throws
		// NullPointerException here.
		for(Map.Entry entry: this.extras.entrySet()) {
			i.putExtra(entry.getKey().toString(), entry.getValue().toString());
		}

		// sendBroadcast is asynchronous: send returns before any receiver runs.
		this.context.sendBroadcast(i);
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the map by reference; no copy is made.
	 */
	public void setExtras(HashMap<String, String> extras) {
		this.extras = extras;
	}

	/**
	 * Putting an existing name replaces its earlier value.
	 */
	public void addExtra(String name, String value) {
		this.extras.put(name, value);
	}

	/**
	 * Assigns a new map instead of emptying the old one, so a map passed in earlier keeps its
	 * entries. The context is reset to null, so setContext must be called before the next send.
	 */
	public void clear() {
		this.context = null;
		this.action = "";
		this.extras = new HashMap<String, String>();
	}
}
