package com.ibm.fluidquery.jdbc.sqlserver.tds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.jdbc.sqlserver.SQLServerImplConnection;

import java.sql.SQLException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class LoginTest {

	static SQLServerImplConnection settings(StandInServer server, String password) throws Exception {
		SQLServerImplConnection s = new SQLServerImplConnection();
		s.host = "127.0.0.1";
		s.port = server.start();
		s.user = "sa";
		s.password = password;
		s.database = "master";
		s.socketTimeout = 10000;
		return s;
	}

	@ParameterizedTest
	@CsvSource({ "8, S, 2", "9, S, 3", "10, S, 5", "11, S, 6", "10, H, 3" })
	void preLoginSetsTheTdsVersionFromTheServerMajorVersion(int major, char serverType, int level) throws Exception {
		StandInServer server = new StandInServer("--user", "sa", "--password", "pw", "--version", "" + major);
		SQLServerImplConnection s = settings(server, "pw");
		s.serverType = serverType;
		TdsConnection c = s.connect();
		assertEquals(level, c.getTdsVersion());
		assertEquals(major, c.majorVersion);   // from LOGINACK
		server.stop();
	}

	@Test
	void wrongPasswordGivesError7002WithTheServersMessage() throws Exception {
		StandInServer server = new StandInServer("--user", "sa", "--password", "pw");
		SQLException e = assertThrows(SQLException.class, () -> settings(server, "nope").connect());
		assertEquals(7002, e.getErrorCode());
		// The server's error 18456 is chained as the next exception, under the client's 7002.
		assertEquals(18456, e.getNextException().getErrorCode());
		assertTrue(e.getNextException().getMessage().contains("Login failed for user 'sa'"));
		server.stop();
	}
}
