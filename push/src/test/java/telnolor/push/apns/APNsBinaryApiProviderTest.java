/*
 * Tests the APNs binary API provider bean from a Kernel configured for production with fallback to
 * sandbox, pushing to a local ApnsServer that knows which tokens are registered in each
 * environment. A handler on the provider's logger records messages; sent waits for the success
 * message for a token and returns the last request the server received for it, so tests can check
 * headers and JSON body. Removal of unregistered tokens is checked through the repository and
 * through the affiliation notice collected in packets. Server and kernel are shared by all tests
 * and started once, so each test uses its own tokens.
 */
package telnolor.push.apns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import groovy.json.JsonSlurper;
import telnolor.component.PacketWriter;
import telnolor.db.JDBCDataSource;
import telnolor.kernel.Kernel;
import telnolor.push.EncryptedNotification;
import telnolor.push.PlainNotification;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.INotification.Priority;
import telnolor.push.api.IPushRepository;
import telnolor.standin.apns.ApnsServer;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * The provider as the kernel configures it (fallback to sandbox on), pushing to the APNs stand-in
 * on port 443, which the JVM's hosts file names api.push.apple.com and api.sandbox.push.apple.com.
 */
class APNsBinaryApiProviderTest {

	private static final String NAME = "apns-binary-api";
	private static final BareJID ACCOUNT = BareJID.bareJIDInstanceNS("alice@example.com");
	private static final BareJID SERVICE = BareJID.bareJIDInstanceNS("push.example.com");
	private static final Logger providerLog = Logger.getLogger(APNsBinaryApiProvider.class.getCanonicalName());
	/**
	 * Copy-on-write lists, because the provider logs and writes packets on its own threads while
	 * the test thread reads them.
	 */
	private static final List<String> logged = new CopyOnWriteArrayList<>();
	private static final List<Element> packets = new CopyOnWriteArrayList<>();
	private static ApnsServer server;
	private static Kernel kernel;
	private static APNsBinaryApiProvider provider;
	private static IPushRepository<?> repository;

	@BeforeAll
	static void start() throws Exception {
		// FINEST lets records of any level through to the handler below.
		providerLog.setLevel(Level.FINEST);
		providerLog.addHandler(new Handler() {
			public void publish(LogRecord r) {
				// getMessage gives the raw message text, which sent matches by prefix and
				// substring.
				logged.add(r.getMessage());
			}
			public void flush() {}
			public void close() {}
		});
		server = new ApnsServer("../stubs/tls");
		// high, low and enc are known in production, gone is known there as unregistered,
		// dev-build exists only in sandbox, and unknown is in neither.
		List.of("high", "low", "enc").forEach(t -> server.addDevice("production", t));
		server.addUnregistered("production", "gone");
		server.addDevice("sandbox", "dev-build");
		server.start(443);
		kernel = new Kernel(Map.of(NAME + "/active", "true", NAME + "/cert-file", "../stubs/tls/apns-client.p12", NAME + "/cert-password", "changeit",
								   NAME + "/apns-topic", "com.example.chat", NAME + "/sandbox", "false", NAME + "/fallback-to-sandbox", "true"));
		kernel.registerBean(new JDBCDataSource("jdbc:h2:mem:apns;DB_CLOSE_DELAY=-1"));
		kernel.registerBean((PacketWriter) packets::add);
		kernel.start(PushNotificationsComponent.class);
		provider = (APNsBinaryApiProvider) kernel.getInstance(NAME);
		repository = (IPushRepository<?>) kernel.getInstance("repository");
	}

	@AfterAll
	static void stop() {
		kernel.stop();
		server.stop();
	}

	@Test
	void highPriorityPlain() throws Exception {
		// A 513-character body is expected to be cut to its first 500 characters plus three dots.
		provider.pushNotification("high", new PlainNotification(ACCOUNT, Priority.high, 3L, JID.jidInstanceNS("bob@example.com/phone"),
																"x".repeat(513), "Bob"));
		ApnsServer.Request r = sent("main", "high");
		assertEquals(List.of("alert", "10", "com.example.chat"),
					 List.of(r.headers().get("apns-push-type"), r.headers().get("apns-priority"), r.headers().get("apns-topic")));
		// High priority with a count and sender gives an alert push at priority 10, with the
		// account as thread-id and the count, sender, nickname and cut body beside aps.
		assertEquals(Map.of("aps", Map.of("alert", Map.of("body", "New message!"), "sound", "default", "mutable-content", 1, "category", "MESSAGE",
										  "thread-id", "alice@example.com"),
							"account", "alice@example.com", "unread-messages", 3, "sender", "bob@example.com", "nickname", "Bob",
							"body", "x".repeat(500) + "..."), new JsonSlurper().parseText(r.body()));
	}

	@Test
	void lowPriorityIsSilentBackground() throws Exception {
		provider.pushNotification("low", new PlainNotification(ACCOUNT, Priority.low, null, null, null, null));
		ApnsServer.Request r = sent("main", "low");
		// Low priority with nothing set gives a background push at priority 5 whose aps holds only
		// content-available.
		assertEquals(List.of("background", "5"), List.of(r.headers().get("apns-push-type"), r.headers().get("apns-priority")));
		assertEquals(Map.of("aps", Map.of("content-available", 1), "account", "alice@example.com"), new JsonSlurper().parseText(r.body()));
	}

	@Test
	void encrypted() throws Exception {
		provider.pushNotification("enc", new EncryptedNotification(ACCOUNT, Priority.low, "c2VjcmV0", "aXY="));
		Map<?, ?> json = (Map<?, ?>) new JsonSlurper().parseText(sent("main", "enc").body());
		// The encrypted text and IV are passed through unchanged beside the account.
		assertEquals(List.of("alice@example.com", "c2VjcmV0", "aXY="), List.of(json.get("account"), json.get("encrypted"), json.get("iv")));
	}

	@Test
	void unregisteredDeviceIsRemoved() throws Exception {
		pushAndAwaitUnregistered("gone");
		// A production rejection as unregistered is not retried in sandbox, so only one request
		// exists for gone.
		assertEquals(List.of("production"), environments("gone"));
	}

	@Test
	void badTokenFallsBackToSandbox() throws Exception {
		repository.registerDevice(SERVICE, ACCOUNT, NAME, "dev-build");
		provider.pushNotification("dev-build", new PlainNotification(ACCOUNT, Priority.low, null, null, null, null));
		// dev-build is delivered through sandbox after production rejects it, and its device stays
		// registered.
		sent("sandbox", "dev-build");
		assertEquals(1, repository.getNodeSettings(NAME, "dev-build").count());
		// rejected by both: unregistered
		pushAndAwaitUnregistered("unknown");
		// Both tokens were tried in production first and sandbox second; unknown is rejected by
		// both and removed.
		assertEquals(List.of("production", "sandbox"), environments("dev-build"));
		assertEquals(List.of("production", "sandbox"), environments("unknown"));
	}

	@Test
	void sandboxChangedAtRuntimeRebuildsServices() throws Exception {
		// Registered only in sandbox, so delivery succeeds only once the main service targets
		// sandbox.
		server.addDevice("sandbox", "sandbox-only");
		Field sandbox = APNsBinaryApiProvider.class.getDeclaredField("sandbox");
		sandbox.setAccessible(true);
		// The private field is set by reflection and beanConfigurationChanged then rebuilds the
		// services from it; the success logged for main proves the main service now points at
		// sandbox.
		sandbox.setBoolean(provider, true);
		try {
			provider.beanConfigurationChanged(List.of("sandbox"));
			provider.pushNotification("sandbox-only", new PlainNotification(ACCOUNT, Priority.low, null, null, null, null));
			sent("main", "sandbox-only");
			assertEquals(List.of("sandbox"), environments("sandbox-only"));
		} finally {
			sandbox.setBoolean(provider, false);
			provider.beanConfigurationChanged(List.of("sandbox"));
		}
	}

	@Test
	void failedConnectionIsReportedToDelegate() throws Exception {
		KeyStore noCertificate = KeyStore.getInstance("PKCS12");
		// load with null stream and password gives an empty keystore, so the connection has no
		// client certificate to present.
		noCertificate.load(null, null);
		CompletableFuture<ApnsService.ErrorType> failed = new CompletableFuture<>();
		ApnsService service = APNS.newService().withCertificateKeyStore(noCertificate, "changeit").withDelegate(new ApnsDelegate() {
			public void messageSent(ApnsNotification message) {
				failed.completeExceptionally(new AssertionError("sent without a client certificate"));
			}
			public void messageSendFailed(ApnsNotification message, ApnsService.ErrorCode errorCode, ApnsService.ErrorType errorType) {
				failed.complete(errorType);
			}
		}).build();
		service.push(APNS.newNotification().deviceId("high").pushType(ApnsNotification.PushType.background).payload(APNS.newPayload().build()).build());
		// A delivery counts as failure, and the delegate must report unknownError within five
		// seconds.
		assertEquals(ApnsService.ErrorType.unknownError, failed.get(5, TimeUnit.SECONDS));
	}

	private static void pushAndAwaitUnregistered(String token) throws Exception {
		// The repository must hold the token first so there is a node to remove and to name in the
		// notice.
		String node = repository.registerDevice(SERVICE, ACCOUNT, NAME, token).getNode();
		provider.pushNotification(token, new PlainNotification(ACCOUNT, Priority.high, 1L, null, null, null));
		// Waits for a none affiliation notice for that node sent to the account before the
		// repository is checked.
		await(() -> packets.stream().anyMatch(p -> ACCOUNT.toString().equals(p.getAttribute("to")) && p.getChildrenStaticStr(
				new String[]{"message", "pubsub", "affiliations"}).stream().anyMatch(
				a -> node.equals(a.getAttribute("node")) && "none".equals(a.getChild("affiliation").getAttribute("affiliation")))));
		assertEquals(0, repository.getNodeSettings(NAME, token).count());
	}

	/**
	 * Waits for the delegate of that service to report the token's notification sent; returns the
	 * request the stand-in received last for the token.
	 */
	private static ApnsServer.Request sent(String service, String token) throws Exception {
		// The prefix names the service, main or sandbox, and the comma after the token keeps high
		// from matching a longer token such as high2.
		await(() -> logged.stream().anyMatch(m -> m.startsWith("push notification successfully sent to " + service) && m.contains("deviceId: " + token + ",")));
		List<ApnsServer.Request> requests = server.getReceived().stream().filter(r -> r.token().equals(token)).toList();
		// The last request is taken because a token may have been sent more than once; for
		// dev-build the production request comes before the sandbox one.
		return requests.get(requests.size() - 1);
	}

	private static List<String> environments(String token) {
		return server.getReceived().stream().filter(r -> r.token().equals(token)).map(ApnsServer.Request::environment).toList();
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Polls up to 100 times, 50 milliseconds apart, about five seconds; the final assertTrue
		// calls done once more so a timeout fails the test.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}
}
