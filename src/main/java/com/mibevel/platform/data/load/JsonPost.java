/*
 * Sends one UTF-8 JSON body by POST and reads back the whole answer, waiting up to 15 seconds to
 * connect and 100 seconds for data.
 */
package com.mibevel.platform.data.load;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a JSON body to the platform and returns the status and body of any answer; only a failed
 * exchange throws.
 */
public class JsonPost {

	public static class Response {
		public int status;
		public String body;
	}

	public static Response post(String url, String json) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setReadTimeout(100000);
		conn.setConnectTimeout(15000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		try (OutputStream os = conn.getOutputStream()) {
			os.write(json.getBytes(StandardCharsets.UTF_8));
		}
		Response r = new Response();
		r.status = conn.getResponseCode();
		// For statuses of 400 and above the body comes on the error stream, and getInputStream
		// would throw instead.
		InputStream is = r.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The error stream can be null, for instance when the server sent no body, so the returned
		// body is then empty.
		if (is != null) {
			try (InputStream in = is) {
				in.transferTo(bos);
			}
		}
		r.body = new String(bos.toByteArray(), StandardCharsets.UTF_8);
		return r;
	}
}
