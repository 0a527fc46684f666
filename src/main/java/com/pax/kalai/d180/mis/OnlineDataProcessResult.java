/*
 * Wraps the ICC data bytes handed to PBOCOnlineDataProcessListener on success. The array is kept
 * by reference.
 */
package com.pax.kalai.d180.mis;

public class OnlineDataProcessResult {

	private byte[] iccData;

	public void setIccData(byte[] iccData) {
		this.iccData = iccData;
	}
	
	public byte[] getIccData()
	{
		return this.iccData;
	}
}
