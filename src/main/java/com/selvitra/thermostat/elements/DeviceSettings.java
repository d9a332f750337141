/*
 * Device configuration with numeric codes for season and language, a shallow clone and an equality
 * check that goes field by field. equals skips device_id, id, fwVersion, model and hwVersion. So
 * settings from different devices or firmware compare equal when the adjustable values match.
 */
package com.selvitra.thermostat.elements;

public class DeviceSettings implements Cloneable {
	
	/**
	 * Codes stored in the season field.
	 */
	public static final int SEASON_WINTER = 0;
	public static final int SEASON_SUMMER = 1;
	
	/**
	 * Codes stored in the language field.
	 */
	public static final int LANG_EN = 0;
	public static final int LANG_IT = 1;
	public static final int LANG_DE = 2;
	public static final int LANG_FR = 3;
	
	public boolean 		away                = false;                 // Away mode
	public int 			season  			= SEASON_WINTER;         // Season setting
	public float 		awayTemperature		= 0;                     // Temperature during the away state
	public boolean 		alarms                = true;
	public int 			sendDataToServer    = 1;
	public int 			autoUpdate           = 1;
	public int 			device_id			= 0;
	public int 			id 					= 0;
	public String 		fwVersion    		= "---";
	public String 		model     			= "---";
	public String 		hwVersion    		= "---";
	public int 			language 			= LANG_EN;
	public int 			auto_brightness 	= 0; 		// Automatic brightness
	public int 			brightness_level 	= 0;
	public int 			lock 				= 0; 		// Lock the device
	public int 			temperature_color 	= 0;
	public int 			hysteresis 			= 0;
	public int 			offset_temperature 	= 0; 		// Offset the read temperature
	public int 			delay 				= 0;

	
	/**
	 * Field initialisers run before this body, so these assignments override their 0 defaults. A
	 * new instance starts with automatic brightness on and a level of 5.
	 */
	public DeviceSettings() {
		auto_brightness = 1;
		brightness_level = 5;
	}

	/**
	 * A shallow copy gives an independent object, because every field is a primitive or an
	 * immutable String.
	 */
	public DeviceSettings clone() throws CloneNotSupportedException {
		DeviceSettings clone = (DeviceSettings) super.clone();
		return clone;
	}
	
	public boolean equals(DeviceSettings obj) {
		if (away != obj.away)
			return false;
		if (season != obj.season)
			return false;
		// Exact float comparison: 20.0 and 20.000001 count as different.
		if (awayTemperature != obj.awayTemperature)
			return false;
		if (alarms != obj.alarms)
			return false;
		if (sendDataToServer != obj.sendDataToServer)
			return false;
		if (autoUpdate != obj.autoUpdate)
			return false;
		if (language != obj.language)
			return false;
		if (auto_brightness != obj.auto_brightness)
			return false;
		if (brightness_level != obj.brightness_level)
			return false;
		if (lock != obj.lock)
			return false;
		if (temperature_color != obj.temperature_color)
			return false;
		if (hysteresis != obj.hysteresis)
			return false;
		if (offset_temperature != obj.offset_temperature)
			return false;
		if (delay != obj.delay)
			return false;
		
		return true;
	}

}
