/*
 * An alarm clock with its own type code that fires once after a delay. It stores both the delay
 * and the absolute trigger time, and each setter recomputes the other value from the current
 * clock.
 */
package com.sollerix.iots.alarmclock;

public class CountDownTimer extends AlarmClock {
	private static final long serialVersionUID = 1L;
	/**
	 * Set by every constructor. Because it lies outside types 1–4, packAlarm rejects it.
	 */
	private static final int ALARM_CLOCK_TYPE_COUNT_DOWN = 241;
	/**
	 * the time to trigger
	 */
	private long triggerTime;
	/**
	 * the countDown time mills
	 */
	private long countDownTime;

	/**
	 * timer构造函数
	 * 
	 * @param countDownTime 定时器的延迟毫秒数（时间到了后触发）
	 * */
	public CountDownTimer(long countDownTime) {
		super();
		this.countDownTime = countDownTime;
		// Trigger time is absolute wall-clock milliseconds; a delay of 60000 fires one minute
		// after construction.
		this.triggerTime = System.currentTimeMillis() + countDownTime;
		setType(CountDownTimer.ALARM_CLOCK_TYPE_COUNT_DOWN);
	}

	public CountDownTimer() {
		this(0);
	}

	public long getTriggerTime() {
		return triggerTime;
	}

	void setTriggerTime(long triggerTime) {
		this.triggerTime = triggerTime;
		// Negative when the given trigger time is already in the past.
		this.countDownTime = triggerTime - System.currentTimeMillis();
	}

	public long getCountDownTime() {
		return countDownTime;
	}

	public void setCountDownTime(long countDownTime) {
		this.countDownTime = countDownTime;
		this.triggerTime = System.currentTimeMillis() + countDownTime;
	}

	@Override
	public String toString() {
		return "CountDownTimer [countDownTime=" + countDownTime
				+ ", super.toString()=" + super.toString() + "]";
	}

	@Override
	public CountDownTimer clone() {
		return (CountDownTimer) super.clone();
	}
}
