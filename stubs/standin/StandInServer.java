/*
 * Stand-in TDS server for the tests and the example; it is not SQL Server.
 * It answers PRELOGIN, LOGIN7, RPC and ATTENTION messages on 127.0.0.1 only.
 * With --encrypt, TLS as negotiated in PRELOGIN; with --sts PORT (0: any), federated login with the
 * stand-in token service StandInSts; with --kdc DIR, integrated login with the stand-in KDC StandInKdc.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import com.ibm.fluidquery.jdbc.sqlserver.tds.TlsFramingSocket;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;

public class StandInServer {

	public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	private final Set<String> procs = new HashSet<>();
	private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
	private int port;
	private String user = "test";
	private String password = "test";
	private int major = 16;
	private int nextSpid = 51;
	/** The ENCRYPTION setting (MS-TDS 2.2.6.5): 0 off, 1 on, 2 not supported, 3 required. */
	private int encrypt = 2;
	/** The key made for the server side of TLS, and the truststore with its certificate. */
	public static final Path KEYSTORE = Path.of("target", "standin-tls", "server.p12"),
			TRUSTSTORE = KEYSTORE.resolveSibling("truststore.p12");
	public static final String STORE_PASSWORD = "standin";
	private SSLContext tlsContext;
	private ServerSocket server;
	private int stsPort = -1;
	private StandInSts sts;
	private String kdcDir;
	public SimpleKdcServer kdc;
	public volatile String kerberosUser;

	public StandInServer(String... args) {
		for (int i = 0; i < args.length; i++) {
			if (i + 1 >= args.length) {
				throw new IllegalArgumentException("missing value for " + args[i]);
			}
			String v = args[++i];
			switch (args[i - 1]) {
			case "--port" -> port = Integer.parseInt(v);
			case "--user" -> user = v;
			case "--password" -> password = v;
			case "--version" -> major = Integer.parseInt(v);
			case "--proc" -> procs.add(v.toLowerCase(Locale.ROOT));
			case "--sts" -> stsPort = Integer.parseInt(v);
			case "--kdc" -> kdcDir = v;
			case "--encrypt" -> {
				encrypt = List.of("off", "on", "notsup", "required").indexOf(v);
				if (encrypt < 0) {
					throw new IllegalArgumentException("--encrypt takes off, on, notsup or required");
				}
			}
			default -> throw new IllegalArgumentException("unknown option " + args[i - 1]);
			}
		}
	}

	public int start() throws IOException {
		if (encrypt != 2) {
			tlsContext = tlsContext();
			log("TLS truststore: " + TRUSTSTORE.toAbsolutePath() + " (password " + STORE_PASSWORD + ")");
		}
		server = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
		sts = stsPort < 0 ? null : new StandInSts(stsPort, user, password);
		if (kdcDir != null) {
			kdc = StandInKdc.start(new File(kdcDir), user);
		}
		Thread t = new Thread(this::accept, "standin-accept");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		synchronized (sockets) {
			for (Socket s : sockets) {
				try {
					s.close();
				} catch (IOException e) {
					// already closed
				}
			}
			sockets.clear();
		}
		if (sts != null) {
			sts.stop();
		}
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = new StandInServer(args);
		System.out.println("listening on " + s.start());
		Thread.currentThread().join();
	}

	private void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				sockets.add(s);
				Conn c = new Conn(s, nextSpid++);
				Thread t = new Thread(c::run, "standin-" + c.spid);
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// server socket closed by stop()
		}
	}

	/** MS-TDS 2.2.6.5: the ENCRYPTION value answered to the client's; -1 ends the connection. */
	int negotiateEncryption(int client) {
		if (encrypt == 2 || client == 2) {
			return (encrypt & 1) == 0 ? 2 : -1;
		}
		return encrypt != 0 ? encrypt : client == 0 ? 0 : 1;
	}

	/** The server's key, made once with the JDK's keytool, and a truststore with its certificate. */
	private static synchronized SSLContext tlsContext() throws IOException {
		char[] pw = STORE_PASSWORD.toCharArray();
		try {
			if (!Files.exists(TRUSTSTORE)) {
				Files.createDirectories(KEYSTORE.getParent());
				Files.deleteIfExists(KEYSTORE);
				if (new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
						"-genkeypair", "-alias", "standin", "-keyalg", "EC", "-dname", "CN=localhost", "-ext",
						"SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12", "-keystore",
						KEYSTORE.toString(), "-storepass", STORE_PASSWORD).redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0) {
					throw new IOException("keytool failed");
				}
				KeyStore t = KeyStore.getInstance("PKCS12");
				t.load(null, null);
				t.setCertificateEntry("standin", KeyStore.getInstance(KEYSTORE.toFile(), pw).getCertificate("standin"));
				try (OutputStream o = Files.newOutputStream(TRUSTSTORE)) {
					t.store(o, pw);
				}
			}
			KeyManagerFactory f = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			f.init(KeyStore.getInstance(KEYSTORE.toFile(), pw), pw);
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(f.getKeyManagers(), null, null);
			return c;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	private static void log(String s) {
		System.out.println(s);
	}

	private static int be16(ByteBuffer b, int pos) {
		return (b.get(pos) & 0xff) << 8 | (b.get(pos + 1) & 0xff);
	}

	private static String utf16(ByteBuffer b, int chars) {
		byte[] a = new byte[chars * 2];
		b.get(a);
		return new String(a, UTF_16LE);
	}

	private class Conn {
		final Socket socket;
		final int spid;
		InputStream in;
		OutputStream out;
		/** The TLS socket while the session is encrypted; mode is the negotiated ENCRYPTION. */
		volatile SSLSocket tls;
		int mode = 2;
		int packetSize = 4096;
		int tdsVersion = 0x74000004;
		int type;

		Conn(Socket socket, int spid) {
			this.socket = socket;
			this.spid = spid;
		}

		void run() {
			try (socket) {
				in = new BufferedInputStream(socket.getInputStream());
				out = new BufferedOutputStream(socket.getOutputStream());
				byte[] msg;
				InputStream rawIn = in;
				OutputStream rawOut = out;
				while ((msg = readMessage()) != null) {
					if (type == 0x10 && mode == 0 && tls != null) { // login-only: the rest goes in clear
						tls = null;
						in = rawIn;
						out = rawOut;
						log("login-only encryption: TLS off after LOGIN7");
					}
					byte[] answer = handle(msg);
					if (mode < 0) {
						log("encryption required: connection ended");
						return;
					}
					writeMessage(answer);
					if (type == 0x12 && mode != 2) {
						TlsFramingSocket layer = new TlsFramingSocket(socket, () -> tls != null);
						tls = (SSLSocket) tlsContext.getSocketFactory().createSocket(layer, null, socket.getPort(), false);
						tls.setUseClientMode(false);
						tls.startHandshake();
						layer.handshakeDone();
						log("TLS handshake done: " + tls.getSession().getProtocol());
						in = new BufferedInputStream(tls.getInputStream());
						out = new BufferedOutputStream(tls.getOutputStream());
					}
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				sockets.remove(socket);
			}
		}

		/** Reads one message (packets up to EOM) and sets type; null at end of stream. */
		byte[] readMessage() throws IOException {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] h = new byte[8];
			type = -1;
			while (true) {
				if (in.readNBytes(h, 0, 8) < 8) {
					return null;
				}
				int len = ((h[2] & 0xff) << 8 | (h[3] & 0xff)) - 8;
				if (len < 0) {
					throw new IOException("bad packet length");
				}
				byte[] p = in.readNBytes(len);
				if (p.length < len) {
					return null;
				}
				if (h[0] == 6) {
					type = 6;
					return p;
				}
				if ((h[1] & 3) == 3) { // ignore bit: the client dropped this message
					type = 0;
					return p;
				}
				if (type < 0) {
					type = h[0] & 0xff;
				}
				data.write(p);
				if ((h[1] & 1) != 0) {
					return data.toByteArray();
				}
			}
		}

		/** Sends one message as type 4 packets of at most packetSize bytes. */
		void writeMessage(byte[] data) throws IOException {
			int off = 0, id = 1;
			do {
				int n = Math.min(packetSize - 8, data.length - off);
				int last = off + n == data.length ? 1 : 0;
				out.write(new byte[] { 4, (byte) last, (byte) ((n + 8) >> 8), (byte) (n + 8),
						(byte) (spid >> 8), (byte) spid, (byte) id++, 0 });
				out.write(data, off, n);
				off += n;
			} while (off < data.length);
			out.flush();
		}

		boolean tds72() {
			return Integer.compareUnsigned(tdsVersion, 0x72090002) >= 0;
		}

		byte[] handle(byte[] msg) {
			Out o = new Out();
			ByteBuffer b = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN);
			try {
				switch (type) {
				case 0x12 -> prelogin(b, o);
				case 0x10 -> login(b, o);
				case 0x03 -> rpc(b, o);
				case 0x08 -> fedAuthToken(b, o);
				case 0x06 -> done(o, 0xFD, 0x0020);
				case 0 -> done(o, 0xFD, 0);
				default -> {
					// Any other message type, SQL batches included, gets error 50000 and a DONE
					// with the error bit, where SQL Server would run the batch.
					error(o, 50000, 16, String.format("Packet type 0x%02X is not supported.", type));
					done(o, 0xFD, 0x0002);
				}
				}
			} catch (RuntimeException e) {
				o.reset();
				error(o, 50000, 16, e.getMessage() != null ? e.getMessage() : "Malformed message: " + e);
				done(o, 0xFD, 0x0002);
			}
			return o.toByteArray();
		}

		void prelogin(ByteBuffer b, Out o) {
			int enc = 2;
			boolean fed = false;
			for (int p = 0; b.get(p) != (byte) 0xFF; p += 5) {
				int off = be16(b, p + 1), len = be16(b, p + 3);
				switch (b.get(p)) {
				case 0 -> log("prelogin VERSION: " + (b.get(off) & 0xff) + "." + (b.get(off + 1) & 0xff) + "."
						+ be16(b, off + 2) + "." + (b.getShort(off + 4) & 0xffff));
				case 1 -> {
					enc = b.get(off) & 0xff;
					log("prelogin ENCRYPTION: " + enc);
				}
				case 2 -> {
					int n = 0;
					while (n < len && b.get(off + n) != 0) {
						n++;
					}
					log("prelogin INSTOPT: " + new String(b.array(), off, n, ISO_8859_1));
				}
				case 3 -> log("prelogin THREADID: " + (len >= 4 ? (long) be16(b, off) << 16 | be16(b, off + 2) : ""));
				case 6 -> {
					fed = true;
					log("prelogin FEDAUTHREQUIRED: " + (b.get(off) & 0xff));
				}
				default -> {
				}
				}
			}
			int[] ids = { 0, 1, 2, 3, 4, 6 }, lens = { 6, 1, 1, 0, 1, 1 };
			int n = fed ? 6 : 5, d = n * 5 + 1;
			for (int i = 0; i < n; i++) {
				o.write(ids[i]);
				o.be16(d);
				o.be16(lens[i]);
				d += lens[i];
			}
			o.write(0xFF);
			// The VERSION answer is always the major version with minor and build 0, unlike SQL
			// Server, which reports its full build.
			o.write(major);
			o.write(0);
			o.be16(0);
			o.s(0);
			mode = negotiateEncryption(enc);
			o.write(mode);
			o.write(0);
			o.write(0);
			if (fed) {
				o.write(1);
			}
		}

		String field(ByteBuffer b, int pos) {
			return new String(b.array(), b.getShort(pos) & 0xffff, (b.getShort(pos + 2) & 0xffff) * 2, UTF_16LE);
		}

		void login(ByteBuffer b, Out o) {
			tdsVersion = b.getInt(4);
			int ps = b.getInt(8);
			// The client's packet size, clamped, is used with no ENVCHANGE answer. The login reply
			// holds only LOGINACK and DONE, where SQL Server also sends ENVCHANGE tokens such as
			// database and packet size.
			packetSize = ps == 0 ? 4096 : Math.max(512, Math.min(ps, 32767));
			String u = field(b, 40);
			byte[] pw = new byte[(b.getShort(46) & 0xffff) * 2];
			for (int i = 0; i < pw.length; i++) {
				int x = (b.get((b.getShort(44) & 0xffff) + i) ^ 0xA5) & 0xff;
				pw[i] = (byte) (x << 4 | x >> 4);
			}
			log("login host: " + field(b, 36));
			log("login user: " + u);
			log("login app: " + field(b, 48));
			log("login server: " + field(b, 52));
			log("login database: " + field(b, 68));
			log("login client pid: " + b.getInt(16));
			log("login packet size: " + ps);
			log("login TDS version: " + String.format("0x%08X", tdsVersion));
			boolean fed = false;
			if ((b.get(27) & 0x10) != 0) {
				log("login feature ext offset: " + b.getInt(b.getShort(56) & 0xffff));
				for (int f = b.getInt(b.getShort(56) & 0xffff); b.get(f) != (byte) 0xFF; f += 5 + b.getInt(f + 1)) {
					fed |= b.get(f) == 2 && b.get(f + 5) == 5 && b.get(f + 6) == 1;
				}
			}
			int sspi = b.getShort(80) & 0xffff;
			if ((b.getShort(36) & 0xffff) >= 94 && sspi == 0xFFFF) {
				sspi = b.getInt(90);
			}
			if (sspi != 0) {
				log("login SSPI bytes: " + sspi);
				int at = b.getShort(78) & 0xffff;
				if (!accept(Arrays.copyOfRange(b.array(), at, at + sspi), o)) {
					return;
				}
			}
			if (fed && sts != null) {
				log("login FEDAUTH: STS " + sts.url());
				o.writeBytes(sts.fedAuthInfo());
				return;
			}
			// Any accepted GSS token logs in whatever the login name, while SQL Server also needs
			// the Kerberos principal to map to a login.
			if (sspi != 0 || u.equals(user) && new String(pw, UTF_16LE).equals(password)) {
				loginAck(o);
				done(o, 0xFD, 0);
			} else {
				error(o, 18456, 14, "Login failed for user '" + u + "'.");
				done(o, 0xFD, 0x0002);
			}
		}

		void loginAck(Out o) {
			Out a = new Out();
			a.write(1);
			a.be16(tdsVersion >>> 16);
			a.be16(tdsVersion);
			a.bv("standin");
			a.i(major);
			o.token(0xAD, a);
		}

		void fedAuthToken(ByteBuffer b, Out o) {
			String u = sts == null ? null : sts.users.get(new String(b.array(), 8, b.getInt(4), UTF_16LE));
			if (user.equals(u)) {
				log("login by token for: " + u);
				loginAck(o);
				o.write(0xAE);
				o.write(2);
				o.i(0);
				o.write(0xFF);
				done(o, 0xFD, 0);
			} else {
				error(o, 18456, 14, "Login failed: unknown federated authentication token.");
				done(o, 0xFD, 0x0002);
			}
		}

		/** Accepts the GSS token; its answer token, if any, goes out as a message of its own. */
		boolean accept(byte[] t, Out o) {
			try {
				GSSContext g = GSSManager.getInstance().createContext((GSSCredential) null);
				t = g.acceptSecContext(t, 0, t.length);
				if (t != null) {
					Out m = new Out();
					m.write(0xED);
					m.s(t.length);
					m.writeBytes(t);
					writeMessage(m.toByteArray());
				}
				kerberosUser = g.getSrcName().toString();
				log("login Kerberos user: " + kerberosUser);
				return true;
			} catch (GSSException e) {
				error(o, 18452, 14, "Login failed: " + e.getMessage());
				done(o, 0xFD, 0x0002);
				return false;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		void rpc(ByteBuffer b, Out o) {
			boolean v72 = tds72();
			if (v72) {
				// The ALL_HEADERS block is skipped unread, so a transaction descriptor in it has
				// no effect here, unlike on SQL Server.
				b.position(b.getInt(0));
			}
			List<String> names = new ArrayList<>(), lines = new ArrayList<>();
			while (b.hasRemaining()) {
				int n = b.getShort() & 0xffff;
				String name = utf16(b, n);
				// Option flags are read and ignored, and only a named procedure is understood. The
				// numeric procedure-id form, which SQL Server accepts, is not handled.
				b.getShort();
				StringBuilder sb = new StringBuilder(name).append('(');
				for (int i = 0; b.hasRemaining() && !flag(b.get(b.position()) & 0xff, v72); i++) {
					String p = utf16(b, b.get() & 0xff);
					int status = b.get();
					String v = value(b, p);
					sb.append(i > 0 ? ", " : "").append(p.isEmpty() ? "" : p + "=").append(v)
							.append((status & 1) != 0 ? " OUTPUT" : "");
				}
				names.add(name);
				lines.add(sb.append(')').toString());
				if (b.hasRemaining()) {
					b.get();
				}
			}
			for (int i = 0; i < names.size(); i++) {
				String line = (tls != null ? "TLS " : "") + lines.get(i);
				calls.add(line);
				log(line);
				if (procs.contains(names.get(i).toLowerCase(Locale.ROOT))) {
					// The procedure is not run: a known name answers only RETURNSTATUS 0 and
					// DONEPROC. There are no rows and no RETURNVALUE for OUTPUT parameters, unlike
					// SQL Server.
					o.write(0x79);
					o.i(0);
					done(o, 0xFE, 0);
				} else {
					error(o, 2812, 16, "Could not find stored procedure '" + names.get(i) + "'.");
					done(o, 0xFE, 0x0002);
				}
			}
		}

		boolean flag(int x, boolean v72) {
			return x == 0xFE || x == (v72 ? 0xFF : 0x80);
		}

		String value(ByteBuffer b, String p) {
			int t = b.get() & 0xff;
			// Only INTN and NVARCHAR parameters are decoded. Any other type throws and becomes
			// error 50000, while SQL Server takes every TDS data type.
			switch (t) {
			case 0x26:
				b.get();
				return switch (b.get()) {
				case 0 -> "null";
				case 4 -> String.valueOf(b.getInt());
				case 8 -> String.valueOf(b.getLong());
				default -> throw new IllegalArgumentException("Parameter " + p + ": bad INTN length.");
				};
			case 0xE7:
				b.position(b.position() + 7);
				int len = b.getShort() & 0xffff;
				if (len == 0xFFFF) {
					return "null";
				}
				byte[] v = new byte[len];
				b.get(v);
				return "'" + new String(v, UTF_16LE).replace("'", "''") + "'";
			default:
				throw new IllegalArgumentException(String.format("Parameter %s: unknown data type 0x%02X.", p, t));
			}
		}

		void error(Out o, int number, int cls, String text) {
			Out e = new Out();
			e.i(number);
			e.write(1);
			e.write(cls);
			e.s(text.length());
			e.writeBytes(text.getBytes(UTF_16LE));
			e.bv("standin");
			e.bv("");
			if (tds72()) {
				e.i(1);
			} else {
				e.s(1);
			}
			o.token(0xAA, e);
			log("error " + number + ": " + text);
		}

		void done(Out o, int token, int status) {
			o.write(token);
			o.s(status);
			o.s(0);
			if (tds72()) {
				o.i(0);
			}
			// The row count is always 0 and no count bit is set, unlike SQL Server's counts for
			// statements that touch rows.
			o.i(0);
		}
	}

	private static final class Out extends ByteArrayOutputStream {
		void s(int v) {
			write(v);
			write(v >> 8);
		}

		void i(int v) {
			s(v);
			s(v >> 16);
		}

		void be16(int v) {
			write(v >> 8);
			write(v);
		}

		void bv(String s) {
			write(s.length());
			writeBytes(s.getBytes(UTF_16LE));
		}

		void token(int t, Out body) {
			write(t);
			s(body.size());
			writeBytes(body.toByteArray());
		}
	}
}
