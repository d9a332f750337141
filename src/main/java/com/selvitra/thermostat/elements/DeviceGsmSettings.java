/*
 * Holds a device's list of phone numbers. The clone is deep: the copy gets its own list of cloned
 * numbers. Equality needs two lists of the same size where each number in one has an equal number
 * in the other.
 */
package com.selvitra.thermostat.elements;

import java.util.ArrayList;
import java.util.List;

public class DeviceGsmSettings implements Cloneable {
	
	public List<DevicePhoneNumber> devicePhoneNumbers = new ArrayList<DevicePhoneNumber>();

	public DeviceGsmSettings() {
		
	}

	public DeviceGsmSettings clone() throws CloneNotSupportedException {
		DeviceGsmSettings clone = (DeviceGsmSettings) super.clone();
		// super.clone copies only the list reference, so a fresh list is built here and filled
		// with clones, leaving the copy and the original unaffected by each other's edits.
		clone.devicePhoneNumbers = new ArrayList<DevicePhoneNumber>();
		for (DevicePhoneNumber number: devicePhoneNumbers)
			clone.devicePhoneNumbers.add(number.clone());
		return clone;
	}
	
	/**
	 * Order does not matter: [A, B] equals [B, A].
	 */
	public boolean equals(DeviceGsmSettings obj) {
		if (devicePhoneNumbers.size() != obj.devicePhoneNumbers.size())
			return false;
		
		// Every number of this list must have a match in the other list
		for (DevicePhoneNumber number1: devicePhoneNumbers) {
			boolean equal = false;
			for (DevicePhoneNumber number2: obj.devicePhoneNumbers) {
				// Resolves to DevicePhoneNumber.equals(DevicePhoneNumber), which compares prefix
				// and number.
				if (number2.equals(number1)) {
					equal = true;
					break;
				}
			}
			if (!equal)
				return false;
		}
		
		return true;
	}

	
}
