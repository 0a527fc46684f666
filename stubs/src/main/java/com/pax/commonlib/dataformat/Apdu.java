/*
 * Stand-in for the maker's common library, which no registry serves: a command to the reader and its answer.
 */
package com.pax.commonlib.dataformat;

import java.util.Arrays;

public class Apdu {
	private byte cla;
	private byte ins;
	private byte p1;
	private byte p2;
	private byte[] data;
	private byte[] rspData;
	private short status;

	public Apdu() {
	}

	public Apdu(byte cla, byte ins) {
		this(cla, ins, (byte) 0x00, (byte) 0x00, new byte[0]);
	}

	public Apdu(byte cla, byte ins, byte p1, byte p2, byte[] data) {
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.data = data;
	}

	/** CLA INS P1 P2, the data's length in two bytes, then the data. */
	public byte[] packReqBytes() {
		byte[] req = new byte[6 + data.length];
		req[0] = cla;
		req[1] = ins;
		req[2] = p1;
		req[3] = p2;
		req[4] = (byte) (data.length >> 8);
		req[5] = (byte) data.length;
		System.arraycopy(data, 0, req, 6, data.length);
		return req;
	}

	/** Splits an answer into its data and the last two bytes, SW1 SW2. */
	public void setRspData(byte[] raw) {
		int n = raw.length - 2;
		status = (short) (((raw[n] & 0xFF) << 8) | (raw[n + 1] & 0xFF));
		rspData = n > 0 ? Arrays.copyOf(raw, n) : null;
	}

	public byte[] getRspData() {
		return rspData;
	}

	public short getStatus() {
		return status;
	}
}
