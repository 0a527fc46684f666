/*
 * Collects the inputs for starting a PBOC transaction: a transaction type byte plus amount and
 * date-time strings. Nothing here checks or formats them, so the getters return exactly what the
 * caller set. transType reads as 0 if it was never set.
 */
package com.pax.kalai.d180.mis;

public class StartPBOCParam {

	private byte transType;
	private String authAmount;
	private String otherAmount;
	private String dateTime;
	
	
	public void setTransType(byte transType) {
		this.transType = transType;
	}
	public void setAuthAmount(String authAmount) {
		this.authAmount = authAmount;
	}
	public void setOtherAmount(String otherAmount) {
		this.otherAmount = otherAmount;
	}
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
	public byte getTransType() {
		return transType;
	}
	public String getAuthAmount() {
		return authAmount;
	}
	public String getOtherAmount() {
		return otherAmount;
	}
	public String getDateTime() {
		return dateTime;
	}
	
	
}
