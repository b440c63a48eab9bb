/*
 * Runs the FCM XMPP provider end to end against a local FcmServer on the port, sender id and key
 * the kernel is configured with. Each test starts that server, then a kernel with the push
 * component and a pool of two connections, an H2 database and a PacketWriter that collects
 * outgoing packets into sent. Pushes go in through the provider, and the JSON the server recorded
 * is read back with received. Connections and delivery are asynchronous, so checks poll through
 * await rather than asserting at once.
 */
package telnolor.push.fcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import groovy.json.JsonSlurper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telnolor.component.PacketWriter;
import telnolor.db.JDBCDataSource;
import telnolor.kernel.Kernel;
import telnolor.push.EncryptedNotification;
import telnolor.push.PlainNotification;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.INotification.Priority;
import telnolor.push.api.IPushRepository;
import telnolor.standin.fcm.FcmServer;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * FCM pushes through the provider as the kernel configures it, against the FCM stand-in on this
 * machine (fcm-xmpp.googleapis.com, port 5235).
 */
class FcmXmppApiProviderTest {

	private static final BareJID service = BareJID.bareJIDInstanceNS("push.example.com");
	private static final BareJID alice = BareJID.bareJIDInstanceNS("alice@example.com");
	private static final EncryptedNotification encrypted = new EncryptedNotification(alice, Priority.high, "c2VjcmV0", "aXY=");

	/**
	 * The component adds packets while the test thread polls the size in await, so a concurrent
	 * list is used.
	 */
	private final List<Element> sent = new CopyOnWriteArrayList<>();
	/**
	 * Token "phone" is passed in one list and "gone" in another; the keystore path is relative to
	 * the working directory.
	 */
	private final FcmServer server = new FcmServer(5235, "1234", "secret", List.of("phone"), List.of("gone"),
												   new File("../stubs/tls/server.p12"));
	private Kernel kernel;
	private FcmXmppApiProvider provider;

	@BeforeEach
	void start() throws Exception {
		server.start();
		// Sender id and server key are the same values the server was given; pool-size 2 is why
		// start waits for two sessions.
		kernel = new Kernel(Map.of("fcm-xmpp-api/active", "true", "fcm-xmpp-api/sender-id", "1234",
								   "fcm-xmpp-api/server-key", "secret", "fcm-xmpp-api/pool-size", "2"));
		// DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after its last connection
		// closes, so the repository's tables outlast each connection and nothing here drops them
		// between tests.
		kernel.registerBean(new JDBCDataSource("jdbc:h2:mem:fcm;DB_CLOSE_DELAY=-1"));
		// The method reference turns the list into a PacketWriter, so each packet the component
		// writes lands in sent.
		kernel.registerBean((PacketWriter) sent::add);
		kernel.start(PushNotificationsComponent.class);
		provider = (FcmXmppApiProvider) kernel.getInstance("fcm-xmpp-api");
		await(() -> server.getSessionCount() == 2);
	}

	@AfterEach
	void stop() throws Exception {
		kernel.stop();
		server.stop();
	}

	/**
	 * Polls every 100 ms, at most 100 times, about 10 seconds in all, then checks once more, so a
	 * condition that turns true during the last sleep still passes.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Parses the i-th string the server recorded as JSON into a map.
	 */
	private Map<?, ?> received(int i) {
		return (Map<?, ?>) new JsonSlurper().parseText(server.getReceived().get(i));
	}

	@Test
	void poolLogsInAndPushesReachServer() throws Exception {
		// One login per pool connection.
		assertEquals(2, server.getLogins());
		// The 600-character body is expected to reach the server cut to 500 characters followed by
		// "...".
		provider.pushNotification("phone", new PlainNotification(alice, Priority.high, 3L, JID.jidInstanceNS("bob@example.com/pc"),
																 "x".repeat(600), "bobby"));
		await(() -> server.getReceived().size() == 1);
		provider.pushNotification("phone", encrypted);
		await(() -> server.getReceived().size() == 2);
		Map<?, ?> plain = received(0);
		assertEquals("phone", plain.get("to"));
		// The message id is expected to be "m-" followed by a UUID in hex form.
		assertTrue(plain.get("message_id").toString().matches("m-\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"));
		assertEquals("high", plain.get("priority"));
		assertEquals(Map.of("account", "alice@example.com", "unread-messages", 3, "sender", "bob@example.com/pc",
							"nickname", "bobby", "body", "x".repeat(500) + "..."), plain.get("data"));
		// An encrypted notification carries only the account and the encrypted text in data; its
		// last argument does not appear there.
		assertEquals(Map.of("account", "alice@example.com", "encrypted", "c2VjcmV0"), received(1).get("data"));
	}

	@Test
	void nackedDevicesAreRemoved() throws Exception {
		// One device uses the token the server was given as "gone", the other a token it was never
		// given; the test expects both registrations deleted and each owner sent a pubsub packet
		// setting its affiliation on that node to none.
		IPushRepository<?> repository = (IPushRepository<?>) kernel.getInstance("repository");
		String gone = repository.registerDevice(service, alice, "fcm-xmpp-api", "gone").getNode();
		String unknown = repository.registerDevice(service, BareJID.bareJIDInstanceNS("bob@example.com"), "fcm-xmpp-api", "unknown").getNode();
		provider.pushNotification("gone", encrypted);
		provider.pushNotification("unknown", encrypted);
		await(() -> sent.size() == 2);
		// Both counts must be zero, so the sum checks both removals at once.
		assertEquals(0, repository.getNodeSettings("fcm-xmpp-api", "gone").count() + repository.getNodeSettings("fcm-xmpp-api", "unknown").count());
		// A set is compared because the two removals happen asynchronously and their packets may
		// arrive in either order.
		assertEquals(Set.of("alice@example.com " + gone + " none", "bob@example.com " + unknown + " none"), sent.stream().map(m -> {
			Element affiliations = m.getChild("pubsub").getChild("affiliations");
			return m.getAttribute("to") + " " + affiliations.getAttribute("node") + " " + affiliations.getChild("affiliation").getAttribute("affiliation");
		}).collect(Collectors.toSet()));
	}

	@Test
	void reconfiguredPoolSendsOnlyThroughNewConnections() throws Exception {
		// Growing to four and then shrinking to one must leave a single session, and the push must
		// still arrive through a connection that is open.
		reconfigurePoolSize(4);
		reconfigurePoolSize(1);
		provider.pushNotification("phone", encrypted);
		await(() -> server.getReceived().size() == 1);
	}

	private void reconfigurePoolSize(int poolSize) throws Exception {
		// poolSize is private, so it is set by reflection and then named in
		// beanConfigurationChanged so the provider applies it.
		Field field = FcmXmppApiProvider.class.getDeclaredField("poolSize");
		field.setAccessible(true);
		field.setInt(provider, poolSize);
		provider.beanConfigurationChanged(List.of("poolSize"));
		await(() -> server.getSessionCount() == poolSize);
	}

	@Test
	void drainedConnectionLogsInAgain() throws Exception {
		// After the drain, three pushes must all arrive, with one more login than the two at start
		// and the pool back at two sessions.
		assertTrue(server.drain());
		for (int i = 0; i < 3; i++) {
			provider.pushNotification("phone", encrypted);
		}
		await(() -> server.getReceived().size() == 3 && server.getLogins() == 3 && server.getSessionCount() == 2);
	}
}
