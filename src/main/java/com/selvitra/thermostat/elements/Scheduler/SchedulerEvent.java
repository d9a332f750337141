/*
 * Represents one schedule point: a time of day and a target temperature, plus an id carried
 * through parcels. The constructor silently drops values that fail the range checks, leaving the
 * field defaults in place.
 */
package com.selvitra.thermostat.elements.Scheduler;

import android.os.Parcel;
import android.os.Parcelable;

public class SchedulerEvent implements Parcelable {
	public int hour = 0;
	public int minute = 0;
	public float temperature = 0;
	public int id = 0;
	public static final int NO_EVENT = 99;

	public SchedulerEvent() {

	}

	/**
	 * An invalid time leaves both hour and minute at 0. For example, (25, 10, 20f) gives 00:00 at
	 * 20°. An invalid temperature stays 0.
	 */
	public SchedulerEvent(int hour, int minute, float temp) {
		if (isValidTime(hour, minute)) {
			this.hour = hour;
			this.minute = minute;
		}

		if (isValidTemp(temp)) {
			this.temperature = temp;
		}
	}

	/**
	 * Reads fields in the same order writeToParcel writes them.
	 */
	protected SchedulerEvent(Parcel in) {
		hour = in.readInt();
		minute = in.readInt();
		temperature = in.readFloat();
		id = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(hour);
		dest.writeInt(minute);
		dest.writeFloat(temperature);
		dest.writeInt(id);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SchedulerEvent> CREATOR = new Creator<SchedulerEvent>() {
		@Override
		public SchedulerEvent createFromParcel(Parcel in) {
			return new SchedulerEvent(in);
		}

		@Override
		public SchedulerEvent[] newArray(int size) {
			return new SchedulerEvent[size];
		}
	};

	/**
	 * Inclusive range, so both 0 and 51 pass.
	 */
	public boolean isValidTemp(float temp) {
		return (temp >= 0 && temp <= 51);
	}

	public boolean isValidTime(int hour, int minute) {
		// 24:00 is accepted as end of day; 24:01 is rejected.
		boolean midnight = hour == 24 && minute == 0;
		return (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) || midnight;
	}
}
