/*
 * Turns numeric codes, TdsExceptions and other exceptions into SQLExceptions with the code as the
 * vendor code. It also chains a new error in front of earlier ones.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.sqlserverutil.TdsException;

import java.sql.SQLException;

/**
 * Builds the SQLExceptions of this layer: the error code is the vendor code, and the code with
 * its arguments is the message.
 */
public class TdsErrorFactory {

	public SQLException newException(int code, String state) {
		return new SQLException(String.valueOf(code), state, code);
	}

	public SQLException newExceptionWithArgs(int code, String[] args, String state) {
		// e.g. code 7010 with args {"3"} gives the message "7010: 3".
		return new SQLException(code + ": " + String.join(", ", args), state, code);
	}

	public SQLException fromTdsException(TdsException e) {
		// A lost connection gets SQLSTATE 08S01; other TdsExceptions get none.
		return new SQLException(e.getMessage(), e.connectionLost ? "08S01" : null, e.errorCode, e);
	}

	public SQLException fromException(Exception e) {
		if (e instanceof SQLException) {
			// An existing SQLException passes through unchanged; any other exception keeps its
			// toString as the message and itself as the cause, with vendor code 0.
			return (SQLException) e;
		}
		if (e instanceof TdsException) {
			return fromTdsException((TdsException) e);
		}
		return new SQLException(e.toString(), null, 0, e);
	}

	/**
	 * The new error comes first, with the ones before it behind it.
	 */
	public SQLException chainException(SQLException previous, int severity, int code, String state) {
		return chain(newException(code, state), previous);
	}

	public SQLException chainExceptionWithArgs(SQLException previous, int severity, int code, String[] args,
			String state) {
		return chain(newExceptionWithArgs(code, args, state), previous);
	}

	private static SQLException chain(SQLException e, SQLException previous) {
		if (previous != null) {
			// e is newly made, so previous and the errors already chained behind it follow e
			// directly: previous A with new B reads B, then A.
			e.setNextException(previous);
		}
		return e;
	}
}
