package com.ibm.fluidquery.jdbc.sqlserver;

import com.ibm.fluidquery.jdbc.sqlserver.tds.LoginRequest;
import com.ibm.fluidquery.jdbc.sqlserver.tds.PreLoginRequest;
import com.ibm.fluidquery.jdbc.sqlserver.tds.TdsConnection;
import com.ibm.fluidquery.jdbc.sqlserver.tds.TdsErrorFactory;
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

/**
 * A connection's settings and its connect sequence: socket, pre-login, login.
 */
public class SQLServerImplConnection {

	public String host = "localhost";
	public int port = 1433;
	public String instance;
	public String user = "";
	public String password;
	public String database = "";
	public String appName = "";
	/** ENCRYPTION asked for in pre-login: 0 off, 1 on, 2 not supported, 3 required. */
	public byte encryption = 2;
	public boolean integratedSecurity;
	public boolean federatedAuthentication;
	public int socketTimeout;
	public char serverType;
	public boolean sendExtensionFlag;

	public TdsConnection connect() throws SQLException {
		TdsConnection c;
		try {
			Socket socket = new Socket(host, port);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(socketTimeout);
			c = new TdsConnection(this, socket);
		} catch (IOException | TdsException e) {
			throw new TdsErrorFactory().fromException(e);
		}
		c.fedAuthRequired = federatedAuthentication;
		PreLoginRequest preLogin = new PreLoginRequest(c, c.input, c.output, encryption, instance);
		preLogin.send(null);
		c.encryptionMode = preLogin.negotiatedEncryption;
		if (integratedSecurity) {
			try {
				// Kerberos with the environment's credentials (JAAS entry or ticket cache)
				GSSManager m = GSSManager.getInstance();
				c.sspiContext = m.createContext(m.createName("MSSQLSvc/" + host, GSSName.NT_USER_NAME),
						new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
			} catch (GSSException e) {
				throw c.errorFactory.fromException(e);
			}
		}
		new LoginRequest(c, c.input, c.output, c.owner, user, database, appName,
				String.valueOf(ProcessHandle.current().pid()), "", "",
				new SecurePassword(password == null ? null : password.toCharArray())).send(null);
		return c;
	}
}
