/*
 * Base for RPC requests, packet type 3. A subclass calls beginRpc once, then for each parameter
 * set calls writeProcName, writes the parameters, and calls endRpc and completeRpc; the send in
 * TdsRequest then flushes the message. rpcCount, reset in beginRpc, counts the RPCs ended so far
 * and tells completeRpc whether a separator is still due. cancel ends a message that could not be
 * finished.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.jdbc.sqlserver.RequestTimer;
import com.ibm.fluidquery.jdbc.sqlserver.TdsInputBuffer;
import com.ibm.fluidquery.jdbc.sqlserver.TdsOutputBuffer;
import com.ibm.fluidquery.jdbc.sqlserverbase.ConnectionContext;
import com.ibm.fluidquery.sqlserverutil.ObjectList;
import com.ibm.fluidquery.sqlserverutil.TdsException;

import java.sql.SQLException;

/**
 * An RPC request message (MS-TDS 2.2.6.6): ALL_HEADERS from TDS 7.2, then one RPC per parameter
 * set, separated by the BatchFlag.
 */
public abstract class RpcRequestBase extends TdsRequest {

	/**
	 * Must be set before completeRpc, which compares rpcCount to its size.
	 */
	protected ObjectList paramSets;
	protected int cursorOp;
	protected boolean selectMethod;
	protected int statementPoolingKey;
	protected int serverCursorId;
	protected ObjectList paramWriters = new ObjectList();
	private int rpcCount;

	public RpcRequestBase(TdsConnection connection, TdsInputBuffer input, TdsOutputBuffer output) {
		super(connection, input, output, 3);
	}

	public abstract void send(RequestTimer timer, ConnectionContext context) throws SQLException;

	/**
	 * Writers are kept in the order they are set; the caller knows which position each serves.
	 */
	protected void setParamWriter(ParamWriter writer, int position) {
		paramWriters.add(writer);
	}

	protected void beginRpc() throws SQLException {
		try {
			beginRequest();
			rpcCount = 0;
			// ALL_HEADERS is written only from level 3 (TDS 7.2) on.
			if (connection.getTdsVersion() >= 3) {
				// 22 is 4 for this total plus the 18 bytes of the one header: 4 for its length, 2
				// for its type, 8 for the transaction descriptor and 4 for the request count.
				output.writeInt(22); // ALL_HEADERS length
				output.writeInt(18); // header length
				output.writeShort(2); // transaction descriptor header
				output.writeInt(0);
				output.writeInt(0);
				output.writeInt(1); // outstanding request count
			}
		} catch (TdsException e) {
			throw connection.errorFactory.fromTdsException(e);
		}
	}

	protected void writeProcName(String name, int optionFlags) throws SQLException {
		try {
			// The length counts characters, not the UTF-16LE bytes that follow.
			output.writeShort(name.length());
			output.writeBytes(connection.stringEncoder.encode(name));
			output.writeShort(optionFlags);
		} catch (TdsException e) {
			throw connection.errorFactory.fromTdsException(e);
		}
	}

	/**
	 * Must run before completeRpc for the same RPC, so that the count includes it.
	 */
	protected void endRpc() {
		rpcCount++;
	}

	/**
	 * Another RPC of the batch follows the one just ended: the BatchFlag separates them.
	 */
	protected void completeRpc(boolean first) throws SQLException {
		// e.g. with two sets, rpcCount is 1 after the first endRpc and a separator is written;
		// after the second it is 2 and nothing more is written.
		if (rpcCount >= paramSets.size()) {
			return;
		}
		try {
			// 0xFF separates RPCs from level 3 on, and 0x80 does so below it.
			output.writeByte(connection.getTdsVersion() >= 3 ? 0xFF : 0x80);
		} catch (TdsException e) {
			throw connection.errorFactory.fromTdsException(e);
		}
	}

	/**
	 * Drops the unsent request. One that went out in part is ended with the ignore bit (MS-TDS
	 * 2.2.1.7), and the server's answer to that is read, so the connection can take the next
	 * request.
	 */
	protected void cancel() throws SQLException {
		try {
			// When nothing had left the buffer there is no response to read, so the method returns
			// at once.
			if (output.discard()) {
				input.allocatePacket();
				readResponse(0, connection.owner);
			}
		} catch (TdsException e) {
			throw connection.errorFactory.fromTdsException(e);
		}
	}
}
