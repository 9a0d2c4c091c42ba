/*
 * Stand-in for the app's update server, which cannot be reached here. It answers
 * POST /tryme/versionUpdate.do (form fields versionCode, seriesCode, isPublish) from the releases
 * it is given at start, one a line: seriesCode versionCode must|common file_url update_content.
 * The answer is the newest release of that seriesCode above the posted versionCode, else noUpdate.
 * The app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * Run alone: java stubs/updateserver/UpdateServer.java PORT stubs/releases.txt
 */
package updateserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateServer {
	public static HttpServer start(int port, List<String> releases) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/tryme/versionUpdate.do", exchange -> {
			int status = 200;
			String answer;
			try {
				if (!exchange.getRequestMethod().equals("POST")) {
					throw new IllegalArgumentException("POST only");
				}
				Map<String, String> form = new HashMap<>();
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);
					form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
				}
				answer = answer(releases, form.get("seriesCode"), Integer.parseInt(form.get("versionCode")));
			} catch (RuntimeException e) {
				status = 400;
				answer = String.valueOf(e);
			}
			byte[] body = answer.getBytes(UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String answer(List<String> releases, String seriesCode, int versionCode) {
		String[] newest = null;
		for (String line : releases) {
			String[] r = line.trim().split("\\s+", 5);
			if (r.length >= 4 && r[0].equals(seriesCode) && Integer.parseInt(r[1]) > versionCode
					&& (newest == null || Integer.parseInt(r[1]) > Integer.parseInt(newest[1]))) {
				newest = r;
			}
		}
		if (newest == null) {
			return "{\"updateMode\":\"noUpdate\"}";
		}
		return "{\"results\":[{\"updateMode\":" + quote(newest[2]) + ",\"file_url\":" + quote(newest[3])
				+ ",\"update_content\":" + quote(newest.length > 4 ? newest[4] : "")
				+ ",\"versionCode\":" + quote(newest[1]) + "}]}";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Files.readAllLines(Path.of(args[1])));
		System.out.println("update server on 127.0.0.1:" + server.getAddress().getPort());
	}
}
