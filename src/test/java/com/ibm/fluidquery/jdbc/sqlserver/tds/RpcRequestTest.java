package com.ibm.fluidquery.jdbc.sqlserver.tds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.jdbc.sqlserverbase.ParameterInfo;
import com.ibm.fluidquery.jdbc.sqlserverbase.ParameterSet;
import com.ibm.fluidquery.sqlserverutil.ObjectList;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class RpcRequestTest {

	StandInServer server = new StandInServer("--user", "sa", "--password", "pw", "--proc", "sp_add");
	TdsConnection connection;

	@BeforeEach
	void logIn() throws Exception {
		connection = LoginTest.settings(server, "pw").connect();
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	static ParameterSet set(Object... values) {
		ParameterSet set = new ParameterSet();
		// Arguments alternate name and value, all as IN parameters; an odd count throws on the
		// missing last value.
		for (int i = 0; i < values.length; i += 2) {
			set.add(new ParameterInfo((String) values[i], values[i + 1], ParameterInfo.IN));
		}
		return set;
	}

	static void call(TdsConnection connection, String proc, boolean hasReturnValue, ParameterSet... sets)
			throws SQLException {
		ObjectList list = new ObjectList();
		list.addAll(List.of((Object[]) sets));
		RpcRequest request = new RpcRequest(connection, connection.input, connection.output, proc, hasReturnValue);
		request.init(list, 0, false, 0, 0);
		request.send(null, connection.owner);
	}

	@Test
	void callSendsEachParameter() throws SQLException {
		ParameterSet set = set("@a", 7, "@b", 1L << 40, "@c", "x'y", "@d", null);
		set.add(new ParameterInfo("@out", null, ParameterInfo.OUT));
		call(connection, "sp_add", false, set);
		// The server doubles the inner quote, and 1L<<40 printed in full shows the long went out
		// as 8 bytes.
		assertEquals(List.of("sp_add(@a=7, @b=1099511627776, @c='x''y', @d=null, @out=null OUTPUT)"), server.calls);
	}

	@Test
	void returnValuePositionIsSkipped() throws SQLException {
		ParameterSet named = new ParameterSet();
		named.add(new ParameterInfo("@RETURN_VALUE", null, ParameterInfo.OUT));
		named.add(new ParameterInfo("@a", 1, ParameterInfo.IN));
		// The first set marks its return-value slot by the name @RETURN_VALUE, the second by
		// status 2. Either way that first parameter is not sent.
		call(connection, "sp_add", true, named);
		ParameterSet prepared = set("@rv", null, "@a", 2);
		prepared.status = 2;
		call(connection, "sp_add", true, prepared);
		assertEquals(List.of("sp_add(@a=1)", "sp_add(@a=2)"), server.calls);
	}

	@Test
	void batchRunsEachSetOnceInOrder() throws SQLException {
		call(connection, "sp_add", false, set("@a", 1), set("@a", 2), set("@a", 3));
		assertEquals(List.of("sp_add(@a=1)", "sp_add(@a=2)", "sp_add(@a=3)"), server.calls);
	}

	@Test
	void unknownProcedureGivesTheServersErrorAndTheConnectionGoesOn() throws SQLException {
		// The server records the call even for an unknown procedure, so the later call is the
		// second entry.
		SQLException e = assertThrows(SQLException.class, () -> call(connection, "sp_none", false, set("@a", 1)));
		assertEquals(2812, e.getErrorCode());
		assertTrue(e.getMessage().contains("sp_none"));
		call(connection, "sp_add", false, set("@a", 2));
		assertEquals("sp_add(@a=2)", server.calls.get(1));
	}

	@Test
	void failedSetCancelsTheBatchPartlySent() throws SQLException {
		SQLException e = assertThrows(SQLException.class,
				() -> call(connection, "sp_add", false, set("@a", "z".repeat(3000)), set("@a", 1.5)));
		assertEquals(7010, e.getErrorCode());
		call(connection, "sp_add", false, set("@a", 3));
		assertEquals(List.of("sp_add(@a=3)"), server.calls);
	}
}
