/*
 * Converts alarm clocks to and from the byte frames a module stores. Subclasses build the outgoing
 * frames and parse the variable-length "fire contents" blocks. This base class chooses between
 * one-shot and period packing and decodes the shared record layout. That layout is: byte 0 is the
 * id, the low nibble of byte 1 is the type, and bit 7 of byte 1 set means disabled. Then come
 * type-specific date, time or week fields, then the contents. unpackAlarmClocks walks a
 * count-prefixed run of such records, using each parsed record's content lengths to find the next
 * one.
 */
package com.sollerix.iots.alarmclock;

import android.content.Context;

import com.sollerix.commons.log.HFLog;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.cmd.IMessageSender;
import com.sollerix.iots.info.Module;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Package-private base for the Wi-Fi and Zigbee alarm managers.
 */
abstract class AbstractAlarmManager implements IAlarmManager {

	IMessageSender commandHelper;

	@SuppressWarnings("unused")
	public AbstractAlarmManager(Context context) {
		// Uses the shared sender from HFIotSystem; the context argument is not used.
		commandHelper = HFIotSystem.getMessageSender();
	}

	abstract byte[] genOneshotTimerData(Module module, AlarmClock alarmClock);

	abstract byte[] genPeriodTimerData(Module module, AlarmClock alarmClock);

	/**
	 * Types 1 and 2 are one-shot and types 3 and 4 are period. Any other type, such as
	 * CountDownTimer's 241, throws IllegalArgumentException.
	 */
	byte[] packAlarm(Module module, AlarmClock alarmClock) {
		byte[] data;
		if (alarmClock.getType() == 1 || alarmClock.getType() == 2) {
			data = genOneshotTimerData(module, alarmClock);
		} else if (alarmClock.getType() == 3 || alarmClock.getType() == 4) {
			data = genPeriodTimerData(module, alarmClock);
		} else {
			throw new IllegalArgumentException(
					"The type of alarmClock is not supported.");
		}
		return data;
	}
	
	AlarmClock unpackAlarmClock(byte[] alarmData) throws Exception {
		AlarmClock result = null;
				
		// Only the low nibble carries the type, because bit 7 of the same byte is the disabled
		// flag. An unknown type falls through and returns null.
		int type = (alarmData[1] & 0x0f);
		
		if (type == 1) {
			result = unpackDayOneshotAlarmClock(alarmData);
		} else if (type == 2) {
			result = unpackWeekOneshotAlarmClock(alarmData);
		} else if (type == 3) {
			result = unpackDayPeriodAlarmClock(alarmData);
		} else if (type == 4) {
			result = unpackWeekPeriodAlarmClock(alarmData);
		}
		
		return result;
	}
	
	List<AlarmClock> unpackAlarmClocks(byte[] alarmData) throws Exception {
		// The count is a signed byte, so 0, or any value with the top bit set, gives an empty
		// list.
		int count = alarmData[0]; // byte
		int pos = 1;
		
		ArrayList<AlarmClock> result = new ArrayList<AlarmClock>();
		
		for (int i = 0; i < count; i++) {
			// Copies the remaining tail so that each unpack method can index its record from 0.
			byte[] buffer = new byte[alarmData.length - pos];
			System.arraycopy(alarmData, pos, buffer, 0, buffer.length);
			AlarmClock alarmClock = unpackAlarmClock(buffer);
			// Stops at the first unrecognised type and returns the records parsed so far.
			if (alarmClock == null) {
				HFLog.i(this, "unpackAlarmClock null");
				break;
			}
			result.add(alarmClock);
			
			// Header sizes match the offsets used in the unpack methods (6, 5, 10, 7). For
			// example, a type 2 record with 3 begin-content bytes advances pos by 8. Types 3 and 4
			// also need non-null end contents.
			int type = alarmClock.getType();
			if (type == 1) {
				pos += 6 + alarmClock.getBeginContents().length;
			} else if (type == 2) {
				pos += 5 + alarmClock.getBeginContents().length;
			} else if (type == 3) {
				pos += 10 + alarmClock.getBeginContents().length + alarmClock.getEndContents().length;
			} else if (type == 4) {
				pos += 7 + alarmClock.getBeginContents().length + alarmClock.getEndContents().length;
			}
		}
		
		return result;
	}

	/**
	 * Expects "MM-dd", so "03-15" gives 3. A non-numeric part, or a value above 127, throws
	 * NumberFormatException.
	 */
	byte genMonth(String dateStr) {
		return Byte.valueOf(dateStr.split("-")[0]);
	}

	byte genDay(String dateStr) {
		return Byte.valueOf(dateStr.split("-")[1]);
	}

	/**
	 * Expects "HH:mm", so "07:30" gives 7.
	 */
	byte genHour(String timeStr) {
		return Byte.valueOf(timeStr.split(":")[0]);
	}

	byte genMinute(String timeStr) {
		return Byte.valueOf(timeStr.split(":")[1]);
	}

	/**
	 * Weekday i sets bit i, and repeat sets bit 7. For example, weekdays {1, 3} with repeat gives
	 * 0x8A. Values outside 0..6 are ignored.
	 */
	byte genWeekFlag(AlarmClock alarmClock) {
		// bit0-bit6: weekdays, bit7: repeat

		byte result = 0;

		List<Integer> weekdayList = new ArrayList<Integer>(
				alarmClock.getWeekdays());
		Collections.sort(weekdayList);

		for (int i = 0; i < 7; i++) {
			result |= (weekdayList.contains(i) ? (1 << i) : 0);
		}

		return (byte) (result | (alarmClock.isRepeat() ? 0x80 : 0x00));
	}

	boolean isByteArrayEmpty(byte[] bytes) {
		return (bytes == null || bytes.length == 0);
	}
	
	private AlarmClock unpackDayOneshotAlarmClock(byte[] alarmData) throws Exception {
		AlarmClock result = new AlarmClock();
		result.setType(1);
		
		result.setId(alarmData[0]);
		// A clear bit 7 means enabled.
		result.setEnabled((alarmData[1] & 0x80) == 0 ? true : false);
		result.setRepeat(false);
		// Two-digit fields, so genMonth and genDay can read the string back.
		result.setBeginDate(format(alarmData[2]) + "-" + format(alarmData[3]));
		result.setBeginTime(format(alarmData[4]) + ":" + format(alarmData[5]));
		
		result.setBeginContents(unpackFireContents(alarmData, 6));
		
		return result;
	}
	
	private AlarmClock unpackWeekOneshotAlarmClock(byte[] alarmData) throws Exception {
		AlarmClock result = new AlarmClock();
		result.setType(2);
		
		result.setId(alarmData[0]);
		result.setEnabled((alarmData[1] & 0x80) == 0 ? true : false);
		result.addWeekdays(unpackWeekdays(alarmData[2]));
		// Repeat shares the week byte with the weekday bits, as in genWeekFlag.
		result.setRepeat((alarmData[2] & 0x80) == 0x80 ? true : false);
		result.setBeginTime(format(alarmData[3]) + ":" + format(alarmData[4]));
		
		result.setBeginContents(unpackFireContents(alarmData, 5));
		
		return result;
	}
	
	private AlarmClock unpackDayPeriodAlarmClock(byte[] alarmData) throws Exception {
		AlarmClock result = new AlarmClock();
		result.setType(3);
		
		result.setId(alarmData[0]);
		result.setEnabled((alarmData[1] & 0x80) == 0 ? true : false);
		result.setRepeat(false);
		result.setBeginDate(format(alarmData[2]) + "-" + format(alarmData[3]));
		result.setBeginTime(format(alarmData[4]) + ":" + format(alarmData[5]));
		result.setEndDate(format(alarmData[6]) + "-" + format(alarmData[7]));
		result.setEndTime(format(alarmData[8]) + ":" + format(alarmData[9]));	
		
		result.setBeginContents(unpackFireContents(alarmData, 10));
		// End contents start right after the begin contents, so their offset depends on the length
		// the subclass returned.
		result.setEndContents(unpackFireContents(alarmData, result.getBeginContents().length + 10));
		
		return result;
	}
	
	private AlarmClock unpackWeekPeriodAlarmClock(byte[] alarmData) throws Exception {
		AlarmClock result = new AlarmClock();
		result.setType(4);
		
		result.setId(alarmData[0]);
		result.setEnabled((alarmData[1] & 0x80) == 0 ? true : false);
		result.addWeekdays(unpackWeekdays(alarmData[2]));
		result.setRepeat((alarmData[2] & 0x80) == 0x80 ? true : false);
		result.setBeginTime(format(alarmData[3]) + ":" + format(alarmData[4]));
		result.setEndTime(format(alarmData[5]) + ":" + format(alarmData[6]));
		
		result.setBeginContents(unpackFireContents(alarmData, 7));
		result.setEndContents(unpackFireContents(alarmData, result.getBeginContents().length + 7));
		
		return result;
	}
	private String format(byte hex) {
		// Reads the byte unsigned and pads it to two digits: 5 gives "05" and 200 gives "200".
		return new DecimalFormat("00").format(hex & 0xff);
	}

	/**
	 * Inverse of the low seven bits of genWeekFlag; bit 7 (repeat) is skipped here.
	 */
	private Set<Integer> unpackWeekdays(byte raw) {
		Set<Integer> weekdays = new HashSet<Integer>();
		
		for (int i = 0; i < 7; i++) {
			if ((raw & (1 << i)) == (1 << i)) {
				weekdays.add(i);
			}
		}
		return weekdays;
	}
	
	/**
	 * The subclass alone decides each block's length. Offsets in the period unpack methods and in
	 * unpackAlarmClocks depend on the returned array length.
	 */
	abstract byte[] unpackFireContents(byte[] content, int pos);
}
