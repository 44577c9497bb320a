/*
 * Makes one blocking HTTP exchange. It opens a connection, writes an optional UTF-8 body, checks
 * the status code and reads the whole answer into a UTF-8 string, disconnecting in every case.
 * Because it blocks, callers on Android must not run it on the main thread.
 */
package com.wellavio.today.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls of the service clients.
 */
public class HttpUtils {

	/**
	 * A GET when body is null, else a POST of body with the given content type. authorization,
	 * when not null, is sent as the Authorization header. An answer of 400 or above throws.
	 */
	public static String request(String url, String authorization, String contentType, String body)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			if (body != null) {
				// With doOutput set, HttpURLConnection switches the method from GET to POST.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode sends the request and waits for the answer. Codes of 400 and above
			// are thrown here, before getInputStream, which would itself throw for them.
			if (connection.getResponseCode() >= 400) {
				throw new IOException(url + " answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop reads until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				result.write(buffer, 0, n);
			}
			in.close();
			return result.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
