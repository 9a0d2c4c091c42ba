/*
 * Sends a form-encoded POST and reads the whole reply as a UTF-8 string. The body is fully written
 * before the status is read. Any status other than 200 becomes an IOException, so callers only
 * receive text from a successful answer.
 */
package com.android.email;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HTTPUtils {
	/** 以表单（UTF-8）方式 POST，返回响应内容；失败时抛出异常。 */
	public static String httpDoPost(String url, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// Each key and value is encoded on its own, so an & or = inside them cannot split
			// pairs. For example, {a="x y"} gives a=x+y. A null key or value throws
			// NullPointerException.
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (int n; (n = in.read(buf)) > 0;) {
					bytes.write(buf, 0, n);
				}
				return bytes.toString("UTF-8");
			}
		} finally {
			// disconnect sits in finally, so the connection is released on error statuses and
			// stream failures too.
			conn.disconnect();
		}
	}
}
