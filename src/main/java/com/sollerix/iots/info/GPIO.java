package com.sollerix.iots.info;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A GPIO of a module as its event reports it: the data holds (pin, value) byte pairs.
 */
public class GPIO implements Serializable {
	private static final long serialVersionUID = 1L;

	private int pin;
	private int value;

	public int getPin() {
		return pin;
	}

	public void setPin(int pin) {
		this.pin = pin;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public ArrayList<GPIO> unpack(byte[] data) {
		ArrayList<GPIO> gpios = new ArrayList<GPIO>();
		for (int i = 0; i + 1 < data.length; i += 2) {
			GPIO g = new GPIO();
			g.pin = data[i] & 0xFF;
			g.value = data[i + 1] & 0xFF;
			gpios.add(g);
		}
		return gpios;
	}

	@Override
	public String toString() {
		return "GPIO [pin=" + pin + ", value=" + value + "]";
	}
}
