/*
 * Stand-in security token service for the tests and the example; it is no real STS.
 * It takes the form resource=&username=&password= over HTTP on 127.0.0.1 and answers a token
 * for the stand-in server's user and password, or a fault.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Unlike a real STS, tokens issued here are random UUIDs with no signature, claims or expiry, kept
 * only in users. Any mismatch, including a missing resource or username field, gets the same 400
 * SOAP fault.
 */
class StandInSts {

	static final String SPN = "https://standin.invalid/";

	/** Issued token -> user. */
	final Map<String, String> users = new ConcurrentHashMap<>();
	private final HttpServer http;

	StandInSts(int port, String user, String password) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/token", x -> answer(x, user, password));
		http.start();
	}

	String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/token";
	}

	void stop() {
		http.stop(0);
	}

	private void answer(HttpExchange x, String user, String password) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String p : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] kv = p.split("=", 2);
			form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		String u = form.get("username"), body;
		int status = 200;
		if (SPN.equals(form.get("resource")) && user.equals(u) && password.equals(form.get("password"))) {
			body = UUID.randomUUID().toString();
			users.put(body, u);
		} else {
			status = 400;
			body = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><s:Fault><s:Reason>"
					+ "<s:Text xml:lang=\"en\">Authentication failed for user '" + u + "'.</s:Text>"
					+ "</s:Reason></s:Fault></s:Body></s:Envelope>";
		}
		System.out.println("sts token for " + u + ": " + status);
		byte[] b = body.getBytes(UTF_8);
		x.sendResponseHeaders(status, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	/** FEDAUTHINFO: STS URL (id 1) and SPN (id 2); data offsets count from CountOfInfoIDs. */
	byte[] fedAuthInfo() {
		byte[] url = url().getBytes(UTF_16LE), spn = SPN.getBytes(UTF_16LE);
		ByteBuffer b = ByteBuffer.allocate(27 + url.length + spn.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0xEE).putInt(22 + url.length + spn.length).putInt(2);
		b.put((byte) 1).putInt(url.length).putInt(22);
		b.put((byte) 2).putInt(spn.length).putInt(22 + url.length);
		return b.put(url).put(spn).array();
	}
}
