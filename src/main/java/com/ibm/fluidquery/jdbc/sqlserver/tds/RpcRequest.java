/*
 * Sends a stored-procedure call by name with zero or more parameter sets. init must run before
 * send: it stores the parameter sets and cursor settings and registers one ParamWriter for each
 * parameter of the first set, leaving out position 1 when the call has a return value. send writes
 * the procedure name and each set's parameters through those writers, then calls the inherited
 * send. writeParameters maps parameter positions onto writer indexes, shifting by one when a
 * return value is skipped.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.jdbc.sqlserver.RequestTimer;
import com.ibm.fluidquery.jdbc.sqlserver.TdsInputBuffer;
import com.ibm.fluidquery.jdbc.sqlserverbase.ConnectionContext;
import com.ibm.fluidquery.jdbc.sqlserverbase.ParameterInfo;
import com.ibm.fluidquery.jdbc.sqlserverbase.ParameterSet;
import com.ibm.fluidquery.sqlserverutil.ObjectList;

import java.sql.SQLException;

public class RpcRequest extends RpcRequestBase {
	private static String footprint = "$Revision: #4 $";

	private String procName;
	private boolean hasReturnValue;

	public RpcRequest(TdsConnection connection, TdsInputBuffer input,
			com.ibm.fluidquery.jdbc.sqlserver.TdsOutputBuffer output, String procName, boolean hasReturnValue) {
		super(connection, input, output);
		this.procName = procName;
		this.hasReturnValue = hasReturnValue;
	}
	
	public void init(ObjectList aParams, int aCursorOp, boolean aSelectMethod, int aStatementPoolingKey, int serverCursorId) {
		super.paramSets = aParams;
		super.cursorOp = aCursorOp;
		super.selectMethod = aSelectMethod;
		super.statementPoolingKey = aStatementPoolingKey;
		super.serverCursorId = serverCursorId;

		// With no parameter sets no writers are registered, and send writes only the procedure
		// name.
		if (super.paramSets == null) {
			return;
		}
		// single parameter set, use the params of the original object
		int currentCount = ((ParameterSet) super.paramSets.get(0)).getParameterCount();
		
		// Writers come from the first set's count; for example, 3 parameters with a return value
		// register writers for positions 2 and 3 only.
		for (int i=1; i<=currentCount; i++) {
			if ((i == 1) && this.hasReturnValue)
				continue;
			setParamWriter(new ParamWriter(connection, aCursorOp), i);
		}
	}

	@Override
	public void send(RequestTimer timer, ConnectionContext context)
			throws SQLException {

		beginRpc();
		// With more than one set, each set repeats the procedure name and its parameters under the
		// connection lock, and completeRpc gets true only for the first set. An SQLException
		// cancels the request before being rethrown.
		if ((super.paramSets != null) && (super.paramSets.size() > 1)) {
			synchronized (connection) {
				for (int i=0; i<super.paramSets.size(); i++) {
					// write the proc name as a parameter
					writeProcName(procName, 0);
					try {
						writeParameters((ParameterSet) super.paramSets.get(i));
						endRpc();
						completeRpc(i==0);
					}
					catch (SQLException e) {
						cancel();
						throw e;
					}
				}
			}
		} else {
			// Send the stored procedure name as a parameter
			writeProcName(procName, 0);

			if (super.paramSets != null) {
				writeParameters((ParameterSet) super.paramSets.get(0));
			}
				endRpc();
		}

		this.send(timer);
	}

	final private void writeParameters(ParameterSet parameters)
			throws SQLException {
		if (parameters == null) {
			return;
		}
		int numParms = parameters.getParameterCount();
		
		// Status 2 skips position 1 outright when there is a return value. Other sets skip a
		// position only if its parameter is named @RETURN_VALUE or RETURN_VALUE.
		boolean initialized = (parameters.status == 2);

		if (initialized) {			
			for (int i = 1; i <= numParms; i++) {
				if ((i == 1) && this.hasReturnValue)
					continue;
				ParamWriter paramCopier;

				if (this.hasReturnValue) {
					// Writers start at position 2 here, so position i uses writer i-2: position 2
					// maps to writer 0.
					paramCopier = (ParamWriter)paramWriters.get(i-2);
				}
					else
					paramCopier = (ParamWriter)paramWriters.get(i-1);
				paramCopier.write(i, parameters, selectMethod,
						statementPoolingKey, serverCursorId);
			}
		} else { // build and init RPC parm param types from preparedParms here
			boolean skipReturnValue = false;
			for (int i = 1; i <= numParms; i++) {
				ParamWriter paramCopier;
				// If this call has a return value have the param writers skip the return value
				if (this.hasReturnValue && !skipReturnValue) { 
					// The lookup tries 1 and then 2 as findParameter's second argument. The check
					// repeats for each position until a return value has been skipped, after which
					// later positions use writer i-2.
					ParameterInfo rpm = parameters.findParameter(i, 1);
					if (rpm == null) {
						rpm = parameters.findParameter(i, 2);
					}
					if ((rpm != null) &&
						((rpm.name.equalsIgnoreCase("@RETURN_VALUE")) || (rpm.name.equalsIgnoreCase("RETURN_VALUE")))) {
						skipReturnValue = true;
						continue;
					}
				}
				
				// If we need to skip the return value, take the parameter from the next writer
				if (skipReturnValue)
					paramCopier = (ParamWriter) this.paramWriters.get(i-2);
				else
					paramCopier = (ParamWriter) this.paramWriters.get(i-1);

				paramCopier.write(i, parameters, selectMethod,
						statementPoolingKey, serverCursorId);
			}
		}
	}

}
