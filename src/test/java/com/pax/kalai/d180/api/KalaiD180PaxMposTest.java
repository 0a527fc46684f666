/*
 * Runs each KalaiD180PaxMpos job against a ReaderStandIn reached over the shadow Bluetooth socket,
 * checking both results and error answers. The helpers build the state a job needs in order:
 * connect, then the master key, then the TDK and TPK work keys; online data processing also needs
 * startPboc first. Every call gets a new Answer that is awaited before it is read, and error
 * checks join code and message in one string.
 */
package com.pax.kalai.d180.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pax.commonlib.algo.Algo;
import com.pax.commonlib.convert.Convert;
import com.pax.kalai.d180.mis.Enum.CardType;
import com.pax.kalai.d180.mis.Enum.KeyType;
import com.pax.kalai.d180.mis.Enum.StartPBOCResultOption;
import com.pax.kalai.d180.mis.MagProcessResult;
import com.pax.kalai.d180.mis.MposDeviceInfo;
import com.pax.kalai.d180.mis.OnlineDataProcessResult;
import com.pax.kalai.d180.mis.PBOCOnlineData;
import com.pax.kalai.d180.mis.RespCode;
import com.pax.kalai.d180.mis.StartPBOCParam;
import com.pax.kalai.d180.mis.StartPBOCResult;
import com.pax.kalai.d180.reader.ReaderStandIn;
import com.pax.mpos.proto.baifutong.api.BaiFuTong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** Each test plugs in a new reader with an address of its own, so the library's static state carries nothing over. */
@RunWith(RobolectricTestRunner.class)
public class KalaiD180PaxMposTest {
	private static final String PAN = "6228480012345678901";
	private static final String TRACK2 = "6228480012345678901=29121010000000000";
	/**
	 * Double-length 16-byte keys: MASTER wraps the work keys, and TDK and TPK are the clear work
	 * keys the reader should end up with.
	 */
	private static final byte[] MASTER = Convert.str2Bcd("00112233445566778899AABBCCDDEEFF");
	private static final byte[] TDK = Convert.str2Bcd("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] TPK = Convert.str2Bcd("11111111111111112222222222222222");

	private final Context context = RuntimeEnvironment.getApplication();
	private final KalaiD180PaxMpos mpos = KalaiD180PaxMpos.getInstance(context);
	private ReaderStandIn reader;

	@Before
	public void plugInReader() throws IOException {
		reader = new ReaderStandIn("D1800001");
		reader.plugIn(context);
	}

	private void connect() throws InterruptedException {
		Answer connected = new Answer();
		mpos.connect(reader.getAddress(), connected);
		assertEquals("onSucc", connected.await().value);
	}

	private void connectWithMasterKey() throws InterruptedException {
		connect();
		Answer master = new Answer();
		mpos.loadMasterKey(MASTER, master);
		assertEquals("onSucc", master.await().value);
	}

	private void connectWithKeys() throws InterruptedException {
		connectWithMasterKey();
		loadWorkKey(KeyType.TDK, TDK);
		loadWorkKey(KeyType.TPK, TPK);
	}

	/**
	 * The clear key goes out encrypted under MASTER (mode 1); ReaderStandIn decrypts it with the
	 * master key it holds, so reader.key gives clearKey back.
	 */
	private Answer loadWorkKey(KeyType type, byte[] clearKey) throws InterruptedException {
		Answer loaded = new Answer();
		mpos.loadWorkKey(type, Algo.tdes(MASTER, clearKey, 1), loaded);
		return loaded.await();
	}

	@Test
	public void searchFindsTheAnnouncedReaderThenFinishesAtTheTimeout() throws InterruptedException {
		Answer search = new Answer();
		mpos.startSearchDev(2000, search);
		reader.announce(context);
		// await returns only at onFinished, after the 2000 ms timeout on the looper clock; the
		// announced device is listed as its SN, a space and its address.
		assertTrue(search.await().found.contains("D1800001 " + reader.getAddress()));
	}

	@Test
	public void connectingToAnotherReaderLeavesTheFirst() throws IOException, InterruptedException {
		connect();
		// The new plugIn resets the shadow devices and takes a new socket, so the second connect,
		// to another address, reaches D1800002, and the device info shows it.
		reader = new ReaderStandIn("D1800002");
		reader.plugIn(context);
		connect();
		Answer info = new Answer();
		mpos.getDeviceInfo(info);
		assertEquals("D1800002", ((MposDeviceInfo) info.await().value).getProductSN());
	}

	@Test
	public void closeDeviceEndsTheLinkUntilTheNextConnect() throws InterruptedException {
		connect();
		closeAndWait();
		Answer info = new Answer();
		mpos.getDeviceInfo(info);
		// With no link the job fails through onError instead of reaching the reader.
		assertEquals(Integer.valueOf(53250), info.await().errorCode);
	}

	@Test
	public void getDeviceInfoGivesTheReadersFields() throws InterruptedException {
		connect();
		Answer answer = new Answer();
		mpos.getDeviceInfo(answer);
		MposDeviceInfo info = (MposDeviceInfo) answer.await().value;
		assertEquals("StandIn Test D1800001 CD1800001 1.0", info.getModel() + " " + info.getVendor() + " "
				+ info.getProductSN() + " " + info.getCustomerSN() + " " + info.getAppVersion());
	}

	@Test
	public void loadMasterKeyReachesTheReaderUnderItsSerialNumber() throws InterruptedException {
		connect();
		Answer loaded = new Answer();
		mpos.loadMasterKey(MASTER, loaded);
		assertEquals("onSucc", loaded.await().value);
		// ReaderStandIn decrypts the master key under its SN as hex text: "D1800001" gives
		// "4431383030303031", used as 16 ASCII key bytes. Getting MASTER back shows the library
		// wrapped it that way.
		assertArrayEquals(MASTER, reader.key("MASTER"));
	}

	@Test
	public void loadWorkKeyLoadsEachKeyTypeUnderTheMasterKey() throws InterruptedException {
		connectWithMasterKey();
		for (KeyType type : KeyType.values()) {
			// The same clear TDK goes in under every type; the answer echoes the type.
			assertEquals(type, loadWorkKey(type, TDK).value);
			assertArrayEquals(TDK, reader.key(type.name()));
		}
	}

	@Test
	public void checkCardTellsTheCardType() throws InterruptedException {
		connect();
		reader.presentChipCard(PAN, "2912", TRACK2, "1");
		Answer card = new Answer();
		// A chip card, asked for with either kind allowed, answers IC_CARD.
		mpos.checkCard(CardType.MAGNETIC_IC_CARD, 5, card);
		assertEquals(CardType.IC_CARD, card.await().value);
	}

	@Test
	public void magProcessGivesTheCipherTracksAndPinBlock() throws InterruptedException {
		connectWithKeys();
		// With a PIN entered, ReaderStandIn needs both TDK and TPK for magProcess, else it answers
		// 0x6985.
		reader.presentStripeCard(PAN, "2912", TRACK2, "996228480012345678901=1561560000000000000003000000");
		reader.enterPin("1234");
		Answer answer = new Answer();
		mpos.magProcess("1000", 5, answer);
		MagProcessResult result = (MagProcessResult) answer.await().value;
		assertEquals(PAN + " 2912", result.getPan() + " " + result.getExpiry());
		assertEquals(TRACK2, clear(result.getCipherTrack2(), TDK));
		assertEquals("996228480012345678901=1561560000000000000003000000", clear(result.getCipherTrack3(), TDK));
		// ISO 9564 format 0: 041234FFFFFFFFFF XOR 0000001234567890
		assertEquals("041234EDCBA9876F", Convert.bcd2Str(Algo.tdes(TPK, result.getPinblock(), 0)));
	}

	@Test
	public void startPbocThenOnlineDataProcessRunAChipTransaction() throws InterruptedException {
		connectWithKeys();
		reader.presentChipCard(PAN, "2912", TRACK2, "1");
		StartPBOCResult result = (StartPBOCResult) startPboc().value;
		assertEquals(StartPBOCResultOption.ONLINE, result.getOptionl());
		assertEquals(PAN + " 1 2912", result.getPan() + " " + result.getCardSeq() + " " + result.getExpiry());
		assertEquals(TRACK2, clear(result.getTrack2Cipher(), TDK));
		// The amount 1000 padded to 12 digits, other amount 0, YYMMDD 261216 from the date and
		// time, type 00, and card sequence 1 written as 01.
		assertEquals("9F0206000000001000" + "9F0306000000000000" + "9A03261216" + "9C0100" + "5F340101",
				Convert.bcd2Str(result.getIccData()));

		// An approved answer is tag 8A with the code's ASCII bytes, "00" as 3030, then the online
		// data sent.
		Answer online = onlineDataProcess("00");
		assertEquals("8A023030" + "910A0102030405060708090A",
				Convert.bcd2Str(((OnlineDataProcessResult) online.value).getIccData()));
	}

	@Test
	public void getCardNumberGivesThePresentedPan() throws InterruptedException {
		connect();
		reader.presentStripeCard(PAN, "2912", TRACK2, "");
		Answer number = new Answer();
		mpos.getCardNumber(number);
		assertEquals(PAN, number.await().value);
	}

	@Test
	public void everyJobBeforeConnectAnswers53250() throws InterruptedException {
		// Closes first so that no link left by an earlier test in this JVM remains.
		closeAndWait();
		Answer[] answers = new Answer[8];
		for (int i = 0; i < answers.length; i++) {
			answers[i] = new Answer();
		}
		mpos.getDeviceInfo(answers[0]);
		mpos.loadMasterKey(MASTER, answers[1]);
		mpos.loadWorkKey(KeyType.TDK, TDK, answers[2]);
		mpos.checkCard(CardType.IC_CARD, 5, answers[3]);
		mpos.magProcess("1000", 5, answers[4]);
		mpos.startPBOC(new StartPBOCParam(), answers[5]);
		mpos.onlineDataProcess(new PBOCOnlineData(), answers[6]);
		mpos.getCardNumber(answers[7]);
		for (Answer answer : answers) {
			assertEquals(53250 + " 与终端通讯失败", answer.await().errorCode + " " + answer.errorMsg);
		}
	}

	@Test
	public void aBadAddressFailsToConnect() throws InterruptedException {
		Answer connected = new Answer();
		// A malformed address gives 53249, apart from the 53250 of jobs with no link.
		mpos.connect("not a bluetooth address", connected);
		assertEquals(53249 + " 连接终端失败", connected.await().errorCode + " " + connected.errorMsg);
	}

	@Test
	public void theReadersStatusReachesTheListener() throws InterruptedException {
		connect();
		// No master key is loaded, so ReaderStandIn refuses the work key; loadWorkKey has already
		// awaited.
		Answer workKey = loadWorkKey(KeyType.TDK, TDK);
		assertEquals(0x6985 + " 使用条件不满足", workKey.errorCode + " " + workKey.errorMsg);

		Answer card = new Answer();
		// No card is presented, so the reader answers 0x6F03.
		mpos.checkCard(CardType.MAGNETIC_CARD, 1, card);
		assertEquals(0x6F03 + " 操作超时", card.await().errorCode + " " + card.errorMsg);
	}

	@Test
	public void aDeclinedOnlineAnswerIsAnError() throws InterruptedException {
		connectWithKeys();
		reader.presentChipCard(PAN, "2912", TRACK2, "1");
		startPboc();
		// Any code but 00 makes ReaderStandIn answer 0x6FFE.
		Answer online = onlineDataProcess("05");
		assertEquals(0x6FFE + " 交易拒绝", online.errorCode + " " + online.errorMsg);
	}

	@Test
	public void loadMasterKeyHearsAFailedDeviceInfoStep() throws IOException, InterruptedException {
		connect();
		// Ends the reader's side after a good connect; loadMasterKey must still reach onError
		// instead of leaving the listener waiting.
		reader.switchOff();
		Answer loaded = new Answer();
		mpos.loadMasterKey(MASTER, loaded);
		assertEquals(53250 + " 与终端通讯失败", loaded.await().errorCode + " " + loaded.errorMsg);
	}

	@Test
	public void aStatusAbove0x8000HasItsMessage() {
		RespCode.initRespCodeTable();
		// Cast to short, 0x9403 is -27645, so the lookup is checked with a negative status.
		assertEquals("密钥索引不支持", RespCode.getRespCodeMsg((short) 0x9403));
	}

	private void closeAndWait() throws InterruptedException {
		mpos.closeDevice();
		// Up to 1000 polls 5 ms apart, about 5 s, until BaiFuTong reports no link; past that it
		// goes on without failing.
		for (int i = 0; i < 1000 && BaiFuTong.getInstance(context).isConnected(); i++) {
			Thread.sleep(5);
		}
	}

	private Answer startPboc() throws InterruptedException {
		StartPBOCParam param = new StartPBOCParam();
		param.setTransType((byte) 0x00);
		param.setAuthAmount("1000");
		param.setOtherAmount("0");
		param.setDateTime("20261216093000");
		Answer started = new Answer();
		mpos.startPBOC(param, started);
		return started.await();
	}

	private Answer onlineDataProcess(String authRespCode) throws InterruptedException {
		PBOCOnlineData data = new PBOCOnlineData();
		data.setAuthRespCode(authRespCode);
		data.setOnlineData(Convert.str2Bcd("910A0102030405060708090A"));
		Answer online = new Answer();
		mpos.onlineDataProcess(data, online);
		return online.await();
	}

	private static String clear(byte[] hexCipher, byte[] key) {
		// The cipher is hex text: decode it, decrypt with the key, and trim the zero bytes that
		// filled the last 8-byte block; TRACK2's 37 characters travel as 40 bytes.
		return new String(Algo.tdes(key, Convert.str2Bcd(new String(hexCipher)), 0)).trim();
	}
}
