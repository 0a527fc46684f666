/*
 * Stand-in for the maker's common library, which no registry serves: bytes to hex text and back.
 */
package com.pax.commonlib.convert;

public class Convert {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Upper-case hex text of the bytes, two digits a byte. */
	public static String bcd2Str(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	/** The bytes of hex text of even length, as bcd2Str gives it. */
	public static byte[] str2Bcd(String str) {
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
