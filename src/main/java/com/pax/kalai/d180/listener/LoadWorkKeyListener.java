/*
 * Receives the KeyType of the working key that was loaded, or an error code with message.
 */
package com.pax.kalai.d180.listener;

import com.pax.kalai.d180.mis.Enum.KeyType;

public interface LoadWorkKeyListener {
	void onSucc(KeyType keyType);
	void onError(int errorCode, String errorMsg);
}
