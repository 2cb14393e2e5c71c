package com.ibm.fluidquery.jdbc.sqlserver.tds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.fluidquery.jdbc.sqlserver.SQLServerImplConnection;

import java.sql.SQLException;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.StandInServer;

@Timeout(60)
class TlsLoginTest {

	static TdsConnection connect(StandInServer server, int encryption) throws Exception {
		// starting the server makes its truststore: the properties are set before the first TLS use
		SQLServerImplConnection s = LoginTest.settings(server, "sa");
		System.setProperty("javax.net.ssl.trustStore", StandInServer.TRUSTSTORE.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.STORE_PASSWORD);
		s.encryption = (byte) encryption;
		return s.connect();
	}

	static String call(StandInServer server, TdsConnection c) throws SQLException {
		RpcRequestTest.call(c, "sp_hello", false, RpcRequestTest.set("@id", 7));
		// The last recorded call is the one just made.
		return server.calls.get(server.calls.size() - 1);
	}

	@Test
	void loginOnlyEncryptionThenCallInClear() throws Exception {
		StandInServer server = new StandInServer("--user", "sa", "--password", "sa", "--proc", "sp_hello", "--encrypt", "off");
		TdsConnection c = connect(server, 0);
		assertEquals(0, c.encryptionMode);
		assertNull(c.secureChannel);
		System.gc(); // the dropped TLS sockets' finalizers must not touch the session
		System.runFinalization();
		// Two calls in a row check that the clear session outlasts the finalization and a second
		// exchange.
		assertEquals("sp_hello(@id=7)", call(server, c));
		assertEquals("sp_hello(@id=7)", call(server, c));
		server.stop();
	}

	@Test
	void fullEncryptionThenCallThroughTls() throws Exception {
		StandInServer server = new StandInServer("--user", "sa", "--password", "sa", "--proc", "sp_hello", "--encrypt", "off");
		TdsConnection c = connect(server, 1);
		assertEquals("TLSv1.2", ((SSLSocket) c.secureChannel).getSession().getProtocol());
		// The TLS prefix shows the server read this call through its TLS socket.
		assertEquals("TLS sp_hello(@id=7)", call(server, c));
		server.stop();
	}
}
