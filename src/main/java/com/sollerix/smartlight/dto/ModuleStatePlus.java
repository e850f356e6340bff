/*
 * Holds one snapshot of a module's light state, stored as a row of the ModuleStatePlus table.
 * copyFrom fills it from a ModuleState. The alarm clock and count-down timer counts are not
 * copied; they are set separately through their setters.
 */
package com.sollerix.smartlight.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.sollerix.smartlight.controler.ModuleState;

/**
 * A stored module state with the counts of its alarm clocks and count-down timers. Every copy is
 * a new row; readers take the newest one inside a time window.
 */
@DatabaseTable(tableName = "ModuleStatePlus")
public class ModuleStatePlus {

	/**
	 * Filled by ORMLite when the row is inserted and null on a fresh instance, so each save of a
	 * new instance adds a row.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField
	private String mac;

	@DatabaseField
	private boolean online;

	@DatabaseField
	private boolean open;

	@DatabaseField
	private int brightness;

	@DatabaseField
	private int rgbLevel;

	@DatabaseField
	private int rgb;

	@DatabaseField
	private int colorTemperature;

	/**
	 * Copied unchanged from ModuleState.getTimestamp, and 0 on an instance made from a null state.
	 */
	@DatabaseField
	private long timestamp;

	/**
	 * copyFrom leaves both counts at 0, so a caller that wants them must set them after copying.
	 */
	@DatabaseField
	private int alarmClocks;

	@DatabaseField
	private int countDownTimers;

	/**
	 * A null state gives an empty offline instance.
	 */
	public static ModuleStatePlus copyFrom(ModuleState state) {
		// A fresh instance has a null mac, false flags and zero numbers, and that is exactly what
		// a null state returns.
		ModuleStatePlus ret = new ModuleStatePlus();
		if (state != null) {
			ret.mac = state.getMac();
			ret.online = state.isOnline();
			ret.open = state.isOpen();
			ret.brightness = state.getBrightness();
			ret.rgbLevel = state.getRGBLevel();
			ret.rgb = state.getRGB();
			ret.colorTemperature = state.getColorTemperature();
			ret.timestamp = state.getTimestamp();
		}
		return ret;
	}

	public Integer getId() {
		return id;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public int getRGBLevel() {
		return rgbLevel;
	}

	public void setRGBLevel(int rgbLevel) {
		this.rgbLevel = rgbLevel;
	}

	public int getRGB() {
		return rgb;
	}

	public void setRGB(int rgb) {
		this.rgb = rgb;
	}

	public int getColorTemperature() {
		return colorTemperature;
	}

	public void setColorTemperature(int colorTemperature) {
		this.colorTemperature = colorTemperature;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getAlarmClocks() {
		return alarmClocks;
	}

	public void setAlarmClocks(int alarmClocks) {
		this.alarmClocks = alarmClocks;
	}

	public int getCountDownTimers() {
		return countDownTimers;
	}

	public void setCountDownTimers(int countDownTimers) {
		this.countDownTimers = countDownTimers;
	}

	@Override
	public String toString() {
		return "ModuleStatePlus [id=" + id + ", mac=" + mac + ", online="
				+ online + ", open=" + open + ", brightness=" + brightness
				+ ", rgbLevel=" + rgbLevel + ", rgb=" + rgb
				+ ", colorTemperature=" + colorTemperature + ", timestamp="
				+ timestamp + ", alarmClocks=" + alarmClocks
				+ ", countDownTimers=" + countDownTimers + "]";
	}

}
