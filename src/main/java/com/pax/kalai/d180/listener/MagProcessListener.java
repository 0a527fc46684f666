/*
 * Receives a MagProcessResult with track, PAN and PIN data, or an error code with message.
 */
package com.pax.kalai.d180.listener;

import com.pax.kalai.d180.mis.MagProcessResult;

public interface MagProcessListener {
	public void onSucc(MagProcessResult result);
	public void onError(int error, String message);
}
