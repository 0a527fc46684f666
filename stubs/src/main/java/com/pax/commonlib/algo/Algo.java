/*
 * Stand-in for the maker's common library, which no registry serves: triple DES with javax.crypto.
 */
package com.pax.commonlib.algo;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Algo {

	/**
	 * Triple DES in ECB, no padding: mode 1 encrypts, 0 decrypts. A 16-byte key is used as K1 K2 K1;
	 * the data's length is a multiple of 8.
	 */
	public static byte[] tdes(byte[] key, byte[] data, int mode) {
		byte[] k = key;
		if (key.length == 16) {
			k = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, k, 16, 8);
		}
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
