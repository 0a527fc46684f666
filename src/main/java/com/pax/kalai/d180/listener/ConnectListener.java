/*
 * Receives a connection outcome: plain success, or an error code with message.
 */
package com.pax.kalai.d180.listener;

public interface ConnectListener {
	public void onSucc();
	public void onError(int errorCode, String errorMsg);
}
