/*
 * Stand-in for the card reader, a device, which is not rebuilt. Under Robolectric it announces itself to a
 * scan and answers at the far end of the shared shadow Bluetooth socket: it reads the frames that BaiFuTong
 * writes and answers each command from its state (its SN, the keys it was given, the presented card, the
 * entered PIN) and the request.
 */
package com.pax.kalai.d180.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.pax.commonlib.algo.Algo;
import com.pax.commonlib.convert.Convert;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class ReaderStandIn {
	private static final AtomicInteger made = new AtomicInteger();
	private final String productSN;
	private final String address;
	private final Map<String, byte[]> keys = new HashMap<String, byte[]>();
	private String pan, expiry, track2, track3, cardSeq;
	private boolean chip;
	private String pin;
	private boolean pbocStarted;
	private volatile boolean on = true;
	private PipedInputStream fromHost;
	private PipedOutputStream toHost;

	public ReaderStandIn(String productSN) {
		this.productSN = productSN;
		this.address = String.format("00:11:22:33:44:%02X", made.incrementAndGet() & 0xFF);
	}

	public String getAddress() {
		return address;
	}

	/** The clear key that the host loaded: "MASTER", "TDK", "TPK" or "TAK"; null before. */
	public synchronized byte[] key(String name) {
		return keys.get(name);
	}

	public synchronized void presentStripeCard(String pan, String expiry, String track2, String track3) {
		present(pan, expiry, track2, false);
		this.track3 = track3;
	}

	public synchronized void presentChipCard(String pan, String expiry, String track2, String cardSeq) {
		present(pan, expiry, track2, true);
		this.cardSeq = cardSeq;
	}

	private void present(String pan, String expiry, String track2, boolean chip) {
		this.pan = pan;
		this.expiry = expiry;
		this.track2 = track2;
		this.chip = chip;
	}

	public synchronized void enterPin(String pin) {
		this.pin = pin;
	}

	/** Answers an ongoing scan: a found device named with the product SN. */
	public void announce(Context context) {
		BluetoothDevice device = device(context);
		shadowOf(device).setName(productSN);
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/** Takes a new shared socket's far end; the library's next new link reaches this reader. */
	public void plugIn(Context context) throws IOException {
		ShadowBluetoothDevice.reset();
		ShadowBluetoothSocket socket = Shadow.extract(device(context).createRfcommSocketToServiceRecord(UUID.randomUUID()));
		fromHost = socket.getOutputStreamSink();
		toHost = socket.getInputStreamFeeder();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				serve();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops answering and ends its side of the link. */
	public void switchOff() throws IOException {
		on = false;
		fromHost.close();
		toHost.close();
	}

	private BluetoothDevice device(Context context) {
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address);
	}

	// reads only what is there, so that a host thread that wrote and ended breaks nothing
	private void serve() {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		try {
			while (on) {
				int n = fromHost.available();
				if (n == 0) {
					Thread.sleep(5);
					continue;
				}
				byte[] chunk = new byte[n];
				got.write(chunk, 0, fromHost.read(chunk));
				byte[] f = got.toByteArray();
				int len = f.length < 3 ? -1 : ((f[1] & 0xFF) << 8) | (f[2] & 0xFF);
				if (len < 0 || f.length < len + 5) {
					continue;
				}
				got.reset();
				if (f[0] == 0x02 && f[len + 3] == 0x03 && f[len + 4] == xor(f, len + 4)) {
					toHost.write(frame(answer(Arrays.copyOfRange(f, 3, len + 3))));
					toHost.flush();
				}
			}
		} catch (IOException | InterruptedException e) {
			on = false;
		}
	}

	private static byte[] frame(byte[] msg) {
		byte[] f = new byte[msg.length + 5];
		f[0] = 0x02;
		f[1] = (byte) (msg.length >> 8);
		f[2] = (byte) msg.length;
		System.arraycopy(msg, 0, f, 3, msg.length);
		f[msg.length + 3] = 0x03;
		f[msg.length + 4] = xor(f, msg.length + 4);
		return f;
	}

	private static byte xor(byte[] f, int end) {
		byte x = 0;
		for (int i = 1; i < end; i++) {
			x ^= f[i];
		}
		return x;
	}

	private synchronized byte[] answer(byte[] apdu) {
		if (apdu[0] != 0x7E) {
			return status(0x6E00);
		}
		Map<String, String> req = new HashMap<String, String>();
		for (String item : new String(apdu, 6, apdu.length - 6).split("\\|")) {
			int eq = item.indexOf('=');
			if (eq > 0) {
				req.put(item.substring(0, eq), item.substring(eq + 1));
			}
		}
		switch (apdu[1]) {
		case 0x11:
			return ok("model=StandIn|vendor=Test|productSN=" + productSN + "|customerSN=C" + productSN + "|appVersion=1.0");
		case 0x12:
			byte[] snKey = Convert.bcd2Str(productSN.getBytes()).getBytes();
			keys.put("MASTER", Algo.tdes(snKey, Convert.str2Bcd(req.get("masterKey")), 0));
			return ok("");
		case 0x13:
			if (keys.get("MASTER") == null) {
				return status(0x6985);
			}
			keys.put(req.get("keyType"), Algo.tdes(keys.get("MASTER"), Convert.str2Bcd(req.get("keyData")), 0));
			return ok("");
		case 0x14:
			String asked = req.get("cardType");
			if (pan != null && asked.contains(chip ? "I" : "S")) {
				return ok("cardType=" + (chip ? "I" : "S"));
			}
			return status(0x6F03);
		case 0x15:
			if (keysMissing()) {
				return status(0x6985);
			}
			if (pan == null || chip) {
				return status(0x6F03);
			}
			return ok(cardData() + "|cipherTrack2=" + cipher(track2) + "|cipherTrack3=" + cipher(track3)
					+ (pin == null ? "" : "|pinblock=" + pinBlock()));
		case 0x16:
			if (keysMissing()) {
				return status(0x6985);
			}
			if (pan == null) {
				return status(0x6F03);
			}
			if (!chip) {
				return ok("result=FALLBACK");
			}
			pbocStarted = true;
			String seq = String.format("%02d", Integer.parseInt(cardSeq));
			// 9A is YYMMDD out of dateTime, given as yyyyMMddHHmmss
			String icc = "9F0206" + amount(req.get("authAmt")) + "9F0306" + amount(req.get("otherAmt"))
					+ "9A03" + req.get("dateTime").substring(2, 8) + "9C01" + req.get("transType") + "5F3401" + seq;
			return ok("result=ONLINE|" + cardData() + "|cardSeq=" + cardSeq + "|track2Cipher=" + cipher(track2)
					+ (pin == null ? "" : "|pinBlock=" + pinBlock()) + "|iccData=" + icc);
		case 0x17:
			if (!pbocStarted) {
				return status(0x6985);
			}
			pbocStarted = false;
			String code = req.get("authRespCode");
			if (!"00".equals(code)) {
				return status(0x6FFE);
			}
			return ok("iccData=8A02" + Convert.bcd2Str(code.getBytes()) + req.get("onlineData"));
		case 0x18:
			return pan == null ? status(0x6F03) : ok("pan=" + pan);
		default:
			return status(0x6D00);
		}
	}

	// a transaction needs the TDK, and the TPK too once a PIN was entered
	private boolean keysMissing() {
		return keys.get("TDK") == null || pin != null && keys.get("TPK") == null;
	}

	private String cardData() {
		return "pan=" + pan + "|expiry=" + expiry;
	}

	// the track's text, padded with zero bytes to whole blocks, under the TDK
	private String cipher(String track) {
		byte[] clear = Arrays.copyOf(track.getBytes(), (track.length() + 7) / 8 * 8);
		return Convert.bcd2Str(Algo.tdes(keys.get("TDK"), clear, 1));
	}

	// ISO 9564 format 0: the PIN field XOR the PAN field, under the TPK
	private String pinBlock() {
		byte[] block = Convert.str2Bcd(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
		byte[] panField = Convert.str2Bcd("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panField[i];
		}
		return Convert.bcd2Str(Algo.tdes(keys.get("TPK"), block, 1));
	}

	private static String amount(String amount) {
		return String.format("%12s", amount).replace(' ', '0');
	}

	private static byte[] ok(String data) {
		byte[] answer = Arrays.copyOf(data.getBytes(), data.getBytes().length + 2);
		answer[answer.length - 2] = (byte) 0x90;
		return answer;
	}

	private static byte[] status(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}
