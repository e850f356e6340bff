/*
 * Holds one alarm as mutable state: id and type, enable and repeat flags, a weekday set, begin and
 * end dates and times as strings, and raw command bytes for begin and end. Whether weekdays or
 * dates apply follows from the type alone through isWeekable, and nothing clears the fields the
 * type does not use. getWeekdays returns the live field, so edits through it change this clock
 * just as the add, remove and clear calls do. clone copies the weekday set but shares both byte
 * arrays with the original.
 */
package com.sollerix.iots.alarmclock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 闹钟
 * <p>Types: 1 dated one-shot, 2 weekly one-shot, 3 dated period, 4 weekly period. Dates are
 * "MM-dd", times "HH:mm", weekdays 0..6. The contents are the commands fired at begin and end.
 */
public class AlarmClock implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int type;
	private boolean enabled;
	private boolean repeat;
	/**
	 * Starts empty and is replaced only inside clone, so callers can add to it at once; the
	 * HashSet drops duplicate weekdays.
	 */
	private HashSet<Integer> weekdays = new HashSet<Integer>();
	private String beginDate;
	private String endDate;
	private String beginTime;
	private String endTime;
	private byte[] beginContents;
	private byte[] endContents;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Types 2 and 4 run on weekdays, the others on dates.
	 */
	public boolean isWeekable() {
		return type == 2 || type == 4;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public Set<Integer> getWeekdays() {
		return weekdays;
	}

	public void addWeekday(int weekday) {
		weekdays.add(weekday);
	}

	public void removeWeekday(int weekday) {
		weekdays.remove(weekday);
	}

	public void addWeekdays(Set<Integer> days) {
		weekdays.addAll(days);
	}

	public void clearWeekdays() {
		weekdays.clear();
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public byte[] getBeginContents() {
		return beginContents;
	}

	public void setBeginContents(byte[] beginContents) {
		this.beginContents = beginContents;
	}

	public byte[] getEndContents() {
		return endContents;
	}

	public void setEndContents(byte[] endContents) {
		this.endContents = endContents;
	}

	/**
	 * The weekdays set is copied, so editing the clone leaves this clock as it is.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public AlarmClock clone() {
		try {
			AlarmClock clock = (AlarmClock) super.clone();
			// Without this copy both clocks would share one set, and a weekday added to one would
			// show up in the other.
			clock.weekdays = (HashSet<Integer>) weekdays.clone();
			return clock;
		} catch (CloneNotSupportedException e) {
			// This can't happen because the class implements Cloneable; wrapping it keeps checked
			// exceptions out of clone's signature.
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		// Arrays.toString prints the command bytes as signed numbers, and a null array prints as
		// null.
		return "AlarmClock [id=" + id + ", type=" + type + ", enabled=" + enabled
				+ ", repeat=" + repeat + ", weekdays=" + weekdays + ", beginDate="
				+ beginDate + ", beginTime=" + beginTime + ", endDate=" + endDate
				+ ", endTime=" + endTime + ", beginContents=" + Arrays.toString(beginContents)
				+ ", endContents=" + Arrays.toString(endContents) + "]";
	}
}
