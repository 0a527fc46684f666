/*
 * Runs one full session (search, connect, device info, keys, a stripe transaction, a chip
 * transaction and card number), then closes, printing each result instead of checking it. await
 * fails only when a listener never answers; an error answer leaves value null, so the cast or
 * print after it shows the failure.
 */
package com.pax.kalai.d180.api;

import android.content.Context;

import com.pax.commonlib.algo.Algo;
import com.pax.commonlib.convert.Convert;
import com.pax.kalai.d180.mis.Enum.CardType;
import com.pax.kalai.d180.mis.Enum.KeyType;
import com.pax.kalai.d180.mis.MagProcessResult;
import com.pax.kalai.d180.mis.MposDeviceInfo;
import com.pax.kalai.d180.mis.OnlineDataProcessResult;
import com.pax.kalai.d180.mis.PBOCOnlineData;
import com.pax.kalai.d180.mis.StartPBOCParam;
import com.pax.kalai.d180.mis.StartPBOCResult;
import com.pax.kalai.d180.reader.ReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used as an app would use it, against the reader stand-in, on Robolectric as the Android host.
 * Started by: mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void run() throws Exception {
		// the host's part: a reader in reach, a stripe card swiped and a PIN entered
		Context context = RuntimeEnvironment.getApplication();
		ReaderStandIn reader = new ReaderStandIn("D1800001");
		reader.plugIn(context);
		// Card and PIN are set before the app starts, since ReaderStandIn answers each command
		// from the state it holds when the command arrives.
		reader.presentStripeCard("6228480012345678901", "2912", "6228480012345678901=29121010000000000", "996228480012345678901=156");
		reader.enterPin("1234");

		// the app's part
		KalaiD180PaxMpos mpos = KalaiD180PaxMpos.getInstance(context);
		Answer search = new Answer();
		mpos.startSearchDev(3000, search);
		reader.announce(context);
		// Prints only after the 3000 ms search timeout has passed on the looper clock.
		print("search", search.await().found);
		Answer answer = new Answer();
		mpos.connect(reader.getAddress(), answer);
		print("connect", answer.await().value);

		answer = new Answer();
		mpos.getDeviceInfo(answer);
		MposDeviceInfo info = (MposDeviceInfo) answer.await().value;
		print("device info", info.getModel() + ", " + info.getVendor() + ", productSN " + info.getProductSN()
				+ ", customerSN " + info.getCustomerSN() + ", version " + info.getAppVersion());

		byte[] masterKey = Convert.str2Bcd("00112233445566778899AABBCCDDEEFF");
		answer = new Answer();
		mpos.loadMasterKey(masterKey, answer);
		print("master key", answer.await().value);
		byte[] workKey = Convert.str2Bcd("0123456789ABCDEFFEDCBA9876543210");
		// Each KeyType gets the same work key wrapped under the master key; the stripe job needs
		// TDK and, with a PIN entered, TPK.
		for (KeyType type : KeyType.values()) {
			answer = new Answer();
			mpos.loadWorkKey(type, Algo.tdes(masterKey, workKey, 1), answer);
			print("work key", answer.await().value);
		}

		answer = new Answer();
		// Either kind is allowed, so the answer is the type of the card presented, here the stripe
		// card.
		mpos.checkCard(CardType.MAGNETIC_IC_CARD, 30, answer);
		print("card", answer.await().value);
		answer = new Answer();
		mpos.magProcess("1000", 30, answer);
		MagProcessResult mag = (MagProcessResult) answer.await().value;
		print("stripe", "pan " + mag.getPan() + ", expiry " + mag.getExpiry() + ", track 2 "
				+ new String(mag.getCipherTrack2()) + ", track 3 " + new String(mag.getCipherTrack3())
				+ ", PIN block " + Convert.bcd2Str(mag.getPinblock()));

		// Replaces the stripe card's PAN, expiry and track 2 and makes it a chip card; the PIN
		// entered above still holds, so the chip answer carries the PIN block that the print below
		// reads.
		reader.presentChipCard("6228480012345678901", "2912", "6228480012345678901=29122200000000000", "1");
		answer = new Answer();
		mpos.checkCard(CardType.IC_CARD, 30, answer);
		print("card", answer.await().value);
		StartPBOCParam param = new StartPBOCParam();
		param.setTransType((byte) 0x00);
		param.setAuthAmount("1000");
		param.setOtherAmount("0");
		param.setDateTime("20261216093000");
		answer = new Answer();
		mpos.startPBOC(param, answer);
		StartPBOCResult pboc = (StartPBOCResult) answer.await().value;
		print("chip", pboc.getOptionl() + ", pan " + pboc.getPan() + ", card seq " + pboc.getCardSeq() + ", expiry "
				+ pboc.getExpiry() + ", track 2 " + new String(pboc.getTrack2Cipher()) + ", PIN block "
				+ Convert.bcd2Str(pboc.getPinBlock()) + ", ICC data " + Convert.bcd2Str(pboc.getIccData()));
		PBOCOnlineData online = new PBOCOnlineData();
		// Only 00 is approved by ReaderStandIn; another code would come back through onError with
		// a null value.
		online.setAuthRespCode("00");
		online.setOnlineData(Convert.str2Bcd("910A0102030405060708090A"));
		answer = new Answer();
		mpos.onlineDataProcess(online, answer);
		print("online", Convert.bcd2Str(((OnlineDataProcessResult) answer.await().value).getIccData()));

		answer = new Answer();
		mpos.getCardNumber(answer);
		print("card number", answer.await().value);
		// Not waited for; the run ends here.
		mpos.closeDevice();
	}

	private static void print(String job, Object value) {
		System.out.println(job + ": " + value);
	}
}
