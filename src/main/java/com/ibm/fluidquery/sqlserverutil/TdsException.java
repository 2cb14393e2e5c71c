/*
 * Carries a numeric TDS error code and a flag for a lost connection. Where no message is given,
 * the message is the code's decimal text. toIOException wraps the exception as the cause of an
 * IOException for callers that may only throw IOException.
 */
package com.ibm.fluidquery.sqlserverutil;

import java.io.IOException;

/**
 * A TDS read or write failure, carried by its error code. connectionLost is true only where the
 * connection can no longer be used.
 */
public class TdsException extends Exception {

	public final int errorCode;
	public final boolean connectionLost;

	public TdsException(int errorCode) {
		this(errorCode, null, false);
	}

	public TdsException(int errorCode, boolean connectionLost) {
		this(errorCode, null, connectionLost);
	}

	public TdsException(int errorCode, String message) {
		this(errorCode, message, false);
	}

	public TdsException(int errorCode, String message, boolean connectionLost) {
		// With no message, getMessage() gives the code alone, for example "1001".
		super(message == null ? String.valueOf(errorCode) : message);
		this.errorCode = errorCode;
		this.connectionLost = connectionLost;
	}

	public IOException toIOException() {
		return new IOException(getMessage(), this);
	}
}
