/*
 * Stand-in for the maker's protocol library, which no registry serves: one message a frame over an IComm.
 * A frame is STX, the message's length in two bytes, the message, ETX, then the XOR of all bytes after STX.
 */
package com.pax.mpos.proto.baifutong.api;

import android.content.Context;

import com.pax.commonlib.comm.IComm;

import java.io.IOException;
import java.util.Arrays;

public class BaiFuTong {
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static BaiFuTong instance;
	private IComm comm;

	private BaiFuTong() {
	}

	public static synchronized BaiFuTong getInstance(Context context) {
		if (instance == null) {
			instance = new BaiFuTong();
		}
		return instance;
	}

	public void setComm(IComm comm) {
		this.comm = comm;
	}

	/** True once connected, also when it already was. */
	public boolean connect() throws BaiFuTongException {
		if (isConnected()) {
			return true;
		}
		try {
			comm.connect();
		} catch (IOException e) {
			throw new BaiFuTongException("connect failed", e);
		}
		return true;
	}

	public boolean isConnected() {
		return comm != null && comm.isConnected();
	}

	public void close() throws BaiFuTongException {
		if (comm != null) {
			comm.close();
		}
	}

	/** The link writes at once, so the timeout is not needed here. */
	public void send(byte[] data, int timeoutMs) throws BaiFuTongException {
		byte[] frame = new byte[data.length + 5];
		frame[0] = STX;
		frame[1] = (byte) (data.length >> 8);
		frame[2] = (byte) data.length;
		System.arraycopy(data, 0, frame, 3, data.length);
		frame[data.length + 3] = ETX;
		frame[data.length + 4] = xor(frame, data.length + 4);
		try {
			comm.send(frame);
		} catch (IOException e) {
			throw new BaiFuTongException("send failed", e);
		}
	}

	public byte[] recv(int timeoutMs) throws BaiFuTongException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		try {
			byte[] head = comm.recv(3, timeoutMs);
			if (head[0] != STX) {
				throw new BaiFuTongException("frame does not start with STX");
			}
			int len = ((head[1] & 0xFF) << 8) | (head[2] & 0xFF);
			byte[] frame = Arrays.copyOf(head, len + 5);
			byte[] rest = comm.recv(len + 2, (int) Math.max(1, deadline - System.currentTimeMillis()));
			System.arraycopy(rest, 0, frame, 3, rest.length);
			if (frame[len + 3] != ETX || frame[len + 4] != xor(frame, len + 4)) {
				throw new BaiFuTongException("broken frame");
			}
			return Arrays.copyOfRange(frame, 3, len + 3);
		} catch (IOException e) {
			throw new BaiFuTongException("receive failed", e);
		}
	}

	// XOR of frame[1] up to, not including, frame[end]
	private static byte xor(byte[] frame, int end) {
		byte x = 0;
		for (int i = 1; i < end; i++) {
			x ^= frame[i];
		}
		return x;
	}
}
