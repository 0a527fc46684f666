/*
 * Receives device details as an MposDeviceInfo, or an error code with message.
 */
package com.pax.kalai.d180.listener;

import com.pax.kalai.d180.mis.MposDeviceInfo;

public interface GetDeviceInfoListener {
	void onSucc(MposDeviceInfo deviceInfo);
	void onError(int errorCode, String errorMsg);
}
