/*
 * Holds a weekly heating schedule for one device as a list of per-weekday SchedulerDay objects,
 * each carrying SchedulerEvent entries of time and temperature. The constructor seeds seven days,
 * and events are added or removed by day number through getDay, which searches that list in order.
 * Instances cross Android component boundaries as Parcelables: writeToParcel emits days,
 * device_id, number and name in that order, and the Parcel constructor must read them back in
 * exactly the same order.
 */
package com.selvitra.thermostat.elements.Scheduler;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Scheduler implements Parcelable {
	/**
	 * Stays 0 unless the constructor receives a positive id.
	 */
	private int device_id = 0;
	/**
	 * Kept in the range 1 to 4; any other constructor argument leaves it 0.
	 */
	private int number = 0;
	private String name = "";
	private List<SchedulerDay> days;

	/**
	 * Out-of-range arguments are ignored rather than rejected, e.g. number 5 and device_id -1 both
	 * stay 0. The name is stored as given.
	 */
	public Scheduler(int number, int device_id, String name) {
		days = new ArrayList<>();
		if (number > 0 && number <= 4) {
			this.number = number;
		}

		if (device_id > 0) {
			this.device_id = device_id;
		}

		this.name = name;


		// Days are added Monday first, so list position does not match the numeric constants
		// (Sunday is 0). Lookups go by each day's day field, never by index.
		days.add(new SchedulerDay(SchedulerDay.DAY_MONDAY));
		days.add(new SchedulerDay(SchedulerDay.DAY_TUESDAY));
		days.add(new SchedulerDay(SchedulerDay.DAY_WEDNESDAY));
		days.add(new SchedulerDay(SchedulerDay.DAY_THURSDAY));
		days.add(new SchedulerDay(SchedulerDay.DAY_FRIDAY));
		days.add(new SchedulerDay(SchedulerDay.DAY_SATURDAY));
		days.add(new SchedulerDay(SchedulerDay.DAY_SUNDAY));
	}

	/**
	 * Read order mirrors writeToParcel; reordering either side corrupts every field after the
	 * change.
	 */
	protected Scheduler(Parcel in) {
		days = in.readArrayList(SchedulerDay.class.getClassLoader());
		device_id = in.readInt();
		number = in.readInt();
		name = in.readString();
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the first day whose number matches, or null when none does.
	 */
	public SchedulerDay getDay(int day_number) {
		for (SchedulerDay day: days) {
			if (day.day == day_number) {
				return day;
			}
		}
		return null;
	}

	public int getTotalEvents() {
		int total_events = 0;
		for (SchedulerDay day: days) {
			total_events += day.getEvents().size();
		}
		return total_events;
	}

	/**
	 * A missing day is created on demand. Because SchedulerDay maps an out-of-range number to 1, a
	 * call with 9 appends a second Monday, while getDay(1) keeps returning the first one.
	 */
	public void addEvent(int day_number, SchedulerEvent schedulerEvent) {
		SchedulerDay day = this.getDay(day_number);
		if (day == null) {
			day = new SchedulerDay(day_number);
			days.add(day);
		}

		day.addEvent(schedulerEvent);
	}

	/**
	 * Matching is by hour, minute and temperature in SchedulerDay.remove. An unknown day is a
	 * silent no-op.
	 */
	public void removeEvent(int day_number, SchedulerEvent schedulerEvent) {
		SchedulerDay day = this.getDay(day_number);
		if (day == null) {
			return;
		}

		day.remove(schedulerEvent);
	}

	/**
	 * Sorts each of the seven days by time of day. Each getDay call here must find its day.
	 */
	public void orderEvents() {
		getDay(SchedulerDay.DAY_MONDAY).orderEvents();
		getDay(SchedulerDay.DAY_FRIDAY).orderEvents();
		getDay(SchedulerDay.DAY_SATURDAY).orderEvents();
		getDay(SchedulerDay.DAY_SUNDAY).orderEvents();
		getDay(SchedulerDay.DAY_THURSDAY).orderEvents();
		getDay(SchedulerDay.DAY_TUESDAY).orderEvents();
		getDay(SchedulerDay.DAY_WEDNESDAY).orderEvents();
	}

	public void printScheduler() {
		// The switch below maps 0 to 6 onto the SchedulerDay constants; any other value logs an
		// empty label.
		Log.d("===== SCHEDUELR =====", "device_id: " + this.device_id + ", number: " + this.number + ", name: " + this.name);

		for (SchedulerDay day: this.days) {
			String day_text = "";
			switch (day.day) {
				case 0:
					day_text = "SUNDAY";
					break;
				case 1:
					day_text = "MONDAY";
					break;
				case 2:
					day_text = "TUESDAY";
					break;
				case 3:
					day_text = "WEDNESDAY";
					break;
				case 4:
					day_text = "THURSDAY";
					break;
				case 5:
					day_text = "FRIDAY";
					break;
				case 6:
					day_text = "SATURDAY";
					break;
				default:
					day_text = "";
					break;
			}

			Log.d("=== DAY ===", day_text);
			for (SchedulerEvent event: day.events) {
				Log.d("= EVENT", event.hour + ":" + event.minute + " " + event.temperature + "°");
			}
		}
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must stay in step with the Parcel constructor.
		dest.writeList(days);
		dest.writeInt(device_id);
		dest.writeInt(number);
		dest.writeString(name);
	}

	public static final Creator<Scheduler> CREATOR = new Creator<Scheduler>() {
		@Override
		public Scheduler createFromParcel(Parcel in) {
			return new Scheduler(in);
		}

		@Override
		public Scheduler[] newArray(int size) {
			return new Scheduler[size];
		}
	};

	/**
	 * Checked exception that always carries the fixed message "Invalid schedulers".
	 */
	public static class InvalidSchedulersException extends Exception {
		public InvalidSchedulersException() {
			super("Invalid schedulers");
		}
	}
}
