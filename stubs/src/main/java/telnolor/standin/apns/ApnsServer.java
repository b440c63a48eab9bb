/*
 * Stand-in for Apple's APNs push servers (api.push.apple.com and api.sandbox.push.apple.com), not
 * rebuilt: a plain HTTPS server that requires the provider's client certificate, answers
 * POST /3/device/{token} from its own device lists per environment and prints what it delivers.
 */
package telnolor.standin.apns;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class ApnsServer {

	private static final String USAGE = "usage: ApnsServer [--port 443] [--tls stubs/tls] [--production tok,..] [--sandbox tok,..]"
			+ " [--production-unregistered tok,..] [--sandbox-unregistered tok,..]";

	private final String tlsDir;
	/** Per environment ("production", "sandbox"): the tokens it knows and those it lists as unregistered. */
	private final Map<String, Set<String>> registered = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> unregistered = new ConcurrentHashMap<>();
	private final List<Request> received = Collections.synchronizedList(new ArrayList<>());
	private HttpsServer server;

	/**
	 * One request as received: headers by lower-case name.
	 */
	public record Request(String environment, String token, Map<String, String> headers, String body) {}

	/**
	 * @param tlsDir folder holding server.p12 and truststore.p12 (password changeit)
	 */
	public ApnsServer(String tlsDir) {
		this.tlsDir = tlsDir;
	}

	public static void main(String[] args) throws Exception {
		int port = 443;
		String tls = "stubs/tls";
		List<String[]> lists = new ArrayList<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--port" -> port = Integer.parseInt(args[i + 1]);
				case "--tls" -> tls = args[i + 1];
				case "--production", "--sandbox", "--production-unregistered", "--sandbox-unregistered" ->
						lists.add(new String[]{args[i].substring(2), args[i + 1]});
				default -> {
					System.err.println(USAGE);
					System.exit(2);
				}
			}
		}
		if (args.length % 2 != 0) {
			System.err.println(USAGE);
			System.exit(2);
		}
		ApnsServer server = new ApnsServer(tls);
		for (String[] list : lists) {
			String[] env = list[0].split("-");
			for (String token : list[1].split(",")) {
				if (env.length == 1) {
					server.addDevice(env[0], token);
				} else {
					server.addUnregistered(env[0], token);
				}
			}
		}
		server.start(port);
		System.out.println("APNs stand-in listening on port " + port);
	}

	/**
	 * @param environment "production" or "sandbox"
	 */
	public void addDevice(String environment, String token) {
		registered.computeIfAbsent(environment, e -> ConcurrentHashMap.newKeySet()).add(token);
	}

	public void addUnregistered(String environment, String token) {
		unregistered.computeIfAbsent(environment, e -> ConcurrentHashMap.newKeySet()).add(token);
	}

	public List<Request> getReceived() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	public void start(int port) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(tlsDir + "/server.p12"), "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(tlsDir + "/truststore.p12"));
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		// HttpsServer speaks only HTTP/1.1, so this stub takes plain HTTP/1.1 requests, unlike
		// APNs, which requires HTTP/2 from every provider connection.
		server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				// This stub makes every connection present a client certificate. APNs also accepts
				// connections without one when each request carries a provider token in its
				// authorization header, and this stub never reads that header.
				ssl.setNeedClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/3/device/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String environment = host != null && host.startsWith("api.sandbox.") ? "sandbox" : "production";
		String token = exchange.getRequestURI().getPath().substring("/3/device/".length());
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> headers = new TreeMap<>();
		exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
		String apnsId = headers.get("apns-id");
		exchange.getResponseHeaders().set("apns-id", apnsId != null ? apnsId : UUID.randomUUID().toString());

		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "MethodNotAllowed");
			return;
		}
		// Any headers and any body size are accepted for a listed token. APNs checks them: for
		// example, it refuses a payload over its size limit with 413 PayloadTooLarge.
		received.add(new Request(environment, token, headers, body));
		if (unregistered.getOrDefault(environment, Set.of()).contains(token)) {
			// APNs adds to a 410 answer a timestamp of when the token stopped being valid; this
			// stub sends only the reason.
			answer(exchange, 410, "Unregistered");
		} else if (!registered.getOrDefault(environment, Set.of()).contains(token)) {
			answer(exchange, 400, "BadDeviceToken");
		} else {
			System.out.println("APNs " + environment + " delivered to " + token + ": apns-push-type=" + headers.get("apns-push-type")
					+ " apns-priority=" + headers.get("apns-priority") + " apns-topic=" + headers.get("apns-topic") + " " + body);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		}
	}

	private static void answer(HttpExchange exchange, int status, String reason) throws IOException {
		byte[] json = ("{\"reason\":\"" + reason + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, json.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(json);
		}
	}

	private static KeyStore load(String file) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, "changeit".toCharArray());
		}
		return ks;
	}
}
