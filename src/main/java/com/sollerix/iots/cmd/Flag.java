package com.sollerix.iots.cmd;

/**
 * The flag byte of Head1. It is kept whole, so pack gives back the byte unpack was given. Bit 0x02
 * marks a reply (0x49/0x4B, 0x41/0x43) and bit 0x04 a module bound to a user.
 */
public class Flag {

	private static final int BIT_REGISTED = 0x04;

	private byte flag;

	public static Flag unpack(byte flag) {
		Flag f = new Flag();
		f.flag = flag;
		return f;
	}

	public byte pack() {
		return flag;
	}

	public boolean isRegisted() {
		return (flag & BIT_REGISTED) != 0;
	}

	@Override
	public String toString() {
		return String.format("Flag [0x%02X]", flag & 0xFF);
	}
}
