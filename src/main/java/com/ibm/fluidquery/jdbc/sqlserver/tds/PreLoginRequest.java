/*
 * Sends the pre-login packet (type 18) and reads the server's reply in a single send call. The
 * packet is a list of 5-byte option entries (id, big-endian offset, big-endian length), ended by
 * 0xFF and followed by each option's data at those offsets. parsePreLoginResponse reads the
 * reply's entries, keeping only their lengths, and then consumes the data. From that data it may
 * set the connection's TDS version and stores the server's encryption and fed-auth bytes in
 * negotiatedEncryption and serverFedAuthRequired.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.jdbc.sqlserver.RequestTimer;
import com.ibm.fluidquery.jdbc.sqlserver.SQLServerImplConnection;
import com.ibm.fluidquery.jdbc.sqlserver.TdsInputBuffer;
import com.ibm.fluidquery.sqlserverutil.TdsException;

import java.sql.SQLException;

final public class PreLoginRequest extends TdsRequest {

	private static String footprint = "$Revision: #3 $";

	/**
	 * Stays 2 unless the reply carries an encryption option; in that case it holds the byte the
	 * server sent.
	 */
	public int negotiatedEncryption = 2;
	boolean encryptionEnabled;
	byte encryptionType;
	String instanceName;
	String clientProcessId;

	public PreLoginRequest(TdsConnection connection, TdsInputBuffer input,
			com.ibm.fluidquery.jdbc.sqlserver.TdsOutputBuffer output, byte encryption,
			String instanceName) throws SQLException {
		super(connection, input, output, 18);
		this.encryptionType = encryption;
		this.encryptionEnabled = false;
		this.instanceName = instanceName;
		// clientProcessId is fixed to "0" here, so the thread-id field is written as 0.
		this.clientProcessId = "0";

	}

	/**
	 * Written as the first four bytes of the 6-byte VERSION data; two zero bytes written after it
	 * complete the field.
	 */
	static private final byte[] clientVersion = { 0x09, 0x00, 0x05, 0x77 };

	@Override
	public void send(RequestTimer timer) throws SQLException
	{
		try {

			beginRequest();

			buildPreLoginPacket();
			super.output.flush();
			super.input.allocatePacket();
			parsePreLoginResponse();
		} catch (TdsException e) {
			throw super.connection.errorFactory.fromTdsException(e);
		}
	}

	/**
	 * The byte from the server's fed-auth option, or 0 if the reply has none.
	 */
	int serverFedAuthRequired = 0;

	public void buildPreLoginPacket() throws SQLException {
		int optionTokenLength = 4;

		// Counts the bytes that getBytes yields plus the 0 terminator.
		int instanceNameLength = (null != instanceName) ? instanceName.getBytes().length + 1
				: 1;
		// Fed auth adds a fifth option entry, which shifts every data offset by 5 bytes.
		if (super.connection.fedAuthRequired) {
			optionTokenLength = 5;
		}
		try {
			// option tokens are followed by the terminator and the option data
			int optionDataOffset = 1 + optionTokenLength * 5;
			int versionOffset = optionDataOffset;
			optionDataOffset += 6;
			int encryptionOffset = optionDataOffset;
			optionDataOffset += 1;
			int instanceNameOffset = optionDataOffset;
			optionDataOffset += instanceNameLength;
			int threadIdOffset = optionDataOffset;
			optionDataOffset += 4;
			int clientFedAuthDataOffset = optionDataOffset;

			synchronized (super.connection) {
				super.output.packetType = 18;

				super.output.writeByte(0x00); // VERSION

				super.output.writeShortBigEndian(versionOffset); // Offset

				super.output.writeShortBigEndian(6); // length

				super.output.writeByte(0x01); // ENCRYPTION

				super.output.writeShortBigEndian(encryptionOffset); // Offset

				super.output.writeShortBigEndian(1); // length

				super.output.writeByte(0x02); // INSTOPT

				super.output.writeShortBigEndian(instanceNameOffset); // Offset

				super.output.writeShortBigEndian(instanceNameLength); // length

				super.output.writeByte(0x03); // THREADID

				super.output.writeShortBigEndian(threadIdOffset);// Offset

				super.output.writeShortBigEndian(4); // length

				if (super.connection.fedAuthRequired) {
					super.output.writeByte(0x06); // FEDAUTHREQUIRED

					super.output.writeShortBigEndian(clientFedAuthDataOffset); // Offset

					super.output.writeShortBigEndian(1); // length

				}

				super.output.writeByte(0xff); // TERMINATOR;

				super.output.writeBytes(PreLoginRequest.clientVersion); // version

				super.output.writeShortBigEndian(0x00);

				super.output.writeByte(encryptionType); // encryption (1 byte)

				// The instance-name bytes are followed by one 0 byte. A null name sends only the
				// 0, matching the length 1 computed above.
				if (null != instanceName)
					super.output.writeBytes(instanceName.getBytes()); // instance name
				super.output.writeByte(0x00);

				try {
					super.output.writeIntBigEndian(Integer.decode(clientProcessId).intValue()); // thread id
				} catch (NumberFormatException e) {
					// invalid process id, send zero
					super.output.writeIntBigEndian(0);
				}

				// Written last, matching clientFedAuthDataOffset, which follows the 4-byte thread
				// id.
				if (super.connection.fedAuthRequired) {
					super.output.writeByte(0x01); // fed auth required
				}
			}
		} catch (TdsException e) {
			throw super.connection.errorFactory.fromTdsException(e);
		}
	}

	public void parsePreLoginResponse() throws SQLException {
		byte token;

		try {

			short instanceLength = 0;
			short thrdidLength = 0;

			short vrsnLength = 0;

			short encrptnLength = 0;
			short marsLength = 0;
			short traceIdLength = 0;
			short fedauthlength = 0;

			// The 0xFF terminator reads as -1 from readByte and ends the loop.
			token = super.input.readByte();

			// each option token carries an offset and a length; only the lengths are kept
			while (token != -1) {
				switch (token) {
				case 0x00: // VERSION
					super.input.readShortBE();
					vrsnLength = super.input.readShortBE();
					break;

				case 0x01: // ENCRYPTION
					super.input.readShortBE();
					encrptnLength = super.input.readShortBE();
					break;

				case 0x02: // INSTOPT
					super.input.readShortBE();
					instanceLength = super.input.readShortBE();
					break;

				case 0x03: // THREADID
					super.input.readShortBE();
					thrdidLength = super.input.readShortBE();
					break;

				case 0x04: // MARS
					super.input.readShortBE();
					marsLength = super.input.readShortBE();
					break;

				case 0x05: // TRACEID
					super.input.readShortBE();
					traceIdLength = super.input.readShortBE();
					break;

				case 0x06: // FEDAUTHREQUIRED
					super.input.readShortBE();
					fedauthlength = super.input.readShortBE();
					break;

				default:

					break;
				}

				token = super.input.readByte();
			} // end while

			// The offsets were discarded, so the option data is consumed in this fixed order, each
			// part only if its length was non-zero.
			if (0 != vrsnLength)
			{
				// For server type 'H', a first byte of 9 or more sets one version. Otherwise the
				// first byte acts as a major version: 11 or more, 10 and 9 each select a version,
				// and anything lower leaves the version unchanged. The remaining version bytes are
				// skipped.
				if (((SQLServerImplConnection) super.connection.owner.implConnection).serverType == 'H') {
					if (super.input.readByte() >= 9) {
						super.connection.setTdsVersion(0x72090002);

					}

					super.input.skip(vrsnLength - 1);
				} else {
					byte majorVersion = super.input.readByte();

					if (majorVersion >= 11) {
						super.connection.setTdsVersion(0x74000004);

					} else if (majorVersion == 10) {
						super.connection.setTdsVersion(0x730B0003);

					} else if (majorVersion == 9) {
						super.connection.setTdsVersion(0x72090002);

					}

					super.input.skip(vrsnLength - 1);
				}
			}
			if (0 != encrptnLength) {
				negotiatedEncryption = super.input.readUnsignedByte(); // Read encryption flags
			}
			if (0 != instanceLength) {
				super.input.skip(instanceLength);
			}
			if (0 != thrdidLength) {
				super.input.skip(thrdidLength);

			}
			if (0 != marsLength) {
				super.input.readUnsignedByte();
			}
			if (0 != traceIdLength) {
				super.input.skip(traceIdLength);
			}

			if (0 != fedauthlength) {
				serverFedAuthRequired = super.input.readUnsignedByte();
			}

		} catch (TdsException e) {
			throw super.connection.errorFactory.fromTdsException(e);
		}

	}

}
