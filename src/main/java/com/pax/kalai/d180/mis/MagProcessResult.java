/*
 * Holds the values delivered to MagProcessListener.onSucc: encrypted track 2 and track 3 bytes,
 * PAN, PIN block and expiry, each set separately and read back through getters.
 */
package com.pax.kalai.d180.mis;

public class MagProcessResult {

	/**
	 * Arrays are stored by reference, not copied, so a caller that changes the array afterwards
	 * also changes what the getters return.
	 */
	public void setCipherTrack2(byte[] cipherTrack2) {
		this.cipherTrack2 = cipherTrack2;
	}

	public void setCipherTrack3(byte[] cipherTrack3) {
		this.cipherTrack3 = cipherTrack3;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public void setPinblock(byte[] pinblock) {
		this.pinblock = pinblock;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public byte[] getCipherTrack2() {
		return cipherTrack2;
	}

	public byte[] getCipherTrack3() {
		return cipherTrack3;
	}

	public String getPan() {
		return pan;
	}

	public byte[] getPinblock() {
		return pinblock;
	}

	public String getExpiry() {
		return expiry;
	}

	private byte[] cipherTrack2;
	private byte[] cipherTrack3;
	private String pan;
	private byte[] pinblock;
	private String expiry;
}
