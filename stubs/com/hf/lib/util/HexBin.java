package com.hf.lib.util;

/**
 * Stand-in replacement of the device maker's com.hf.lib.util.HexBin (not served by any registry):
 * bytes to upper-case hex without separators and back.
 */
public class HexBin {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String bytesToString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}

	/** Either case is read; an odd or non-hex text gives null. */
	public static byte[] stringToBytes(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}
}
