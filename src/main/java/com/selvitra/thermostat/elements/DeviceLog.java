/*
 * One status reading of a thermostat: temperatures, humidity, battery and state flags for a device
 * at a timestamp. It is decoded either from a JSON object or from a packed byte record, and
 * compareTo sorts readings by timestamp.
 */
package com.selvitra.thermostat.elements;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLog implements Comparable<DeviceLog> {
	
	public int 			id 				= 0;
	public int 			device_id 		= 0;
	public long			timestamp		= 0;
	
	public float 		t_wall 		  	= 0;
	public float 		t_ambient  		= 0;
	public float 		t_set	  		= 0;
	public int 			humidity		= 0;
	public int 			battery_level   = 0;
	public int 			eco  			= 0;
	public int 			season			= 0;
	public int 			mode			= 0;
	public int 			scheduler  		= 0;
	public int 			output	 		= 0;
	public int 			low_battery 	= 0;
	public int 			pairing 		= 0;
	public int 			attention		= 0;
	
	public int 			dispatched 		= 0;
	
	
	public DeviceLog() {
		
	}
	
	/**
	 * Temperatures arrive as integer tenths, so 215 becomes 21.5. A missing key makes getInt
	 * throw, the trace is printed, and every field after that key keeps its default of 0.
	 * battery_level and low_battery are not read here.
	 */
	public DeviceLog(int device_id, long timestamp, JSONObject jso) {
		this.timestamp = timestamp;
		this.device_id = device_id;
		
		try {
			t_wall 		= (float)jso.getInt("t_wall")/10;
			t_ambient 	= (float)jso.getInt("t_ambient")/10;
			t_set 		= (float)jso.getInt("t_set")/10;
			season 		= (int)jso.getInt("season");
			eco 		= (int)jso.getInt("eco");
			mode 		= (int)jso.getInt("mode");
			scheduler 	= (int)jso.getInt("scheduler");
			output 		= (int)jso.getInt("output");
			pairing 	= (int)jso.getInt("pairing");
			attention 	= (int)jso.getInt("attention");
			humidity 	= jso.getInt("humidity");
			
			dispatched = 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public DeviceLog(int device_id, long timestamp, byte[] b) {
		this.timestamp = timestamp;
		this.device_id = device_id;
		
		
		// The top seven bits of b[1] hold the wall temperature in half degrees: b[1] = 0x5A (90)
		// gives 90 >> 1 = 45, then 45 / 2 = 22.5.
		t_wall 		= (float)((b[1] & 0xFE) >> 1)/(float)2; 
		
		// Nine-bit value in tenths: b[0] is the low byte and bit 0 of b[1] is bit 8. b[0] = 0xD7
		// (215) with that bit clear gives 21.5.
		t_ambient	= (((b[1] & 0xFF) << 8) | (b[0] & 0xFF)) & 0x1FF; // Remove higher bits
		t_ambient		/= (float)10; // There are decimals.
		
		// Set-point in half-degree steps: 44 becomes 22.0.
		t_set 		= b[2] | (b[3] << 8);
		t_set 			/= (float)2; // There is a decimal!
		
		// Sixteen-bit little-endian state word. Bit 0 is season, bit 1 eco, bits 3–4 mode (bit 3
		// low), bits 5–6 scheduler, bit 8 output, bit 10 low battery, bit 14 pairing and bit 15
		// attention. Example: 0x0109 sets season 1, mode 1 and output 1.
		int state = (b[4] & 0xFF) | ((b[5] & 0xFF) << 8);
		
		season 		= (int) (state & 0x1);
		eco 		= (int) ((state >> 1) & 0x1);
		mode 		= (int) ( ((state >> 3) & 0x1) | ( ((state >> 4) & 0x1) << 1) );
		scheduler 	= (int) ( ((state >> 5) & 0x1) | ( ((state >> 6) & 0x1) << 1) );
		output 		= (int) ((state >> 8) & 0x1);
		low_battery = (int) ((state >> 10) & 0x1);
		pairing 	= (int) ((state >> 14) & 0x1);
		attention 	= (int) ((state >> 15) & 0x1);
		
		// The record must hold at least seven bytes, or this index throws.
		humidity 	= b[6];
		
		// An 8-byte record carries a battery level. An 11-byte record carries bytes 7–10 as a
		// signed big-endian 32-bit value, which replaces the timestamp argument. Any other length
		// keeps both.
		if (b.length == 8) {
			battery_level = b[7];
		} else if (b.length == 11) {
			// Build the timestamp
			byte[] value = new byte[] {
					(byte) (b[7] & 0xFF), 
					(byte) (b[8] & 0xFF), 
					(byte) (b[9] & 0xFF), 
					(byte) (b[10] & 0xFF)};
			this.timestamp = new BigInteger(value).longValue();
		}
		
		dispatched = 0;
	}

	/**
	 * Ascending by timestamp; equal timestamps compare as 0.
	 */
	@Override
	public int compareTo(DeviceLog another) {
		if ( this.timestamp > another.timestamp ) return 1;
		if ( this.timestamp < another.timestamp ) return -1;
		return 0;
	}
}
