package com.sollerix.iots.cmd;

import com.hf.lib.util.HexBin;

import java.nio.ByteBuffer;

/**
 * The first header, sent in clear: flag (1), command (1), MAC (6). The MAC is held as 12
 * upper-case hex characters.
 */
public class Head1 {

	public static final int LENGTH = 8;

	private Flag flag;
	private byte cmd;
	private String mac;

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	public byte getCmd() {
		return cmd;
	}

	public void setCmd(byte cmd) {
		this.cmd = cmd;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	/**
	 * A MAC shorter than 6 bytes is padded with zeros, a longer one cut to 6 bytes.
	 */
	public byte[] pack() {
		byte[] macBytes = new byte[6];
		byte[] b = HexBin.stringToBytes(mac);
		if (b != null) {
			System.arraycopy(b, 0, macBytes, 0, Math.min(b.length, macBytes.length));
		}
		ByteBuffer bf = ByteBuffer.allocate(LENGTH);
		bf.put(flag.pack());
		bf.put(cmd);
		bf.put(macBytes);
		return bf.array();
	}

	public static Head1 unpack(byte[] head1) {
		Head1 h = new Head1();
		h.flag = Flag.unpack(head1[0]);
		h.cmd = head1[1];
		byte[] macBytes = new byte[6];
		System.arraycopy(head1, 2, macBytes, 0, macBytes.length);
		h.mac = HexBin.bytesToString(macBytes);
		return h;
	}
}
