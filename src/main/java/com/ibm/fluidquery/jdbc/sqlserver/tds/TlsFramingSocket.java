/*
 * Sits between the JDK's TLS socket and the raw TDS socket so the TLS handshake can travel inside
 * PRELOGIN packets. While framing is on, writes gather in a buffer, and each flush sends that
 * buffer as one PRELOGIN message through a TdsOutputBuffer. Reads strip the 8-byte header of each
 * incoming packet and return only its payload. handshakeDone sends the last buffered bytes and
 * turns framing off, after which bytes pass through in both directions.
 */
package com.ibm.fluidquery.jdbc.sqlserver.tds;

import com.ibm.fluidquery.jdbc.sqlserver.TdsOutputBuffer;
import com.ibm.fluidquery.sqlserverutil.TdsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.function.BooleanSupplier;

/**
 * The layer under a TDS session's TLS socket (MS-TDS 2.2.6.5): during the handshake each flush goes
 * out as one PRELOGIN (0x12) message and packet headers are taken off what comes in; after
 * handshakeDone() bytes pass through. Nothing passes once live is false: the finalizer of a dropped
 * TLS socket (login-only encryption) writes close_notify and reads for the peer's.
 */
public final class TlsFramingSocket extends Socket {

	private final Socket raw;
	private final InputStream in;
	private final OutputStream out;
	/**
	 * Volatile, so the switch made in handshakeDone is seen by whichever thread reads or writes
	 * next.
	 */
	private volatile boolean framing = true;

	public TlsFramingSocket(Socket raw, BooleanSupplier live) throws IOException {
		this.raw = raw;
		InputStream rawIn = raw.getInputStream();
		OutputStream rawOut = raw.getOutputStream();
		TdsOutputBuffer packets;
		try {
			// A separate 4096-byte buffer, so one flush of a large flight splits into several
			// packets, the last with the end-of-message bit.
			packets = new TdsOutputBuffer(raw, 4096);
		} catch (TdsException e) {
			throw e.toIOException();
		}
		packets.packetType = 0x12;
		in = new InputStream() {
			// Payload bytes of the current packet not yet returned.
			private int left; // in the current packet

			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				// Reads one byte through the framed path; end of stream gives -1, otherwise the
				// byte comes back as 0 to 255.
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (!live.getAsBoolean()) {
					return -1;
				}
				// A zero-length read goes straight to the raw stream, so it returns without
				// waiting for a header.
				if (!framing || len == 0) {
					return rawIn.read(b, off, len);
				}
				while (left == 0) {
					// readNBytes blocks until it has 8 bytes or the stream ends; fewer than 8
					// means the stream ended inside a header.
					byte[] h = rawIn.readNBytes(8);
					if (h.length < 8) {
						return -1;
					}
					// The header length includes the header: 0x0105, or 261 bytes, leaves 253
					// bytes of payload, while a header-only packet gives 0 and the loop reads the
					// next header.
					left = Math.max(0, ((h[2] & 0xff) << 8 | (h[3] & 0xff)) - 8);
				}
				// Never reads past the current packet, so the next header is not taken as TLS
				// data.
				int n = rawIn.read(b, off, Math.min(len, left));
				left -= Math.max(n, 0);
				return n;
			}
		};
		out = new OutputStream() {
			private final ByteArrayOutputStream flight = new ByteArrayOutputStream();

			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (!live.getAsBoolean()) {
					return;
				}
				// The TLS records of one flight gather here until the TLS socket flushes, so they
				// go out together in one message.
				if (framing) {
					flight.write(b, off, len);
				} else {
					rawOut.write(b, off, len);
				}
			}

			@Override
			public void flush() throws IOException {
				byte[] d = flight.toByteArray();
				flight.reset();
				// An empty flush sends nothing, which also makes flush do nothing once framing is
				// off.
				if (d.length == 0) {
					return;
				}
				try {
					packets.writeBytes(d);
					packets.flush();
				} catch (TdsException e) {
					throw e.toIOException();
				}
			}
		};
	}

	/** Once startHandshake() has returned. */
	public void handshakeDone() throws IOException {
		// Bytes still held must leave as PRELOGIN before framing ends, since writes go raw after
		// that.
		out.flush();
		framing = false;
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}

	@Override
	public OutputStream getOutputStream() {
		return out;
	}

	// The TLS socket asks these; the base class would open a socket of its own.
	@Override
	public boolean isConnected() {
		// Always true, since the raw socket is connected before this layer is built.
		return true;
	}

	@Override
	public int getSoTimeout() throws SocketException {
		// Timeouts belong to the raw socket, whose streams serve every read.
		return raw.getSoTimeout();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		raw.setSoTimeout(timeout);
	}

	@Override
	public int getPort() {
		return raw.getPort();
	}

	@Override
	public InetAddress getInetAddress() {
		return raw.getInetAddress();
	}
}
