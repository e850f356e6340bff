package com.hf.lib.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in replacement of the device maker's com.hf.lib.util.AES (not served by any registry):
 * AES-128 (ECB, PKCS5 padding) with the 16-byte key given; the stand-in devices use the same class.
 */
public class AES {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
		return crypt(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] crypt(int mode, byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}
}
