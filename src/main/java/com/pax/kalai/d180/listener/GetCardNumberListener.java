/*
 * Receives the card number that was read, or an error code with message.
 */
package com.pax.kalai.d180.listener;

public interface GetCardNumberListener {

	public void onSucc(String cardNumber);

	public void onError(int errorCode, String errorMsg);
}
