/*
 * Collects what one listener call delivers into public fields that a test reads after await().
 * Every onSucc overload stores its argument as value, and onError stores the code and message;
 * each of these ends the wait. A discovered device only adds to found, and onFinished ends a
 * search. done is never reset, so each job needs a new Answer.
 */
package com.pax.kalai.d180.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pax.kalai.d180.listener.CheckCardListener;
import com.pax.kalai.d180.listener.ConnectListener;
import com.pax.kalai.d180.listener.DeviceSearchListener;
import com.pax.kalai.d180.listener.GetCardNumberListener;
import com.pax.kalai.d180.listener.GetDeviceInfoListener;
import com.pax.kalai.d180.listener.LoadMasterKeyListener;
import com.pax.kalai.d180.listener.LoadWorkKeyListener;
import com.pax.kalai.d180.listener.MagProcessListener;
import com.pax.kalai.d180.listener.PBOCOnlineDataProcessListener;
import com.pax.kalai.d180.listener.StartPBOCListener;
import com.pax.kalai.d180.mis.Enum.CardType;
import com.pax.kalai.d180.mis.Enum.KeyType;
import com.pax.kalai.d180.mis.MagProcessResult;
import com.pax.kalai.d180.mis.MposDeviceInfo;
import com.pax.kalai.d180.mis.OnlineDataProcessResult;
import com.pax.kalai.d180.mis.StartPBOCResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What one call's listener hands back, as an app would take it on the main thread: await() runs the
 * main looper, moving its clock on, until the listener has answered, and fails where it never does.
 */
public class Answer implements DeviceSearchListener, ConnectListener, GetDeviceInfoListener, LoadMasterKeyListener,
		LoadWorkKeyListener, CheckCardListener, MagProcessListener, StartPBOCListener, PBOCOnlineDataProcessListener,
		GetCardNumberListener {
	/**
	 * Search results as "productSN mac", such as "D1800001 00:11:22:33:44:01"; empty for every
	 * other job.
	 */
	public final List<String> found = new ArrayList<String>();
	/**
	 * Stays null after onError; the no-argument onSucc stores the text "onSucc" so a test can
	 * compare it.
	 */
	public Object value;
	public Integer errorCode;
	public String errorMsg;
	private boolean done = false;

	public Answer await() throws InterruptedException {
		// At most 1000 rounds, each moving the looper clock 100 ms and sleeping 10 ms so
		// ReaderStandIn's serving thread can answer in real time: that is 100 s of looper time,
		// about 10 s real. A 2000 ms search ends after about 20 rounds.
		for (int i = 0; i < 1000 && !done; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		if (!done) {
			throw new AssertionError("the listener did not answer");
		}
		return this;
	}

	private void succ(Object value) {
		this.value = value;
		done = true;
	}

	@Override
	public void onError(int errorCode, String errorMsg) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
		done = true;
	}

	/**
	 * Does not end the wait; a search is over only at onFinished.
	 */
	@Override
	public void onDiscoveredOneDevice(String productSN, String mac) {
		found.add(productSN + " " + mac);
	}

	@Override
	public void onFinished() {
		done = true;
	}

	@Override
	public void onSucc() {
		succ("onSucc");
	}

	@Override
	public void onSucc(MposDeviceInfo deviceInfo) {
		succ(deviceInfo);
	}

	@Override
	public void onSucc(KeyType keyType) {
		succ(keyType);
	}

	@Override
	public void onSucc(CardType type) {
		succ(type);
	}

	@Override
	public void onSucc(MagProcessResult result) {
		succ(result);
	}

	@Override
	public void onSucc(StartPBOCResult result) {
		succ(result);
	}

	@Override
	public void onSucc(OnlineDataProcessResult result) {
		succ(result);
	}

	@Override
	public void onSucc(String cardNumber) {
		succ(cardNumber);
	}
}
