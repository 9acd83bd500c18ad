/*
 * Static helpers for HttpURLConnection traffic: writing a JSON object as the request body, adding
 * a Basic Authorization header, and reading a response stream into one string. The class cannot be
 * instantiated.
 */
package com.splunk.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.bind.DatatypeConverter;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

final public class HttpUtils {
	private HttpUtils() { }

	/**
	 * Closing the writer also closes the given stream, so nothing more can be written to it after
	 * this call; the text is encoded with the platform default charset.
	 */
	public static void writeJsonBody(@NotNull OutputStream stream, @NotNull JSONObject object) throws IOException {
		try (OutputStreamWriter wr = new OutputStreamWriter(stream)) {
			wr.write(object.toString());
			wr.flush();
		}
	}

	/**
	 * The header value is "Basic " followed by Base64 of username:password; a null username or
	 * password becomes the text "null" through string concatenation.
	 */
	public static void basicAuthentication(@NotNull HttpURLConnection connection, String username, String password) {
		String auth = username + ':' + password;
		String encodedAuth = DatatypeConverter.printBase64Binary(auth.getBytes());

		connection.setRequestProperty("Authorization", "Basic " + encodedAuth);
	}

	@NotNull
	public static String readAll(@NotNull InputStream input) throws IOException {
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line).append('\n');
			}
			return stringBuilder.toString();
		}
	}

	public static void relaxSSLSigningRequirement() {
		try {
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, new TrustManager[]{new CustomTrust()}, new SecureRandom());

			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			HostnameVerifier customHostnameVerifier = (s, ssls) -> true;
			HttpsURLConnection.setDefaultHostnameVerifier(customHostnameVerifier);
		}
		catch(@NotNull NoSuchAlgorithmException | KeyManagementException e) {
			// do nothing if no algorithm or the keys didn't make it
		}
	}
}
