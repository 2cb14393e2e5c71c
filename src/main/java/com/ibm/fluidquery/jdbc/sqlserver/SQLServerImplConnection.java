/*
 * Holds the settings of one connection and runs its connect sequence: it opens the socket, wraps
 * it in a TdsConnection, sends pre-login, switches to TLS unless the negotiated value is 2,
 * prepares a Kerberos context when integrated security is set, and sends the login. The negotiated
 * encryption mode, the TLS socket and the security context stay on the TdsConnection for the
 * requests that follow. Each step needs the state that the step before it left.
 */
package com.ibm.fluidquery.jdbc.sqlserver;

import com.ibm.fluidquery.jdbc.sqlserver.tds.LoginRequest;
import com.ibm.fluidquery.jdbc.sqlserver.tds.PreLoginRequest;
import com.ibm.fluidquery.jdbc.sqlserver.tds.TdsConnection;
import com.ibm.fluidquery.jdbc.sqlserver.tds.TdsErrorFactory;
import com.ibm.fluidquery.jdbc.sqlserver.tds.TlsFramingSocket;
import com.ibm.fluidquery.jdbc.sqlserverbase.SecurePassword;
import com.ibm.fluidquery.sqlserverutil.TdsException;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A connection's settings and its connect sequence: socket, pre-login, login.
 */
public class SQLServerImplConnection {

	public String host = "localhost";
	public int port = 1433;
	/**
	 * Null means no named instance; in that case getServerName returns the host alone.
	 */
	public String instance;
	public String user = "";
	public String password;
	public String database = "";
	public String appName = "";
	/** ENCRYPTION asked for in pre-login: 0 off, 1 on, 2 not supported, 3 required. */
	public byte encryption = 2;
	public boolean integratedSecurity;
	public boolean federatedAuthentication;
	/**
	 * Passed to Socket.setSoTimeout, where 0, the default, means reads wait without limit.
	 */
	public int socketTimeout;
	public char serverType;
	public boolean sendExtensionFlag;

	public TdsConnection connect() throws SQLException {
		TdsConnection c;
		try {
			Socket socket = new Socket(host, port);
			// Each TDS packet goes out at once instead of waiting to be coalesced with later small
			// writes.
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(socketTimeout);
			c = new TdsConnection(this, socket);
		} catch (IOException | TdsException e) {
			throw new TdsErrorFactory().fromException(e);
		}
		c.fedAuthRequired = federatedAuthentication;
		PreLoginRequest preLogin = new PreLoginRequest(c, c.input, c.output, encryption, instance);
		preLogin.send(null);
		// The value the server settled on decides the rest: 2 keeps plain TDS packets, and any
		// other value starts TLS.
		c.encryptionMode = preLogin.negotiatedEncryption;
		if (c.encryptionMode != 2) {
			startTls(c);
		}
		if (integratedSecurity) {
			try {
				// Kerberos with the environment's credentials (JAAS entry or ticket cache)
				GSSManager m = GSSManager.getInstance();
				// The service name is built from host as given, e.g. host dbhost gives
				// MSSQLSvc/dbhost; the context must exist before login because processAuthData
				// calls initSecContext on it.
				c.sspiContext = m.createContext(m.createName("MSSQLSvc/" + host, GSSName.NT_USER_NAME),
						new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
			} catch (GSSException e) {
				throw c.errorFactory.fromException(e);
			}
		}
		// The client's process id goes in as a decimal string; a null password stays null inside
		// SecurePassword, which keeps its own copy of the characters.
		new LoginRequest(c, c.input, c.output, c.owner, user, database, appName,
				String.valueOf(ProcessHandle.current().pid()), "", "",
				new SecurePassword(password == null ? null : password.toCharArray())).send(null);
		return c;
	}

	/** TLS handshake in PRELOGIN packets; the server's certificate is checked by the JDK's trust store. */
	private void startTls(TdsConnection c) throws SQLException {
		try {
			// The supplier reads c.secureChannel, so the framing layer passes bytes only once that
			// field is set below.
			TlsFramingSocket layer = new TlsFramingSocket(c.socket, () -> c.secureChannel != null);
			// autoClose is false, so closing the TLS socket leaves the raw socket open.
			SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(layer, host, port, false);
			SSLParameters p = tls.getSSLParameters();
			// a TLS 1.3 server sends its session ticket after the framing has ended
			p.setProtocols(new String[] { "TLSv1.2" });
			// With HTTPS identification, JSSE also checks that the certificate names host.
			p.setEndpointIdentificationAlgorithm("HTTPS");
			tls.setSSLParameters(p);
			// This must be set before startHandshake: until then the layer's live check is false,
			// so reads see end of stream and writes are dropped.
			c.secureChannel = tls;
			tls.startHandshake();
			// Sends any buffered handshake bytes as a last PRELOGIN message and stops framing;
			// only then do both buffers move to the TLS socket, so each later TDS packet is
			// encrypted whole.
			layer.handshakeDone();
			c.input.setSocket(tls);
			c.output.setSocket(tls);
		} catch (IOException | TdsException e) {
			throw c.errorFactory.fromException(e);
		}
	}
}
