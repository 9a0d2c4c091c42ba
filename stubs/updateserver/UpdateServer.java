/*
 * Stand-in for the app's update server, which cannot be reached here. Over HTTPS it answers the form
 * POST /tryme/versionUpdate.do from the releases it is given, one a line: seriesCode versionCode
 * must|common file_url update_content: the newest of that seriesCode above versionCode, else noUpdate.
 * start() returns a proxy that tunnels each CONNECT to it, for -Dhttps.proxyHost/-Dhttps.proxyPort.
 */
package updateserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class UpdateServer {
	/** updates.example's key and certificate, made by keytool at the first start. */
	public static SSLContext tls;

	public static ServerSocket start(int port, List<String> releases) throws Exception {
		if (tls == null) {
			Path store = Files.createTempDirectory("stub").resolve("stub.p12");
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example", "-keystore", store.toString(),
					"-storepass", "stubpass").inheritIO().start().waitFor();
			KeyStore keys = KeyStore.getInstance(store.toFile(), "stubpass".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
			kmf.init(keys, "stubpass".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
			tmf.init(keys);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		}
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/tryme/versionUpdate.do", exchange -> {
			int status = 200;
			String answer;
			try {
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
		ServerSocket proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					Socket tunnel = new Socket(proxy.getInetAddress(), server.getAddress().getPort());
					InputStream in = client.getInputStream();
					// skips the CONNECT request's head
					for (int n = 0, c; n < 4 && (c = in.read()) >= 0; n = c == "\r\n\r\n".charAt(n) ? n + 1 : 0) {
					}
					client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(UTF_8));
					pipe(in, tunnel.getOutputStream());
					pipe(tunnel.getInputStream(), client.getOutputStream());
				}
			} catch (IOException e) {
				server.stop(0);
			}
		}).start();
		return proxy;
	}

	private static void pipe(InputStream in, OutputStream out) {
		new Thread(() -> {
			try (in; out) {
				in.transferTo(out);
			} catch (IOException e) {
			}
		}).start();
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
}
