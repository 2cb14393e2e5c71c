/*
 * Looks up the parameter at a position and writes it straight into the connection's output buffer.
 * A missing parameter, or a value that is not Integer, Long, String or null, is rejected with
 * error 7010 and SQLSTATE 07006. Strings and nulls go as NVARCHAR with a zeroed collation, and
 * numbers go as fixed-size INTN.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.jdbc.sqlserver.TdsOutputBuffer;
import com.ibm.fluidquery.jdbc.sqlserverbase.ParameterInfo;
import com.ibm.fluidquery.jdbc.sqlserverbase.ParameterSet;
import com.ibm.fluidquery.sqlserverutil.TdsException;

import java.sql.SQLException;

/**
 * Writes one RPC parameter: name, status, TYPE_INFO and value. Integer and Long go as INTN,
 * String and null as NVARCHAR.
 */
public class ParamWriter {

	private final TdsConnection connection;

	public ParamWriter(TdsConnection connection, int cursorOp) {
		this.connection = connection;
	}

	public void write(int position, ParameterSet parameters, boolean selectMethod, int statementPoolingKey,
			int serverCursorId) throws SQLException {
		// Either direction bit finds the parameter; one whose direction has neither bit counts as
		// missing.
		ParameterInfo p = parameters.findParameter(position, ParameterInfo.IN | ParameterInfo.OUT);
		Object value = p == null ? null : p.value;
		if (p == null || !(value == null || value instanceof Integer || value instanceof Long
				|| value instanceof String)) {
			String[] args = { String.valueOf(position) };
			throw connection.errorFactory.newExceptionWithArgs(7010, args, "07006");
		}
		TdsOutputBuffer out = connection.output;
		try {
			String name = p.name == null ? "" : p.name;
			// The name length is a count of characters written as one byte, while the name itself
			// goes out in UTF-16LE, two bytes per character.
			out.writeByte(name.length());
			out.writeBytes(connection.stringEncoder.encode(name));
			// Status 1 marks an OUT parameter, which is passed by reference; an IN-only parameter
			// gets 0.
			out.writeByte((p.direction & ParameterInfo.OUT) != 0 ? 1 : 0);
			if (value instanceof String || value == null) {
				out.writeByte(0xE7); // NVARCHAR
				out.writeShort(8000);
				out.writeBytes(new byte[5]); // collation: the server's default
				if (value == null) {
					// 0xFFFF as the length marks a null value, and no bytes follow it.
					out.writeShort(0xFFFF);
				} else {
					byte[] bytes = connection.stringEncoder.encode((String) value);
					// The length counts bytes, not characters: "hello" encodes to 10.
					out.writeShort(bytes.length);
					out.writeBytes(bytes);
				}
			} else {
				// e.g. Integer 42 goes out as 26 04 04 2A 00 00 00; a Long writes its low 4 bytes
				// and then its high 4.
				int size = value instanceof Integer ? 4 : 8;
				long v = ((Number) value).longValue();
				out.writeByte(0x26); // INTN
				out.writeByte(size);
				out.writeByte(size);
				out.writeInt((int) v);
				if (size == 8) {
					out.writeInt((int) (v >> 32));
				}
			}
		} catch (TdsException e) {
			throw connection.errorFactory.fromTdsException(e);
		}
	}
}
