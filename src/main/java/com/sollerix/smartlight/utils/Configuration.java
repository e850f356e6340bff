package com.sollerix.smartlight.utils;

/**
 * The build's settings. The radio type names the device kinds the app handles: "wifi", "zigbee"
 * or "wifi+zigbee".
 */
public final class Configuration {

	private static final Configuration INSTANCE = new Configuration();

	private Configuration() {
	}

	public static Configuration getInstance() {
		return INSTANCE;
	}

	public String getRadioType() {
		return "wifi+zigbee";
	}

}
