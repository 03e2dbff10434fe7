/*
 * Holds a Calendar and a 24-hour flag, which ClockStatus builds on each update. formatTime formats
 * the calendar with one of two shared static formats, chosen by the flag. Equality and hashing
 * cover both fields.
 */
package com.taltelio.android.wp7ui.statusbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeSnapshot implements Cloneable {

	/**
	 * Built once when the class loads and shared by every snapshot. formatTime uses only
	 * timeFormat and shortFormat.
	 */
	private static final SimpleDateFormat 
		firstFormat = new SimpleDateFormat(
				AlarmState.decrypt("")),
		secondFormat = new SimpleDateFormat(
				AlarmState.decrypt("")),
		thirdFormat =  new SimpleDateFormat(
				AlarmState.decrypt("")),
		timeFormat =  new SimpleDateFormat(
				AlarmState.decrypt("")),
		fifthFormat =  new SimpleDateFormat(
				AlarmState.decrypt("")), 
		shortFormat = new SimpleDateFormat(
				AlarmState.decrypt("")),
		seventhFormat = new SimpleDateFormat(
				AlarmState.decrypt("")),
		eighthFormat = new SimpleDateFormat(
				AlarmState.decrypt("")),
		ninthFormat = new SimpleDateFormat(
				AlarmState.decrypt(""));
	
	public TimeSnapshot(
			final Calendar calendar, final boolean is24Hour) {
		this.calendar = calendar;
		this.is24Hour = is24Hour;
	}
	
	private final Calendar calendar;
	private final boolean is24Hour;
	
	public final String formatTime() {
		// Reads the calendar when called, so the text follows any later change to that Calendar
		// object.
		final Date date = calendar.getTime();
		
		final SimpleDateFormat format =
				(is24Hour) ? timeFormat : shortFormat;
		
		return (format == null) ? null : format.format(date);
	}
	
	@Override
	protected final Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public final String toString() {
		// The class name followed by the hash in hex, so a hash of 255 appends "ff".
		return this.getClass().getName() + "" 
				+ Integer.toHexString(hashCode());
	}
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 7;
		// For a null calendar with is24Hour true: 31*7+0 = 217, then 217+7+1 = 225.
		result = prime * result
				+ ((calendar == null) ? 0 : calendar.hashCode());
		result = result + 7 + (is24Hour ? 1 : 0);
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		boolean r = true;
		
		if (this != obj) {
			if (!(obj instanceof TimeSnapshot)) {
				r = false;
			} else {
				final TimeSnapshot other = (TimeSnapshot) obj;
				// Equal when the flags match and the calendars are both null or equal by
				// Calendar.equals.
				r = is24Hour == other.is24Hour && (calendar == null
						? other.calendar == null : calendar.equals(other.calendar));
			}
		}
		
		return r;
	}
	
}
