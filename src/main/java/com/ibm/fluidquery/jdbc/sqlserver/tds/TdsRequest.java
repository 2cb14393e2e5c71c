/*
 * Base for one request. beginRequest clears the previous exchange and claims the connection,
 * subclasses write the body into output, and send flushes it and reads the response. readResponse
 * reads tokens until a zero byte and hands each to processToken, which skips what it does not need
 * and collects ERROR tokens into pendingException. Once the stream ends, that chain is thrown.
 * Subclasses can override processToken to handle more tokens.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.jdbc.sqlserver.RequestTimer;
import com.ibm.fluidquery.jdbc.sqlserver.TdsInputBuffer;
import com.ibm.fluidquery.jdbc.sqlserver.TdsOutputBuffer;
import com.ibm.fluidquery.jdbc.sqlserverbase.ConnectionContext;
import com.ibm.fluidquery.sqlserverutil.TdsException;

import java.sql.SQLException;

/**
 * A request message and the reading of its response token stream.
 */
public abstract class TdsRequest {

	protected TdsConnection connection;
	protected TdsInputBuffer input;
	protected TdsOutputBuffer output;
	protected SQLException pendingException;
	/**
	 * Stamped on the output buffer in beginRequest, replacing any type set there since.
	 */
	private final int packetType;

	public TdsRequest(TdsConnection connection, TdsInputBuffer input, TdsOutputBuffer output, int packetType) {
		this.connection = connection;
		this.input = input;
		this.output = output;
		this.packetType = packetType;
	}

	/**
	 * Drops what is left of the previous response and starts a new message.
	 */
	protected void beginRequest() throws TdsException {
		input.reset();
		// An earlier message left half sent is ended here with the ignore bit before the new
		// message starts.
		output.discard();
		output.packetType = packetType;
		// Errors from an earlier response must not be thrown for this one.
		pendingException = null;
		connection.setActiveRequest(this);
	}

	public void send(RequestTimer timer) throws SQLException {
		try {
			output.flush();
			// Must follow flush: the response is read only after the whole request has gone out.
			input.allocatePacket();
		} catch (TdsException e) {
			throw connection.errorFactory.fromTdsException(e);
		}
		readResponse(0, connection.owner);
	}

	/**
	 * Reads tokens until the response ends, then throws the errors it carried.
	 */
	protected void readResponse(int mode, ConnectionContext context) throws SQLException {
		try {
			byte token;
			// A zero byte ends the loop and is taken as the end of the response.
			while ((token = input.readByte()) != 0) {
				processToken(token, context);
			}
		} catch (TdsException e) {
			throw connection.errorFactory.fromTdsException(e);
		}
		if (pendingException != null) {
			SQLException e = pendingException;
			pendingException = null;
			throw e;
		}
	}

	public boolean processToken(byte token, ConnectionContext context) throws SQLException {
		try {
			switch (token) {
			case -86: // ERROR
			case -85: // INFO
				int length = input.readUnsignedShortLE();
				int number = input.readIntLE();
				input.skip(2);
				// The length is in characters; shifting left by one gives the byte count in
				// UTF-16LE.
				int textLength = input.readUnsignedShortLE() << 1;
				String text = input.readUnicodeString(textLength);
				// 8 covers the 4-byte number, the 2 bytes of state and class, and the 2-byte text
				// length; e.g. a 40-byte token with 10 characters (20 bytes) of text skips 12 more
				// bytes.
				input.skip(length - 8 - textLength);
				// INFO messages are read and dropped; only ERROR messages are kept.
				if (token == -86) {
					SQLException e = new SQLException(text, null, number);
					if (pendingException == null) {
						pendingException = e;
					} else {
						// setNextException appends at the end of the chain, so errors keep the
						// order in which they arrived.
						pendingException.setNextException(e);
					}
				}
				break;
			case -3: // DONE
			case -2: // DONEPROC
			case -1: // DONEINPROC
				// From level 3 on, the row count is 8 bytes, which with status and command gives
				// 12; below level 3 it is 4 bytes, giving 8.
				input.skip(connection.getTdsVersion() > 2 ? 12 : 8);
				break;
			case -29: // ENVCHANGE
				input.skip(input.readUnsignedShortLE());
				break;
			case 121: // RETURNSTATUS
				input.skip(4);
				break;
			default:
				String[] args = { tokenName(token) };
				// An unknown token ends reading with error 7004 and SQLSTATE 08006; the rest of
				// the response stays unread.
				throw connection.errorFactory.newExceptionWithArgs(7004, args, "08006");
			}
		} catch (TdsException e) {
			throw connection.errorFactory.fromTdsException(e);
		}
		return true;
	}

	protected byte readSubToken() throws TdsException {
		return input.readByte();
	}

	protected String tokenName(byte token) {
		switch (token) {
		case -86: return "ERROR";
		case -85: return "INFO";
		case -83: return "LOGINACK";
		case -82: return "FEATUREEXTACK";
		case -19: return "SSPI";
		case -18: return "FEDAUTHINFO";
		// Unknown tokens print as unsigned hex, e.g. -47 prints as 0xd1.
		default: return "0x" + Integer.toHexString(token & 0xff);
		}
	}
}
