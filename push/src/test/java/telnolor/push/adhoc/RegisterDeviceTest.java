/*
 * Tests the register-device ad-hoc command and dead-device removal through a Kernel started with
 * PushNotificationsComponent, over an in-memory H2 database and a PacketWriter that collects
 * outgoing stanzas in sent. executeRaw builds the command element, with a submitted form when a
 * provider or token is given, runs it through the register-device bean and returns the single
 * element of the response. The tests check the form offered, the node returned on first and
 * repeated registration, the replacement of a version-0 node with a notice to its owner, the
 * errors for bad submissions, and the removal of a dead FCM device from every node. The kernel and
 * table are created before and removed after each test.
 */
package telnolor.push.adhoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telnolor.component.PacketWriter;
import telnolor.component.adhoc.AdHocCommandException;
import telnolor.component.adhoc.AdHocResponse;
import telnolor.component.adhoc.AdhHocRequest;
import telnolor.db.JDBCDataSource;
import telnolor.form.Form;
import telnolor.kernel.Kernel;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IPushRepository;
import telnolor.push.fcm.FcmXmppApiProvider;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * The register-device command and dead-device removal, with the beans as the kernel wires them.
 */
class RegisterDeviceTest {

	private static final JID alice = JID.jidInstanceNS("alice@example.com/phone");
	private static final JID bob = JID.jidInstanceNS("bob@example.com/tablet");
	private static final JID service = JID.jidInstanceNS("push.example.com");

	/**
	 * JUnit creates a new instance for each test method, so this list starts empty in every test.
	 */
	private final List<Element> sent = new ArrayList<>();
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database after its last connection closes, so
	 * data outlives single connections and also outlives a test; stop drops the table for that
	 * reason.
	 */
	private final JDBCDataSource dataSource = new JDBCDataSource("jdbc:h2:mem:register;DB_CLOSE_DELAY=-1");
	private Kernel kernel;

	@BeforeEach
	void start() throws Exception {
		// APNs gets a client certificate; FCM gets no credentials, so it opens no connection
		kernel = new Kernel(Map.of("apns-binary-api/active", "true", "apns-binary-api/cert-file", "../stubs/tls/apns-client.p12",
								   "apns-binary-api/cert-password", "changeit", "fcm-xmpp-api/active", "true"));
		// Registered before start so that the repository and the affiliation module find their
		// data source and writer when the kernel wires its beans.
		kernel.registerBean(dataSource);
		// Stanzas are collected in sent rather than sent anywhere, so tests can inspect each
		// notice.
		kernel.registerBean((PacketWriter) sent::add);
		kernel.start(PushNotificationsComponent.class);
	}

	@AfterEach
	void stop() throws Exception {
		kernel.stop();
		try (Connection conn = dataSource.getConnection()) {
			// The next start recreates the table, because the repository runs CREATE TABLE IF NOT
			// EXISTS in setDataSource.
			conn.createStatement().execute("DROP TABLE push_devices");
		}
	}

	private Form execute(JID sender, String provider, String token) throws AdHocCommandException {
		return new Form(executeRaw(sender, provider, token));
	}

	private Element executeRaw(JID sender, String provider, String token) throws AdHocCommandException {
		Element command = new Element("command").setAttribute("xmlns", "http://jabber.org/protocol/commands").setAttribute("node", "register-device");
		// With both null no form is added and the command answers with the form to fill; with one
		// null a form is submitted that lacks that field, which badRequests relies on.
		if (provider != null || token != null) {
			// The submit type is what AbstractAdHocCommand checks before treating the form as a
			// submission.
			Form form = new Form("submit", null, null);
			if (provider != null) {
				form.addField(telnolor.form.Field.fieldTextSingle("provider", provider, null));
			}
			if (token != null) {
				form.addField(telnolor.form.Field.fieldTextSingle("device-token", token, null));
			}
			command.addChild(form.getElement());
		}
		AdHocResponse response = new AdHocResponse();
		((RegisterDevice) kernel.getInstance("register-device")).execute(new AdhHocRequest(command, sender, service), response);
		// Every path, form request or registration, is expected to add exactly one element to the
		// response.
		assertEquals(1, response.getElements().size());
		return response.getElements().get(0);
	}

	private IPushRepository<?> repository() {
		return (IPushRepository<?>) kernel.getInstance("repository");
	}

	@Test
	void formListsActiveProviders() throws Exception {
		Element form = executeRaw(alice, null, null);
		String xml = form.toString();
		assertEquals("result", form.getAttribute("type"));
		// Two options, because the configuration activates both the APNs and the FCM provider.
		assertEquals(2, form.getChildrenStaticStr(new String[]{"x", "field", "option"}).size());
		assertTrue(xml.contains("<option label=\"Push provider for APNs - Binary API\"><value>apns-binary-api</value></option>"), xml);
		assertTrue(xml.contains("<option label=\"Push provider for FCM - XMPP\"><value>fcm-xmpp-api</value></option>"), xml);
		assertTrue(xml.contains("<field var=\"device-token\" type=\"text-single\" label=\"Device token\">"), xml);
	}

	@Test
	void registersNodeAndReusesIt() throws Exception {
		Form result = execute(alice, "apns-binary-api", "token-1");
		String node = result.getAsString("node");
		// The APNs result carries a maximum payload size and the encryption feature; the FCM
		// result below has no size and only the push feature.
		assertEquals("3072", result.getAsString("max-payload-size"));
		assertEquals(Set.of("urn:xmpp:push:0", "telnolor:push:encrypt:0"), Set.of(result.get("features").getValues()));
		assertEquals(BareJID.bareJIDInstanceNS("alice@example.com"), repository().getNodeSettings(service.getBareJID(), node).getOwnerJid());

		// Registering the same provider and token again returns the existing node, while the same
		// token under FCM gets a node of its own.
		assertEquals(node, execute(alice, "apns-binary-api", "token-1").getAsString("node"));
		Form fcm = execute(alice, "fcm-xmpp-api", "token-1");
		assertNotEquals(node, fcm.getAsString("node"));
		assertNull(fcm.getAsString("max-payload-size"));
		assertEquals("urn:xmpp:push:0", fcm.getAsString("features"));
		// No notice is sent when no node is replaced.
		assertTrue(sent.isEmpty());
	}

	@Test
	void versionZeroNodesAreReplaced() throws Exception {
		try (Connection conn = dataSource.getConnection()) {
			// Values follow the CREATE TABLE column order; version 0 marks the node that
			// registration must replace.
			conn.createStatement().execute("INSERT INTO push_devices VALUES ('push.example.com', 'alice@example.com', 'old', 0, 'apns-binary-api', 'token-1')");
		}
		String node = execute(alice, "apns-binary-api", "token-1").getAsString("node");
		assertNotEquals("old", node);
		// The old node is gone, the new one is at version 1, and its owner is told that the
		// affiliation with node old is now none.
		assertNull(repository().getNodeSettings(service.getBareJID(), "old"));
		assertEquals(1, repository().getNodeSettings(service.getBareJID(), node).getVersion());
		assertEquals("<message xmlns=\"jabber:client\" from=\"push.example.com\" to=\"alice@example.com\" id=\"" + sent.get(0).getAttribute("id") + "\">" +
							 "<pubsub xmlns=\"http://jabber.org/protocol/pubsub\"><affiliations node=\"old\">" +
							 "<affiliation jid=\"alice@example.com\" affiliation=\"none\"/></affiliations></pubsub></message>", sent.get(0).toString());
	}

	@Test
	void badRequests() {
		// A missing provider and a missing token both give the same bad-request error and message.
		for (String[] args : new String[][]{{null, "token-1"}, {"apns-binary-api", null}}) {
			AdHocCommandException ex = assertThrows(AdHocCommandException.class, () -> execute(alice, args[0], args[1]));
			assertEquals(Authorization.BAD_REQUEST, ex.getErrorCondition());
			assertEquals("Provider and device token must not be empty", ex.getMessage());
		}
		AdHocCommandException ex = assertThrows(AdHocCommandException.class, () -> execute(alice, "other", "token-1"));
		assertEquals(Authorization.BAD_REQUEST, ex.getErrorCondition());
		assertEquals("Unsupported push provider", ex.getMessage());
	}

	@Test
	void deadDeviceIsRemovedFromEveryNode() throws Exception {
		// Alice and Bob each register the same dead token, and Bob also registers a live one.
		String aliceNode = execute(alice, "fcm-xmpp-api", "dead").getAsString("node");
		String bobNode = execute(bob, "fcm-xmpp-api", "dead").getAsString("node");
		execute(bob, "fcm-xmpp-api", "alive");

		((FcmXmppApiProvider) kernel.getInstance("fcm-xmpp-api")).unregisterDevice("dead");

		// No node holds the dead device anymore, while the live one is untouched.
		assertEquals(0, repository().getNodeSettings("fcm-xmpp-api", "dead").count());
		assertEquals(1, repository().getNodeSettings("fcm-xmpp-api", "alive").count());
		// One notice per node is expected, each to that node's owner, compared as node and
		// recipient pairs in a set so order does not matter.
		assertEquals(Set.of(aliceNode + " alice@example.com", bobNode + " bob@example.com"),
					 sent.stream().map(m -> m.getChild("pubsub").getChild("affiliations").getAttribute("node") + " " + m.getAttribute("to")).collect(Collectors.toSet()));
	}
}
