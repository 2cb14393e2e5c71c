/*
 * Builds the login packet for a connection, sends it, and then reads server replies until a token
 * marks the login as acknowledged. send calls buildLoginPacket and flushes the result. It then
 * runs any SSPI exchange the server asks for and, when federated auth is required, sends an access
 * token. Last, it keeps reading responses. buildLoginPacket writes an 86- or 94-byte fixed header
 * of option bytes and offset/length pairs, followed by the variable data those pairs point at.
 * processToken handles the response tokens and sets the fields that send's loops test: sspiData,
 * spn, stsUrl and loginAcknowledged.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.jdbc.sqlserver.RequestTimer;
import com.ibm.fluidquery.jdbc.sqlserver.SQLServerImplConnection;
import com.ibm.fluidquery.jdbc.sqlserver.TdsInputBuffer;
import com.ibm.fluidquery.jdbc.sqlserverbase.ConnectionContext;
import com.ibm.fluidquery.jdbc.sqlserverbase.SecurePassword;
import com.ibm.fluidquery.sqlserverutil.TdsException;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * Passes packet type 16 to the superclass. loginAcknowledged is cleared only in the constructor,
 * so each login attempt needs a new instance.
 */
final public class LoginRequest extends TdsRequest {

	private static String footprint = "$Revision: #4 $";

	private ConnectionContext connectionContext;
	private String userName;
	SecurePassword securePassword;
	private String database;
	private String appName;
	private String processId;
	private String clientMac;
	private String hostName;

	private byte[] sspiData;

	/**
	 * Size of the fixed header and therefore the offset of the first variable-data byte. Counting
	 * from the total-length int through the final offset/length pair gives 86 bytes. Every offset
	 * written in the header is this value plus the running varDataOffset.
	 */
	private int fixedHeaderLength = 86;

	/**
	 * Bit values that buildLoginPacket shifts into position and ORs together to form the four
	 * option-flag bytes of the header.
	 */
	private static int opt1Value0 = 0;
	private static int opt1Value1 = 1;

	private static int opt2Value0 = 0;
	private static int opt2Value1 = 1;

	private static int opt3Value0 = 0;
	private static int opt3Value1 = 1;
	private static int opt3Value2 = 2;

	private static int opt4Value0 = 0;
	private static int opt4Value1 = 1;

	private static int opt5Value0 = 0;
	private static int opt5Value1 = 1;

	private static int opt6Value0 = 0;
	private static int opt6Value1 = 1;

	private static int opt7Value0 = 0;
	private static int opt7Value1 = 1;
	private static int opt8Value0 = 0;
	private static int opt8Value1 = 1;
	private static int opt9Value0 = 0;
	private static int opt9Value1 = 1;
	private static int opt10Value0 = 0;
	private static int opt10Value1 = 1;
	private static int opt11Value0 = 0;
	private static int opt11Value1 = 1;
	private static int opt12Value0 = 0;
	private static int opt12Value1 = 1;
	private static int opt13Value0 = 0;
	private static int opt13Value1 = 1;
	private static int opt14Value0 = 0;
	private static int opt14Value1 = 1;
	private static int opt15Value0 = 0;
	private static int opt15Value1 = 1;
	private static int opt15Value2 = 2;
	private static int opt15Value3 = 3;
	private static int opt16Value0 = 0;
	private static int opt16Value1 = 1;
	private static int opt17Value0 = 0;
	private static int opt17Value1 = 1;
	private static int opt17Value2 = 2;
	private static int opt17Value3 = 3;
	private static int opt17Value4 = 4;
	private static int opt17Value5 = 5;
	private static int opt17Value6 = 6;
	private static int opt17Value7 = 7;
	private static int opt17Value8 = 8;
	private static int opt17Value9 = 9;
	private static int opt18Value = 0x20;
	private static int featureExtTerminator = 0xFF;

	/**
	 * Number of client-ID bytes; clientMac must hold exactly twice this many hex digits to be
	 * parsed.
	 */
	private static int clientIdLength = 6;

	// Parses the client MAC from hex digits, falling back to a filled-in value
	private final byte[] buildClientId() {
		boolean valid = false;
		byte mac[] = new byte[clientIdLength];
		// Only a 12-character string is parsed, two hex digits per byte, so "0A1B2C3D4E5F" gives
		// 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F. Any other length, or a pair that is not hex (the
		// exception is swallowed below), leaves valid false.
		if (clientMac.length() == clientIdLength * 2) {
			try {
				for (int i = 0; i < clientIdLength; i++) {
					int value = Integer
							.parseInt(
									clientMac.substring(i << 1, (i << 1) + 2),
									16);

					if (value < 0) {
						break;
					}
					mac[i] = (byte) value;
				}
				valid = true;
			} catch (Exception e) {
			}
		}
		if (!valid) {
			com.ibm.fluidquery.sqlserverutil.MacAddressUtil.fill(mac, 0);
		}
		return mac;
	}

	private String spn;
	private String stsUrl;

	/**
	 * Set by processToken on a -83 token; send's last loop keeps reading responses until it is
	 * true.
	 */
	private boolean loginAcknowledged;

	@Override
	public void send(RequestTimer timer) throws SQLException {
		try {

			beginRequest();

			buildLoginPacket();
			super.output.flush();
			// With encryptionMode 0, the buffers are pointed at connection.socket once the login
			// packet has been flushed, and secureChannel is cleared. Every later read and write in
			// this method therefore uses the plain socket.
			if (super.connection.encryptionMode == 0) {
				super.input.setSocket(super.connection.socket);
				super.output.setSocket(super.connection.socket);
				super.connection.secureChannel = null;
			}
			super.input.allocatePacket();

			// This first reply may carry tokens that set sspiData, spn, stsUrl or
			// loginAcknowledged; the steps below depend on those fields.
			readResponse(3, connectionContext);
			// Each round passes the server's auth data to processAuthData and sends a non-empty
			// reply as packet type 17. processToken refills sspiData from a -19 token, and the
			// loop ends only when processAuthData returns null.
			while (sspiData != null) {
				sspiData = super.connection.processAuthData(sspiData);
				// A zero-length result is neither sent nor answered; the loop then calls
				// processAuthData again with it.
				if ((null != sspiData) && (0 < sspiData.length)) {
					beginRequest();
					super.connection.setPacketType(17);
					super.output.writeBytes(sspiData);
					super.output.flush();

					super.input.allocatePacket();
					readResponse(3, connectionContext);
				}
			}
			// Runs only when federated auth is required and no token has been sent on this
			// connection yet. It uses the spn and stsUrl that processToken stored.
			if (super.connection.fedAuthRequired && !super.connection.fedAuthTokenSent) {
				// the access token is sent only once
				com.ibm.fluidquery.jdbc.sqlserver.FedAuthTokenProvider authProvider = new com.ibm.fluidquery.jdbc.sqlserver.FedAuthTokenProvider();

				String fedauthToken;

				try {

					fedauthToken = authProvider.acquireToken(spn,
							stsUrl, userName, securePassword.getChars());

				} catch (Exception e) {
					// If the message contains an element starting with "<s:Text", only the text
					// after its '>' and before "</s:Text>" is kept. For example, "...<s:Text
					// xml:lang=\"en\">Bad password</s:Text>..." becomes "Bad password". If there
					// is no closing tag after the '>', or the text is empty, the full message is
					// kept.
					String errMessage = e.getMessage();
					if (null != errMessage) {
						int sPos = errMessage.indexOf("<s:Text");
						if (0 <= sPos) {
							sPos = errMessage.indexOf(">", sPos) + 1;
							int ePos = errMessage.indexOf("</s:Text>", sPos);
							if (ePos > sPos) {
								errMessage = errMessage.substring(sPos, ePos);
							}
						}
					}

					String[] msgArgs = { errMessage };
					throw super.connection.errorFactory.newExceptionWithArgs(7034, msgArgs,
							"08001");
				}
				// A null or empty token raises error 7033 instead of being sent.
				if (fedauthToken == null || fedauthToken.length() <= 0) {
					throw super.connection.errorFactory.newException(7033,
							"08001");
				}

				beginRequest();
				super.connection.setPacketType(8);

				// The packet-type-8 body is the token's UTF-16LE bytes, preceded by two ints. A
				// token of 50 characters encodes to 100 bytes, so the ints written are 104 (the
				// bytes plus the 4-byte length field) and 100.
				byte[] accessTokenByte = com.ibm.fluidquery.sqlserverutil.CharsetUtil.encode("UTF-16LE",
						fedauthToken.toCharArray());

				super.output.writeInt(accessTokenByte.length + 4);
				super.output.writeInt(accessTokenByte.length);

				super.output.writeBytes(accessTokenByte);

				super.output.flush();
				super.input.allocatePacket();
				readResponse(3, connectionContext);
				// The flag is set only after the server's reply has been read, so an exception in
				// the steps above leaves it false.
				super.connection.fedAuthTokenSent = true;
			}
			// The acknowledgement may arrive in a later response; each pass reads one more
			// response until a -83 token sets the flag.
			while (!loginAcknowledged) {
				super.input.allocatePacket();
				readResponse(3, connectionContext);
			}

		} catch (TdsException e) {
			throw super.connection.errorFactory.fromTdsException(e);
		} catch (UnsupportedEncodingException e) {
			throw super.connection.errorFactory.fromException(e);
		}
	}

	// Scrambles the password characters for the login packet
	private static byte[] scramblePassword(char[] chars) {
		// A null array yields an empty result. Each char becomes two bytes, low byte first, and
		// each byte has its nibbles swapped and is XORed with 0xA5. For 'A' (0x0041), the low byte
		// 0x41 swaps to 0x14 and becomes 0xB1, and the high byte 0x00 becomes 0xA5.
		int length = (chars == null) ? 0 : chars.length;
		byte[] bytes = new byte[length << 1];

		for (int i = 0; i < length; i++) {
			char ch = chars[i];
			byte b1 = (byte) ch;
			byte b2 = (byte) (ch >> 8);

			bytes[i << 1] = (byte) (((b1 << 4) | ((b1 >> 4) & 0x0F)) ^ 0xA5);
			bytes[(i << 1) + 1] = (byte) (((b2 << 4) | ((b2 >> 4) & 0x0F)) ^ 0xA5);
		}
		return bytes;
	}

	public void buildLoginPacket() throws SQLException {
		// Versions above 2 add the 8 bytes written in the last header block (two shorts and an
		// int), giving 94 instead of 86.
		if (super.connection.getTdsVersion() > 2) {
			fixedHeaderLength = 94;
			super.output.setTdsVersion(super.connection.getTdsVersion());
		}
		// position within the variable-length data
		int varDataOffset = 0;

		try {
			String localHostName = null;
			// An empty hostName means the connection's local host name is sent instead.
			if (0 == hostName.length()) {
				localHostName = super.connection.getLocalHostName();
			} else {
				localHostName = hostName;
			}

			byte[] bClientName = super.connection.stringEncoder.encode(localHostName);
			byte[] bUserName = super.connection.stringEncoder.encode(userName);
			// The array from getChars is zeroed once it has been scrambled. cchPassword keeps its
			// length in characters, because the header records character counts while offsets
			// advance by bytes.
			char[] chars = securePassword.getChars();
			byte[] bPassword = scramblePassword(chars);
			int cchPassword;
			if (chars != null) {
				cchPassword = chars.length;
				for (int i = 0; i < chars.length; i++) {
					chars[i] = 0;
				}
			} else {
				cchPassword = 0;
			}
			byte[] bAppName = super.connection.stringEncoder.encode(appName);
			String serverName = super.connection.getServerName();
			byte[] bServerName = super.connection.stringEncoder.encode(serverName);
			byte[] bDatabase = super.connection.stringEncoder.encode(database);
			// With an SSPI context, the first auth blob is created here and carried inside the
			// login packet; send continues the exchange from this value.
			if (super.connection.sspiContext != null) {
				sspiData = super.connection.processAuthData(null);
			}
			int requestSize = 0;
			boolean useFedAuth = super.connection.fedAuthRequired;

			// requestSize is the header plus every variable block. Without fed auth or SSPI, for
			// example: 86 + client 10 + app 8 + server 12 + database 6, plus user 8 and password 8
			// below, gives 138.
			requestSize = fixedHeaderLength + bClientName.length
					+ bAppName.length + bServerName.length + bDatabase.length
					+ (null == sspiData ? 0 : sspiData.length);
			int extensionLength = 0;
			int featureExtOffset = 0;
			int fedAuthDataLength = 2;

			// With federated auth the user name and password are left out. Instead the body gets a
			// 4-byte offset after serverName and an 8-byte trailer (1+4+1+1+1) after sspiData.
			// featureExtOffset, the size before the trailer, is that offset.
			if (useFedAuth) {
				extensionLength = 4;
				requestSize += extensionLength;
				featureExtOffset = requestSize;
				// Example: a size of 120 before the extension becomes 124 with the offset field,
				// which is featureExtOffset. The 8-byte trailer then brings the total to 132.
				requestSize = requestSize + fedAuthDataLength + 5 + 1;

			} else {
				requestSize += (bUserName.length) + (bPassword.length);
			}

			// The packet is written under the connection's lock, field by field in header order;
			// the offset pairs below only hold if this order is kept.
			synchronized (super.connection) {
				super.output.packetType = 16;
				super.output.writeInt(requestSize);
				if (super.connection.getTdsVersion() == 6) {
					super.output.writeInt(0x74000004);
				} else if (super.connection.getTdsVersion() == 5) {
					super.output.writeInt(0x730B0003);
				} else if (super.connection.getTdsVersion() == 4) {
					super.output.writeInt(0x730A0003);

				} else if (super.connection.getTdsVersion() == 3) {
					super.output.writeInt(0x72090002);
				} else {
					super.output.writeInt(0x71000000);
				}

				// Zero is sent instead of packetSize when a secure channel exists and the lowest
				// bit of encryptionMode is set, or when the default packet size is requested.
				if ((null != super.connection.secureChannel)
						&& ((super.connection.encryptionMode & 1) != 0)) {
					super.output.writeInt(0);
				} else if (super.connection.useDefaultPacketSize) {
					super.output.writeInt(0);
				} else {
					// packet size field of the login packet
					super.output.writeInt(super.connection.packetSize);
				}

				super.output.writeInt(0); // client program version
				try {
					// Integer.decode accepts decimal, 0x-prefixed hex and leading-zero octal, so
					// "0x1F" writes 31 and "012" writes 10.
					super.output.writeInt(Integer.decode(processId).intValue()); // client PID
				} catch (NumberFormatException e) {
					// invalid client PID, send zero
					super.output.writeInt(0);
				}
				super.output.writeInt(0); // empty connectionID

				// With the current constants this byte is 0xE0.
				super.output.writeByte((opt7Value1 << 7) | (opt6Value1 << 6)
						| (opt5Value1 << 5) | (opt4Value0 << 4)
						| (opt3Value0 << 2) | (opt2Value0 << 1) | opt1Value0);
				// 0x03 without an SSPI context and 0x83 with one; the top bit is the only
				// difference.
				if (null == super.connection.sspiContext) {
					super.output.writeByte((opt16Value0 << 7) | (opt15Value0 << 4)
							| (opt14Value0 << 3) | (opt13Value0 << 2)
							| (opt12Value1 << 1) | (opt8Value1));
				} else {
					super.output.writeByte((opt16Value1 << 7) | (opt15Value0 << 4)
							| (opt14Value0 << 3) | (opt13Value0 << 2)
							| (opt12Value1 << 1) | (opt8Value1));
				}

				// 0x20 only when the owner connection sets sendExtensionFlag and the TDS version
				// is at least 6; otherwise 0.
				if (((SQLServerImplConnection) super.connection.owner.implConnection).sendExtensionFlag
						&& super.connection.getTdsVersion() >= 6) {
					super.output.writeByte(opt18Value | opt17Value0);
				} else {
					super.output.writeByte(opt17Value0);
				}

				// 0x30 with federated auth, 0 without.
				if (useFedAuth) {
					super.output.writeByte((opt11Value1 << 5) | (opt10Value1 << 4)
							| (opt9Value0));
				} else {
					super.output.writeByte(0);
				}

				super.output.writeInt(0); // client timezone
				super.output.writeInt(0); // LCID

				// Each variable field gets an offset (fixedHeaderLength plus the bytes already
				// placed) and a length. String lengths are character counts, while varDataOffset
				// advances by encoded byte counts.
				super.output.writeShort(fixedHeaderLength); // obClientName

				super.output.writeShort(localHostName.length());
				varDataOffset += bClientName.length;

				// With fed auth, both the user and password pairs are zero and their bytes are
				// never written, so later offsets do not count them.
				if (useFedAuth) {
					super.output.writeShort(0);
					super.output.writeShort(0);
					super.output.writeShort(0);
					super.output.writeShort(0);
				} else {
					super.output.writeShort(fixedHeaderLength + varDataOffset); // obUserName
					super.output.writeShort(userName.length());
					varDataOffset += bUserName.length;

					super.output.writeShort(fixedHeaderLength + varDataOffset);
					super.output.writeShort(cchPassword);
					varDataOffset += bPassword.length;
				}

				super.output.writeShort(fixedHeaderLength + varDataOffset);
				super.output.writeShort(appName.length()); // Written as number of WCHARs
				varDataOffset += bAppName.length;

				super.output.writeShort(fixedHeaderLength + varDataOffset);
				super.output.writeShort(serverName.length()); // Written as number of WCHARs
				varDataOffset += bServerName.length;

				// This pair points at the 4-byte featureExtOffset written after the server name
				// when fed auth is on; without fed auth its length is 0.
				super.output.writeShort(fixedHeaderLength + varDataOffset);
				if (useFedAuth) {
					super.output.writeShort(extensionLength);
					varDataOffset += extensionLength;
				} else {
					super.output.writeShort(0);
				}
				// Two more pairs follow, both at the current offset with length 0, so they add no
				// data.
				super.output.writeShort(fixedHeaderLength + varDataOffset);
				super.output.writeShort(0);

				super.output.writeShort(fixedHeaderLength + varDataOffset);
				super.output.writeShort(0);

				super.output.writeShort(fixedHeaderLength + varDataOffset); // obDatabase
				super.output.writeShort(database.length());
				varDataOffset += bDatabase.length;

				// The 6-byte client ID sits inside the fixed header, between the database entry
				// and the SSPI entry.
				super.output.writeBytes(buildClientId());

				super.output.writeShort(fixedHeaderLength + varDataOffset);
				super.output.writeShort(null == sspiData ? 0 : sspiData.length); // as number of bytes
				varDataOffset += (null == sspiData ? 0 : sspiData.length);

				super.output.writeShort(fixedHeaderLength + varDataOffset);
				super.output.writeShort(0);

				if (super.connection.getTdsVersion() > 2) {
					super.output.writeShort(fixedHeaderLength + varDataOffset);
					super.output.writeShort(0);
					super.output.writeInt(0);
				}
				// Variable data is written in the same order the offsets were computed above;
				// reordering either side breaks every later offset.
				super.output.writeBytes(bClientName);
				if (!useFedAuth) {
					super.output.writeBytes(bUserName);
					super.output.writeBytes(bPassword);
				}
				super.output.writeBytes(bAppName);

				super.output.writeBytes(bServerName);
				if (useFedAuth) {
					super.output.writeInt(featureExtOffset);
				}

				super.output.writeBytes(bDatabase);

				super.output.writeBytes(sspiData);
				// Trailer: feature id 2 (the id processToken's -82 case checks against
				// fedAuthRequired), data length 2, data bytes 5 and 1, then the terminator. These
				// 8 bytes match the 2 + 5 + 1 added to requestSize.
				if (useFedAuth) {
					super.output.writeByte(2);
					super.output.writeInt(fedAuthDataLength);
					super.output.writeByte(5);
					super.output.writeByte(1);
					super.output.writeByte(featureExtTerminator);
				}

			} // synchronized

		} catch (TdsException e) {
			throw super.connection.errorFactory.fromTdsException(e);
		}
	}

	/**
	 * Takes packet type 16. The per-exchange state (sspiData, spn, stsUrl) starts null and
	 * loginAcknowledged starts false.
	 */
	public LoginRequest(TdsConnection connection, TdsInputBuffer input,
			com.ibm.fluidquery.jdbc.sqlserver.TdsOutputBuffer output,
			ConnectionContext context, String user, String database, String app,
			String pid, String mac, String host, SecurePassword password)
			throws SQLException {
		super(connection, input, output, 16);

		connectionContext = context;
		userName = user;
		securePassword = password;
		this.database = database;
		appName = app;
		processId = pid;
		clientMac = mac;
		hostName = host;

		sspiData = null;
		spn = null;
		stsUrl = null;
		loginAcknowledged = false;
	}

	@Override
	public boolean processToken(byte token, ConnectionContext context)
			throws SQLException {
		try {
			// Every call clears sspiData, spn and stsUrl, so only values set
			// by the most recent token remain for send.
			sspiData = null;
			spn = stsUrl = null;
			switch (token) {
			// -19: an unsigned little-endian 16-bit length followed by that many bytes, which
			// become the next input to send's SSPI loop.
			case -19:
				int dataLen = super.input.readUnsignedShortLE();
				sspiData = new byte[dataLen];
				super.input.readBytes(sspiData, 0, dataLen);
				break;

			// -83: sets the flag that ends send's last loop and adopts the server's big-endian TDS
			// version. It then skips a field whose length byte counts 2-byte units, stores the
			// major and minor version, and reads and drops a trailing short.
			case -83:
				loginAcknowledged = true;
				super.input.readUnsignedShortLE();
				super.input.readUnsignedByte();
				int serverVersion = super.input.readIntBE();
				super.connection.setTdsVersion(serverVersion);

				super.input.skip(super.input.readUnsignedByte() << 1);
				super.connection.setMajorVersion(super.input.readUnsignedByte());
				super.connection.setMinorVersion(super.input.readUnsignedByte());

				super.input.readShortBE();
				break;

			// -82: reads sub-tokens until readSubToken returns -1, each with a 4-byte length whose
			// data is skipped before the id is checked. Unless ignoreFeatureAck is set, id 2
			// without fedAuthRequired chains error 7032, id 2 with non-empty data chains 7004, and
			// any other id chains 7004. Errors are chained, not thrown, so the rest of the token
			// is still consumed.
			case -82:
				byte featureId;

				while ((featureId = readSubToken()) != -1) {
					int featureDataLength = super.input.readIntLE();
					super.input.skip(featureDataLength);
					if (super.connection.ignoreFeatureAck) {
						continue;
					}

					switch (featureId) {

					case 2:
						if (!super.connection.fedAuthRequired) {
							super.pendingException = super.connection.errorFactory
									.chainException(
											super.pendingException,
										1, // errSev
										7032, // errCode
										"08001"
										); // errState
							continue;
						}

						if (featureDataLength != 0) {
							String[] msgArgs = { tokenName((byte) -82) };

							super.pendingException = super.connection.errorFactory
									.chainExceptionWithArgs(
											super.pendingException,
										1, // errSev
										7004, // errCode
										msgArgs, "08006");
						}
						break;

					default:
						String[] msgArgs = { tokenName((byte) -82) };

						super.pendingException = super.connection.errorFactory.chainExceptionWithArgs(super.pendingException, 1, 7004, msgArgs, "08006");
						break;
					}
				}
				break;

			// -18: a 4-byte token length covers the count field plus a table of 9-byte entries
			// (id, 4-byte length, 4-byte offset) and their data. Offsets count from the start of
			// the count field, so 4 is subtracted to index into data.
			case -18: {
				int tokenLength = super.input.readIntLE();
				int infoCount = super.input.readIntLE();
				int dataLength = tokenLength - 4;
				boolean invalid = false;
				if (dataLength > 0) {
					byte[] data = new byte[dataLength];
					super.input.readBytes(data, 0, dataLength);
					// each entry: id byte, data length and data offset
					if (infoCount < 0 || infoCount > dataLength / 9) {
						invalid = true;
					}
					int dataStart = infoCount * 9;
					for (int n = 0; !invalid && n < infoCount; n++) {
						int pos = n * 9;
						byte infoId = data[pos++];
						int infoDataLength = data[pos++] & 0xff
								| (data[pos++] & 0xff) << 8
								| (data[pos++] & 0xff) << 16
								| data[pos++] << 24;
						int infoDataOffset = (data[pos++] & 0xff
								| (data[pos++] & 0xff) << 8
								| (data[pos++] & 0xff) << 16
								| data[pos++] << 24) - 4;
						// An entry is rejected if its data starts inside the table or past the
						// end, or if it would run past dataLength. With 2 entries (dataStart 18)
						// and dataLength 40, offset 18 with length 22 is the largest accepted.
						if (infoDataOffset < dataStart || infoDataOffset >= dataLength
								|| infoDataLength < 0
								|| infoDataLength > dataLength - infoDataOffset) {
							invalid = true;
							break;
						}
						byte[] infoData = new byte[infoDataLength];
						System.arraycopy(data, infoDataOffset, infoData, 0, infoDataLength);
						// Lengths are UTF-16LE bytes. Id 1 sets stsUrl and id 2 sets
						// spn; a blank value or any other id marks the token invalid.
						String value = new String(infoData, "UTF-16LE");
						switch (infoId) {
						case 1:
							if (value.trim().length() > 0) {
								stsUrl = value;
								break;
							}
							invalid = true;
							break;
						case 2:
							if (value.trim().length() > 0) {
								spn = value;
								break;
							}
							invalid = true;
							break;
						default:
							invalid = true;
							break;
						}
					}
				} else {
					invalid = true;
				}
				// A rejection chains error 7004 naming the token; any stsUrl or spn set by earlier
				// entries stays set.
				if (invalid) {
					String[] msgArgs = { tokenName((byte) -18) };
					super.pendingException = super.connection.errorFactory.chainExceptionWithArgs(super.pendingException, 1, 7004, msgArgs, "08006");
				}
				break;
			}

			// -3: a status short, a short that is read and dropped, then a count of 8 bytes for
			// versions above 2 or 4 bytes otherwise. Status bit 0x02 chains error 7002.
			case -3:
				int doneStatus = super.input.readUnsignedShortLE();

				super.input.readUnsignedShortLE();

				if (super.connection.getTdsVersion() > 2) {
					super.input.readLongLE();
				} else {
					super.input.readIntLE();
				}
				if ((doneStatus & 0x02) != 0) {
					super.pendingException = super.connection.errorFactory.chainException(super.pendingException,
							1, 7002,
							"08001");
				}

				break;

			// Tokens not listed here go to the superclass handler.
			default:
				super.processToken(token, context);
				break;

			}
		} catch (TdsException e) {
			throw super.connection.errorFactory.fromTdsException(e);
		} catch (Exception e) {
			// Other exceptions, such as UnsupportedEncodingException from the UTF-16LE decode, are
			// converted by fromException.
			throw super.connection.errorFactory.fromException(e);
		}

		// The method returns true on every path that does not throw; problems are either thrown or
		// chained into pendingException.
		return true;
	}
}
