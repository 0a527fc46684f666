/*
 * Stand-in for the maker's protocol library, which no registry serves: a failed exchange with the reader.
 */
package com.pax.mpos.proto.baifutong.api;

public class BaiFuTongException extends Exception {

	public BaiFuTongException(String message, Throwable cause) {
		super(message, cause);
	}

	public BaiFuTongException(String message) {
		super(message);
	}
}
