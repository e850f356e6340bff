package com.sollerix.commons.utils;

import com.hf.lib.util.HexBin;

import java.util.Arrays;

/**
 * Byte helpers of the device protocol: ints go out as two bytes, big-endian.
 */
public class ByteTool {

	/** The low 16 bits, high byte first. */
	public static byte[] Int2Byte(int value) {
		return new byte[] { (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF) };
	}

	public static byte[] Int2Byte(short value) {
		return Int2Byte((int) value);
	}

	/** Unsigned, big-endian. */
	public static int Byte2Int(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	public static byte[] copyOfRange(byte[] original, int from, int to) {
		return Arrays.copyOfRange(original, from, to);
	}

	public static String Byte2StringWithSpace(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		String hex = HexBin.bytesToString(bytes);
		for (int i = 0; i < hex.length(); i += 2) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(hex, i, i + 2);
		}
		return sb.toString();
	}

	public static byte[] hexStringToBytes(String hex) {
		return HexBin.stringToBytes(hex);
	}
}
