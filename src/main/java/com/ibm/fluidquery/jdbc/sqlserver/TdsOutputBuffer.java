/*
 * Fills one packet-sized array behind an 8-byte header slot. Whenever a write finds the array
 * full, the packet goes out with status 0 and filling starts again after the header. flush ends
 * the message with status 1 and resets the packet counter. discard drops the unsent bytes and, if
 * earlier packets of the message already left, ends it with status 3. The socket can be swapped in
 * the middle of a session, as happens after the TLS handshake.
 */
package com.ibm.fluidquery.jdbc.sqlserver;

import com.ibm.fluidquery.sqlserverutil.TdsException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Collects a request and sends it as packets of packetSize bytes, each with the 8-byte MS-TDS
 * header; flush sends the last one with the end-of-message bit.
 */
public final class TdsOutputBuffer {

	public int packetType;
	private OutputStream socketOut;
	private final byte[] buffer;
	/**
	 * Next free index; starting at 8 keeps the header bytes free, so each packet carries
	 * packetSize minus 8 bytes of payload.
	 */
	private int pos = 8;
	/**
	 * Packets sent in the current message; 0 means none has left yet.
	 */
	private int packetNumber;
	private int tdsVersion;

	public TdsOutputBuffer(Socket s, int packetSize) throws TdsException {
		buffer = new byte[packetSize];
		setSocket(s);
	}

	public void setSocket(Socket s) throws TdsException {
		try {
			socketOut = s.getOutputStream();
		} catch (IOException e) {
			throw new TdsException(1018, e.toString());
		}
	}

	public void setTdsVersion(int version) {
		tdsVersion = version;
	}

	public void writeByte(int b) throws TdsException {
		// A full array is sent only when the next byte arrives, so the last full packet of a
		// message can still carry the end-of-message bit.
		if (pos == buffer.length) {
			sendPacket(0);
		}
		buffer[pos++] = (byte) b;
	}

	/**
	 * Low byte first; e.g. 0x1234 goes out as 34 12.
	 */
	public void writeShort(int v) throws TdsException {
		writeByte(v);
		writeByte(v >> 8);
	}

	public void writeInt(int v) throws TdsException {
		writeShort(v);
		writeShort(v >> 16);
	}

	public void writeShortBigEndian(int v) throws TdsException {
		writeByte(v >> 8);
		writeByte(v);
	}

	public void writeIntBigEndian(int v) throws TdsException {
		writeShortBigEndian(v >> 16);
		writeShortBigEndian(v);
	}

	public void writeBytes(byte[] b) throws TdsException {
		if (b == null) {
			return;
		}
		// Copies in chunks that fit the packet; e.g. 5000 bytes with packetSize 4096 send one full
		// packet of 4088 payload bytes and leave 912 bytes, pos 920, for the next packet.
		for (int off = 0; off < b.length;) {
			if (pos == buffer.length) {
				sendPacket(0);
			}
			int n = Math.min(b.length - off, buffer.length - pos);
			System.arraycopy(b, off, buffer, pos, n);
			pos += n;
			off += n;
		}
	}

	/**
	 * Ends the message: the rest goes out with the end-of-message bit.
	 */
	public void flush() throws TdsException {
		// With nothing written since the last packet, this still sends an 8-byte packet that holds
		// only the header.
		sendPacket(1);
		packetNumber = 0;
	}

	/**
	 * Drops what is not sent yet. A message that has packets out already is ended with the ignore
	 * and end-of-message bits (MS-TDS 2.2.1.7); returns whether that was needed.
	 */
	public boolean discard() throws TdsException {
		pos = 8;
		if (packetNumber == 0) {
			return false;
		}
		sendPacket(3);
		packetNumber = 0;
		return true;
	}

	private void sendPacket(int status) throws TdsException {
		buffer[0] = (byte) packetType;
		buffer[1] = (byte) status;
		// The length is big-endian and counts the header: pos 920 gives 0x03 0x98.
		buffer[2] = (byte) (pos >> 8);
		buffer[3] = (byte) pos;
		// Bytes 4 and 5 (SPID) and byte 7 (window) are always zero.
		buffer[4] = buffer[5] = buffer[7] = 0;
		// The cast keeps the low 8 bits, so the number wraps after 255 packets.
		buffer[6] = (byte) ++packetNumber;
		try {
			socketOut.write(buffer, 0, pos);
			socketOut.flush();
		} catch (IOException e) {
			throw new TdsException(1001, e.getMessage(), true);
		}
		pos = 8;
	}
}
