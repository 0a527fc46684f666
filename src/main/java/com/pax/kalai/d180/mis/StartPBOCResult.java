/*
 * Holds what StartPBOCListener.onSucc delivers: an option saying whether the transaction was
 * approved, denied, fell back or must go online, plus card data: the track 2 cipher, PAN, card
 * sequence, expiry, PIN block and ICC data.
 */
package com.pax.kalai.d180.mis;

import com.pax.kalai.d180.mis.Enum.StartPBOCResultOption;

public class StartPBOCResult {

	/**
	 * Each setter stores its argument as given, arrays by reference, and any field never set reads
	 * back as null.
	 */
	public void setOptionl(StartPBOCResultOption optionl) {
		this.optionl = optionl;
	}
	public void setTrack2Cipher(byte[] track2Cipher) {
		this.track2Cipher = track2Cipher;
	}
	public void setPan(String pan) {
		this.pan = pan;
	}
	public void setCardSeq(String cardSeq) {
		this.cardSeq = cardSeq;
	}
	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}
	public void setPinBlock(byte[] pinBlock) {
		this.pinBlock = pinBlock;
	}
	public void setIccData(byte[] iccData) {
		this.iccData = iccData;
	}
	public StartPBOCResultOption getOptionl() {
		return optionl;
	}
	public byte[] getTrack2Cipher() {
		return track2Cipher;
	}
	public String getPan() {
		return pan;
	}
	public String getCardSeq() {
		return cardSeq;
	}
	public String getExpiry() {
		return expiry;
	}
	public byte[] getPinBlock() {
		return pinBlock;
	}
	public byte[] getIccData() {
		return iccData;
	}

	private StartPBOCResultOption optionl;
	private byte[] track2Cipher;
	private String pan;
	private String cardSeq;
	private String expiry;
	private byte[] pinBlock;
	private byte[] iccData;


}
