/*
 * Pairs the authRespCode string with an onlineData byte array. Both stay null until set, and the
 * array is kept by reference, not copied.
 */
package com.pax.kalai.d180.mis;

public class PBOCOnlineData {

	private String authRespCode;
	private byte[] onlineData;

	public void setAuthRespCode(String authRespCode) {
		this.authRespCode = authRespCode;
	}

	public void setOnlineData(byte[] onlineData) {
		this.onlineData = onlineData;
	}

	public String getAuthRespCode() {
		return authRespCode;
	}

	public byte[] getOnlineData() {
		return onlineData;
	}

}
