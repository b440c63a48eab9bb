/*
 * Tests DataLoader.loadData against an HttpServer on a free loopback port with three contexts: one
 * answers 429 with a Retry-After header, one answers 503, and one replies with an XML command
 * whose value states the request's length. The tests check which exception each status becomes and
 * that the reply is parsed into an element tree; a last test covers the XML that addRequestItems
 * appends. One server is started before and stopped after all tests.
 */
package telnolor.licence.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import telnolor.stats.collector.provider.HTTPException;

/**
 * Against a local server that only refuses: 429 with Retry-After, 503, or an Error value.
 */
class DataLoaderTest {

	private static HttpServer server;
	private static String base;

	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the system pick a free port, which base reads back after start; a backlog of
		// 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/busy", exchange -> {
			exchange.getResponseHeaders().add("Retry-After", "30");
			// A length of -1 sends headers only, with no body.
			exchange.sendResponseHeaders(429, -1);
			exchange.close();
		});
		server.createContext("/down", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		server.createContext("/register", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The length counts characters of the decoded body, so the request <data/> gives 7.
			byte[] reply = ("<command><fields><item><var>installation-id</var><value>Error: " + request.length() +
					" bytes refused</value></item></fields></command>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void tooManyRequestsCarriesRetryAfter() {
		TooManyRequestsHTTPException ex = assertThrows(TooManyRequestsHTTPException.class, () -> new DataLoader().loadData(base + "/busy", "<data/>"));
		// The header value 30 must come back as the number 30.
		assertEquals(30, ex.getRetryAfter());
		assertEquals(429, ex.getStatusCode());
	}

	@Test
	void otherStatusIsHttpException() {
		HTTPException ex = assertThrows(HTTPException.class, () -> new DataLoader().loadData(base + "/down", "<data/>"));
		assertEquals(503, ex.getStatusCode());
	}

	@Test
	void replyIsParsed() throws Exception {
		// Path command, fields, item, value reaches the value element; with a 7-character request
		// it reads Error: 7 bytes refused.
		assertEquals("Error: 7 bytes refused",
					 new DataLoader().loadData(base + "/register", "<data/>").getCDataStaticStr(new String[]{"command", "fields", "item", "value"}));
	}

	@Test
	void requestItems() {
		StringBuffer sb = new StringBuffer();
		// A null list and an empty list each append nothing, which the empty string below checks.
		DataLoader.addRequestItems(sb, "vhosts", null);
		DataLoader.addRequestItems(sb, "vhosts", List.of());
		assertEquals("", sb.toString());
		DataLoader.addRequestItems(sb, "legacy-hash", List.of("ab", "cd"));
		// All values of one call share a single item element, one value element each, in list
		// order.
		assertEquals("<item><var>legacy-hash</var><value>ab</value><value>cd</value></item>", sb.toString());
	}
}
