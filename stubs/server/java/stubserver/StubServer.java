/*
 * Replacement server: stands in for the app's web service (R.string.wsaddress) and for the outside hosts the
 * code calls, with every reply computed from a data folder. Listens on 127.0.0.1:8089 (the web service), :80
 * and :443 (https with the self-signed stubs/server/server.p12); runs point the outside host names at
 * 127.0.0.1 with -Djdk.net.hosts.file=stubs/server/hosts.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	private final List<HttpServer> servers = new ArrayList<>();
	private final List<ExecutorService> pools = new ArrayList<>();
	private final WebService webService;
	private final OutsideHosts outsideHosts;

	private StubServer(File dataDir) throws IOException {
		webService = new WebService(dataDir);
		outsideHosts = new OutsideHosts(dataDir);
	}

	public static StubServer start(File dataDir) throws IOException {
		StubServer server = new StubServer(dataDir);
		try {
			server.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0));
			server.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server.listen(https);
		} catch (IOException e) {
			server.stop();
			throw e;
		}
		return server;
	}

	public void stop() {
		for (HttpServer s : servers) {
			s.stop(0);
		}
		for (ExecutorService pool : pools) {
			pool.shutdownNow();
		}
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]));
		System.out.println("Replacement server on 127.0.0.1:8089, :80 and :443, data " + args[0]);
	}

	private void listen(HttpServer s) {
		ExecutorService pool = Executors.newCachedThreadPool();
		s.setExecutor(pool);
		s.createContext("/", this::handle);
		s.start();
		servers.add(s);
		pools.add(pool);
	}

	private static SSLContext sslContext() throws IOException {
		char[] password = "changeit".toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "stubs/server/server.p12"))) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getPath();
			if (!outsideHosts.handle(ex, host, path) && !webService.handle(ex, host, path)) {
				send(ex, 404, "text/plain", ("No such address: " + host + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static JsonElement readJson(File f) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	static Map<String, String> query(HttpExchange ex) {
		return form(ex.getRequestURI().getRawQuery());
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void sendFile(HttpExchange ex, File f, String type) throws IOException {
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (type == null) {
			type = Files.probeContentType(f.toPath());
		}
		send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
	}

	/** The file in dir named base plus any extension, e.g. "hero" finds hero.png; null if none. */
	static File find(File dir, String base) {
		File[] files = dir.listFiles((d, name) -> name.startsWith(base + ".") && name.indexOf('.') == base.length());
		return files == null || files.length == 0 ? null : files[0];
	}
}
