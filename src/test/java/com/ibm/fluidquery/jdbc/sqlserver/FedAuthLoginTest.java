package com.ibm.fluidquery.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class FedAuthLoginTest {

	private static final StandInServer server = new StandInServer("--user", "alice", "--password", "s3cret", "--sts", "0");
	private static int port;

	@BeforeAll
	static void start() throws IOException {
		port = server.start();
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	private static SQLServerImplConnection settings(int port, String password) {
		SQLServerImplConnection s = new SQLServerImplConnection();
		s.host = "127.0.0.1";
		s.port = port;
		s.user = "alice";
		s.password = password;
		s.federatedAuthentication = true;
		return s;
	}

	@Test
	void federatedLogin() throws SQLException {
		assertTrue(settings(port, "s3cret").connect().fedAuthTokenSent);
	}

	@Test
	void stsRefusalGives7034WithTheFaultText() {
		SQLException e = assertThrows(SQLException.class, () -> settings(port, "wrong").connect());
		assertEquals(7034, e.getErrorCode());
		assertEquals("7034: Authentication failed for user 'alice'.", e.getMessage());
	}

	@Test
	void unknownFedAuthInfoIdGives7004() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				// PRELOGIN: no options; LOGIN7: FEDAUTHINFO with one entry of the unknown id 9
				byte[][] replies = { { -1 }, { -18, 15, 0, 0, 0, 1, 0, 0, 0, 9, 2, 0, 0, 0, 13, 0, 0, 0, 'x', 0 } };
				try (Socket s = ss.accept()) {
					for (byte[] r : replies) {
						byte[] h = s.getInputStream().readNBytes(8);
						// The rest of each client packet is skipped using the big-endian length in
						// header bytes 2 and 3, which counts the 8 header bytes too.
						s.getInputStream().readNBytes(((h[2] & 0xff) << 8 | h[3] & 0xff) - 8);
						// Each reply goes out as one packet of type 4 with status 1, and its
						// length is the reply plus the 8-byte header.
						s.getOutputStream().write(new byte[] { 4, 1, 0, (byte) (r.length + 8), 0, 0, 1, 0 });
						s.getOutputStream().write(r);
					}
				} catch (IOException e) {
					// the test fails on its own
				}
			}).start();
			// Both replies come from the same peer, one for PRELOGIN and one for LOGIN7. The
			// failure's message starts with the code, then names FEDAUTHINFO.
			SQLException e = assertThrows(SQLException.class, () -> settings(ss.getLocalPort(), "s3cret").connect());
			assertEquals(7004, e.getErrorCode());
			assertEquals("7004: FEDAUTHINFO", e.getMessage());
		}
	}
}
