/*
 * Serializable, cloneable snapshot of one light module: online and on/off flags, brightness, RGB
 * level, RGB value, colour temperature, MAC and the time it was taken.
 */
package com.sollerix.smartlight.controler;

import java.io.Serializable;

public class ModuleState implements Serializable, Cloneable {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 5968443343144490096L;

	private String mac;

	private boolean online;

	private boolean open;

	private int brightness;

	private int rgbLevel;

	private int rgb;

	private int colorTemperature;

	/**
	 * Milliseconds since the epoch when the snapshot was made, as set by newInstance.
	 */
	private long timestamp;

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

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "ModuleState [mac=" + mac + ", online=" + online + ", open="
				+ open + ", brightness=" + brightness + ", rgbLevel="
				+ rgbLevel + ", rgb=" + rgb + ", colorTemperature="
				+ colorTemperature + ", timestamp=" + timestamp + "]";
	}
	
	@Override
	public ModuleState clone() throws CloneNotSupportedException {
		return (ModuleState) super.clone();
	}
	

	public static ModuleState newOfflineInstance(String mac) {
		return newInstance(mac, false);
	}

	public static ModuleState newOnlineInstance(String mac) {
		return newInstance(mac, true);
	}

	/**
	 * Stamps the current time and the given flag; every other field keeps its default, closed and
	 * zero.
	 */
	private static synchronized ModuleState newInstance(String mac,
			boolean onnline) {
		ModuleState ret = new ModuleState();
		ret.setMac(mac);
		ret.setOnline(onnline);
		ret.setTimestamp(System.currentTimeMillis());
		return ret;
	}

}
