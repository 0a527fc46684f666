/*
 * Receives a StartPBOCResult with its outcome option and card data, or an error code with message.
 */
package com.pax.kalai.d180.listener;

import com.pax.kalai.d180.mis.StartPBOCResult;

public interface StartPBOCListener {
	public void onSucc(StartPBOCResult result);
	public void onError(int errorCode, String errorMsg);
}
