package com.sollerix.iots.alarmclock;

import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;

import java.util.List;

/**
 * 闹钟接口
 *
 */
public interface IAlarmManager {

	/**
	 * get CountDownTimer
	 */
	CountDownTimer getCountDownTimer(Module module) throws HFIotsException;

	/**
	 * set CountDownTimer
	 */
	boolean setCountDownTimer(Module module, CountDownTimer countDownTimer) throws HFIotsException;

	/**
	 * get AlarmClock by index
	 */
	AlarmClock getAlarmClock(Module module, int index) throws HFIotsException;

	/**
	 * get all AlarmClocks
	 */
	List<AlarmClock> getAllAlarmClocks(Module module) throws HFIotsException;
	
	/**
	 * set AlarmClock
	 */
	boolean setAlarmClock(Module module, AlarmClock alarmClock) throws HFIotsException;

	/**
	 * delete AlarmClock
	 */
	boolean deleteAlarmClock(Module module, int index) throws HFIotsException;

}
