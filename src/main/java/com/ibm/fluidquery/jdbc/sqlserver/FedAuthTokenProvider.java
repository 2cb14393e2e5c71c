/*
 * Posts the resource, the user name and the password as a UTF-8 form to the given URL and returns
 * the trimmed response body as the token. Any status other than 200 becomes an IOException that
 * carries the body.
 */
package com.ibm.fluidquery.jdbc.sqlserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Asks the security token service named by the server's FEDAUTHINFO for an access token to the
 * resource (the SPN), with the user's name and password.
 */
public class FedAuthTokenProvider {

	/**
	 * Returns the token; when the STS refuses, the exception's message is the STS's answer.
	 */
	public String acquireToken(String spn, String stsUrl, String user, char[] password) throws IOException {
		// The caller's array is zeroed once its contents are copied into a String, so the array
		// cannot be reused after this call; a null password goes out as an empty value.
		String pw = password == null ? "" : new String(password);
		if (password != null) {
			Arrays.fill(password, (char) 0);
		}
		String form = "resource=" + URLEncoder.encode(spn, StandardCharsets.UTF_8)
				+ "&username=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
				+ "&password=" + URLEncoder.encode(pw, StandardCharsets.UTF_8);
		HttpURLConnection http = (HttpURLConnection) new URL(stsUrl).openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = http.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		int status = http.getResponseCode();
		// Statuses of 400 and above carry their body on the error stream, which may be null and
		// then gives an empty answer.
		InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
		String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		// Only 200 counts as success; a 201 or 204, although read from the input stream, still
		// throws.
		if (status != 200) {
			throw new IOException(answer);
		}
		return answer.trim();
	}
}
