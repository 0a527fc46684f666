/*
 * Receives an OnlineDataProcessResult holding ICC data, or an error code with message.
 */
package com.pax.kalai.d180.listener;

import com.pax.kalai.d180.mis.OnlineDataProcessResult;

public interface PBOCOnlineDataProcessListener {

	public void onSucc(OnlineDataProcessResult result);

	public void onError(int error, String message);
}
