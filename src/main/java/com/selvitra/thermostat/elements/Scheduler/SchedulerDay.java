/*
 * Represents one weekday of a schedule as a day number from 0 (Sunday) to 6 (Saturday) plus a
 * mutable list of SchedulerEvent entries. remove and getEvent match events by value (hour, minute
 * and temperature), not by identity or id. orderEvents sorts the list in place by time of day.
 * Parceling writes the events and then the day, and the Parcel constructor reads them in that same
 * order.
 */
package com.selvitra.thermostat.elements.Scheduler;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SchedulerDay implements Parcelable {
	public static final int DAY_SUNDAY = 0;
	public static final int DAY_MONDAY = 1;
	public static final int DAY_TUESDAY = 2;
	public static final int DAY_WEDNESDAY = 3;
	public static final int DAY_THURSDAY = 4;
	public static final int DAY_FRIDAY = 5;
	public static final int DAY_SATURDAY = 6;

	/**
	 * Package-private so that Scheduler can read day and events directly.
	 */
	int day;
	List<SchedulerEvent> events;

	/**
	 * An out-of-range day falls back to 1 (Monday); for example, 7 becomes 1.
	 */
	public SchedulerDay(int day) {
		this.day = 1;
		events = new ArrayList<>();
		if (day >= 0 && day <= 6) {
			this.day = day;
		}
	}

	protected SchedulerDay(Parcel in) {
		events = in.readArrayList(SchedulerEvent.class.getClassLoader());
		day = in.readInt();
	}

	public void addEvent(SchedulerEvent schedulerEvent) {
		events.add(schedulerEvent);
	}

	/**
	 * Validates the event's own fields with its own range checks.
	 */
	public boolean isValidEvent(SchedulerEvent schedulerEvent) {
		return schedulerEvent.isValidTemp(schedulerEvent.temperature) && schedulerEvent.isValidTime(schedulerEvent.hour, schedulerEvent.minute);
	}


	/**
	 * Removes only the first matching event, so any duplicates with the same time and temperature
	 * remain.
	 */
	public void remove(SchedulerEvent schedulerEvent) {
		SchedulerEvent tmp_event = null;
		for (int i = 0; i<this.events.size(); i++) {
			tmp_event = this.events.get(i);
			if (tmp_event.hour == schedulerEvent.hour && tmp_event.minute == schedulerEvent.minute && tmp_event.temperature == schedulerEvent.temperature) {
				this.events.remove(i);
				break;
			}
		}
	}

	public SchedulerEvent getEvent(SchedulerEvent schedulerEvent) {
		for (SchedulerEvent tmp_event: this.events) {
			if (tmp_event.hour == schedulerEvent.hour && tmp_event.minute == schedulerEvent.minute && tmp_event.temperature == schedulerEvent.temperature) {
				return tmp_event;
			}
		}
		return null;
	}

	/**
	 * Returns the live list, so a caller's changes alter this day.
	 */
	public List<SchedulerEvent> getEvents() {
		return this.events;
	}

	/**
	 * Stores the given reference without copying it.
	 */
	public void setEvents(List<SchedulerEvent> events) {
		this.events = events;
	}

	public void orderEvents() {
		if (this.events == null || this.events.size() == 0) {
			return;
		}

		/**
		 * Order scheduler by time
		 */
		Collections.sort(this.events, new Comparator<SchedulerEvent>() {
			@Override
			public int compare(SchedulerEvent e1, SchedulerEvent e2) {
				// Prefixing "00" and keeping the last two characters zero-pads each part. For
				// 7:05, hour "007" becomes "07" and minute "005" becomes "05", giving 705. A time
				// of 24:00 gives 2400 and sorts last. Equal times return 0, and Collections.sort
				// is stable, so events at the same time keep their order.
				String hour1 = "00" + e1.hour;
				String hour2 = "00" + e2.hour;
				String minute1 = "00" + e1.minute;
				String minute2 = "00" + e2.minute;
				int first_time = 0;
				int second_time = 0;

				first_time = Integer.parseInt(hour1.substring(hour1.length() - 2) + minute1.substring(minute1.length() - 2));
				second_time = Integer.parseInt(hour2.substring(hour2.length() - 2) + minute2.substring(minute2.length() - 2));

				if (first_time > second_time) {
					return 1;
				} else if (first_time < second_time) {
					return -1;
				} else {
					return 0;
				}
			}
		});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(events);
		dest.writeInt(day);
	}

	public static final Creator<SchedulerDay> CREATOR = new Creator<SchedulerDay>() {
		@Override
		public SchedulerDay createFromParcel(Parcel in) {
			return new SchedulerDay(in);
		}

		@Override
		public SchedulerDay[] newArray(int size) {
			return new SchedulerDay[size];
		}
	};
}
