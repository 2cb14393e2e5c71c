package com.ibm.fluidquery.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.fluidquery.jdbc.sqlserver.tds.RpcRequest;
import com.ibm.fluidquery.jdbc.sqlserver.tds.TdsConnection;
import com.ibm.fluidquery.jdbc.sqlserverbase.ParameterInfo;
import com.ibm.fluidquery.jdbc.sqlserverbase.ParameterSet;
import com.ibm.fluidquery.sqlserverutil.ObjectList;

import java.sql.SQLException;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.StandInServer;

@Timeout(60)
class TlsLoginTest {

	static TdsConnection connect(StandInServer server, int encryption) throws Exception {
		SQLServerImplConnection s = new SQLServerImplConnection();
		s.host = "127.0.0.1";
		s.port = server.start(); // makes the key and truststore: set the properties before the first TLS use
		System.setProperty("javax.net.ssl.trustStore", StandInServer.TRUSTSTORE.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.STORE_PASSWORD);
		s.user = s.password = "sa";
		s.encryption = (byte) encryption;
		return s.connect();
	}

	static String call(StandInServer server, TdsConnection c) throws SQLException {
		ParameterSet set = new ParameterSet();
		set.add(new ParameterInfo("@id", 7, ParameterInfo.IN));
		ObjectList sets = new ObjectList();
		sets.add(set);
		RpcRequest call = new RpcRequest(c, c.input, c.output, "sp_hello", false);
		call.init(sets, 0, false, 0, 0);
		call.send(null, c.owner);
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
		assertEquals("sp_hello(@id=7)", call(server, c));
		assertEquals("sp_hello(@id=7)", call(server, c));
		server.stop();
	}

	@Test
	void fullEncryptionThenCallThroughTls() throws Exception {
		StandInServer server = new StandInServer("--user", "sa", "--password", "sa", "--proc", "sp_hello", "--encrypt", "off");
		TdsConnection c = connect(server, 1);
		assertEquals("TLSv1.2", ((SSLSocket) c.secureChannel).getSession().getProtocol());
		assertEquals("TLS sp_hello(@id=7)", call(server, c));
		server.stop();
	}
}
