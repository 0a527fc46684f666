/*
 * Stand-in for the maker's common library, which no registry serves: a byte link to the reader.
 */
package com.pax.commonlib.comm;

import java.io.IOException;

public interface IComm {
	void connect() throws IOException;

	boolean isConnected();

	void send(byte[] data) throws IOException;

	/** Exactly len bytes, or an IOException once timeoutMs has passed or the link has ended. */
	byte[] recv(int len, int timeoutMs) throws IOException;

	void close();
}
