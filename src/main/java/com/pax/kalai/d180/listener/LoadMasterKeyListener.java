/*
 * Receives the outcome of loading a master key: plain success, or an error code with message.
 */
package com.pax.kalai.d180.listener;

public interface LoadMasterKeyListener {
	void onSucc();
	void onError(int errorCode, String errorMsg);
}
