/*
 * Receives a card check outcome: the detected card type, or an error code with message.
 */
package com.pax.kalai.d180.listener;

import com.pax.kalai.d180.mis.Enum.CardType;

public interface CheckCardListener {
	public void onSucc(CardType type);
	public void onError(int errorCode, String errorMsg);
}
