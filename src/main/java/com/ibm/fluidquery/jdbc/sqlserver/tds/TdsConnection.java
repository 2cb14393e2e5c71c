/*
 * Bundles the socket with the input and output buffers built on it, plus the error factory and the
 * UTF-16LE encoder that every request of the session shares. It also keeps the values that
 * pre-login and login settle, such as the encryption mode, TLS socket, security context, server
 * version and TDS level, along with the request now active. setTdsVersion turns the wire version
 * into the small level number that request code compares against. processAuthData drives one
 * Kerberos round per call.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.jdbc.sqlserver.SQLServerImplConnection;
import com.ibm.fluidquery.jdbc.sqlserver.TdsInputBuffer;
import com.ibm.fluidquery.jdbc.sqlserver.TdsOutputBuffer;
import com.ibm.fluidquery.jdbc.sqlserverbase.ConnectionContext;
import com.ibm.fluidquery.sqlserverutil.CharsetConverter;
import com.ibm.fluidquery.sqlserverutil.TdsException;

import java.net.InetAddress;
import java.net.Socket;
import java.sql.SQLException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/**
 * One TDS session over a socket: its buffers, the negotiated TDS version and the state that the
 * pre-login and login requests share.
 */
public class TdsConnection {

	/**
	 * Read by the constructor, so both buffers are built at 4096 bytes; a later change leaves
	 * their size as it is.
	 */
	public int packetSize = 4096;
	public final SQLServerImplConnection settings;
	public final ConnectionContext owner;
	public Socket socket;
	public Socket secureChannel;
	/**
	 * Starts at 2, the value connect treats as no TLS, until connect stores the negotiated value.
	 */
	public int encryptionMode = 2;
	public GSSContext sspiContext;
	public boolean fedAuthRequired;
	public boolean fedAuthTokenSent;
	public boolean ignoreFeatureAck;
	public boolean useDefaultPacketSize;
	public final TdsErrorFactory errorFactory = new TdsErrorFactory();
	public final CharsetConverter stringEncoder = new CharsetConverter();
	public final TdsInputBuffer input;
	public final TdsOutputBuffer output;
	public TdsRequest activeRequest;
	public int majorVersion;
	public int minorVersion;
	/**
	 * Level 2 holds until setTdsVersion is called, so requests before login use the layouts for
	 * level 2.
	 */
	private int tdsVersion = 2;
	private byte[] freeBuffer;

	public TdsConnection(SQLServerImplConnection settings, Socket socket) throws TdsException {
		this.settings = settings;
		this.owner = new ConnectionContext(settings);
		this.socket = socket;
		input = new TdsInputBuffer(this, socket, packetSize, stringEncoder);
		output = new TdsOutputBuffer(socket, packetSize);
	}

	/**
	 * A one-slot pool: the kept array is handed out only if it is large enough, and the slot is
	 * cleared so that two callers never get the same array; otherwise a new array is made.
	 */
	public byte[] allocateBuffer(int size) {
		byte[] b = freeBuffer;
		if (b != null && b.length >= size) {
			freeBuffer = null;
			return b;
		}
		return new byte[size];
	}

	public void releaseBuffer(byte[] b) {
		// Replaces whatever array was kept before.
		freeBuffer = b;
	}

	public void setActiveRequest(TdsRequest request) {
		activeRequest = request;
	}

	public void setPacketType(int type) {
		output.packetType = type;
	}

	public void setMajorVersion(int major) {
		majorVersion = major;
	}

	public void setMinorVersion(int minor) {
		minorVersion = minor;
	}

	/**
	 * The TDS level: 2 for 7.1, 3 for 7.2, 4 and 5 for 7.3A and 7.3B, 6 for 7.4.
	 */
	public int getTdsVersion() {
		return tdsVersion;
	}

	/**
	 * Takes the version as it is sent on the wire, such as 0x74000004.
	 */
	public void setTdsVersion(int wireVersion) {
		// Checks from the highest threshold down; e.g. 0x730B0003 gives 5, 0x730A0003 gives 4,
		// 0x72090002 gives 3, and anything lower gives 2.
		if (wireVersion >= 0x74000004) {
			tdsVersion = 6;
		} else if (wireVersion >= 0x730B0003) {
			tdsVersion = 5;
		} else if (wireVersion >= 0x730A0003) {
			tdsVersion = 4;
		} else if (wireVersion >= 0x72090002) {
			tdsVersion = 3;
		} else {
			tdsVersion = 2;
		}
	}

	public String getLocalHostName() {
		try {
			// Any failure to resolve the local host yields "localhost".
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	/**
	 * The server's name as the client addressed it: host, and instance when there is one.
	 */
	public String getServerName() {
		// e.g. host dbhost with instance inst gives dbhost\inst.
		return settings.instance == null ? settings.host : settings.host + "\\" + settings.instance;
	}

	/**
	 * One round of the integrated login: the first token for null, the answer to the server's
	 * token after that, and null once there is nothing more to send.
	 */
	public byte[] processAuthData(byte[] serverData) throws SQLException {
		try {
			// The first round passes an empty input token; a null or empty result means the
			// context needs nothing more sent.
			byte[] token = serverData == null ? sspiContext.initSecContext(new byte[0], 0, 0)
					: sspiContext.initSecContext(serverData, 0, serverData.length);
			return (token == null || token.length == 0) ? null : token;
		} catch (GSSException e) {
			throw errorFactory.fromException(e);
		}
	}
}
