package com.sollerix.iots.cmd;

/**
 * A T2 payload: flag1 (command group), flag2 (command), length (2, big-endian) and that many data
 * bytes.
 */
public class T2Massage {

	private int flag1;
	private int flag2;
	private byte[] data;

	/**
	 * Data shorter than its length field is taken as far as it goes.
	 */
	public void unpack(byte[] t2) {
		flag1 = t2[0] & 0xFF;
		flag2 = t2[1] & 0xFF;
		int len = ((t2[2] & 0xFF) << 8) | (t2[3] & 0xFF);
		data = new byte[Math.min(len, t2.length - 4)];
		System.arraycopy(t2, 4, data, 0, data.length);
	}

	public int getFlag1() {
		return flag1;
	}

	public int getFlag2() {
		return flag2;
	}

	public byte[] getData() {
		return data;
	}
}
