/*
 * A phone number held as a prefix string and a number string. A shallow clone gives an independent
 * copy because both fields are immutable Strings, and equals needs both strings to match.
 */
package com.selvitra.thermostat.elements;

public class DevicePhoneNumber implements Cloneable {
	
	public String prefix = "";
	public String number = "";

	public DevicePhoneNumber() {
		
	}

	public DevicePhoneNumber clone() throws CloneNotSupportedException {
		DevicePhoneNumber clone = (DevicePhoneNumber) super.clone();
		return clone;
	}
	
	public boolean equals(DevicePhoneNumber obj) {
		if (prefix.equals(obj.prefix) == false)
			return false;
		if (number.equals(obj.number) == false)
			return false;
		return true;
	}

	
}
