package com.hf.lib.util;

/**
 * Stand-in replacement of the device maker's com.hf.lib.util.Base64 (not served by any registry):
 * the same decoding as android.util.Base64 with DEFAULT flags.
 */
public class Base64 {

	public static byte[] decode(byte[] data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
