/*
 * Exercises the JDBC push repository on an in-memory H2 database in a single test. Devices are
 * registered, a second device is added to alice's node with plain SQL, and nodes are looked up by
 * service and node, by owner with provider and token, and by provider and token alone. Devices are
 * then unregistered one by one until the node is empty and a further call finds nothing.
 */
package telnolor.push.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import telnolor.db.JDBCDataSource;
import telnolor.push.api.IPushSettings;
import telnolor.xmpp.jid.BareJID;

class JDBCPushRepositoryTest {

	private static final BareJID service = BareJID.bareJIDInstanceNS("push.example.com");
	private static final BareJID alice = BareJID.bareJIDInstanceNS("alice@example.com");
	private static final BareJID bob = BareJID.bareJIDInstanceNS("bob@example.com");

	@Test
	void lookupsAndUnregister() throws Exception {
		JDBCDataSource dataSource = new JDBCDataSource("jdbc:h2:mem:repository;DB_CLOSE_DELAY=-1");
		JDBCPushRepository repository = new JDBCPushRepository();
		repository.setDataSource(dataSource);
		// the table is created once; a second data source set finds it there
		repository.setDataSource(dataSource);

		// Alice and bob register the same apns token, and alice also registers it for fcm; a new
		// node is expected at version 1.
		IPushSettings aliceNode = repository.registerDevice(service, alice, "apns", "token-1");
		IPushSettings bobNode = repository.registerDevice(service, bob, "apns", "token-1");
		repository.registerDevice(service, alice, "fcm", "token-1");
		assertEquals(1, aliceNode.getVersion());
		assertEquals(List.of(new IPushSettings.Device("apns", "token-1")), aliceNode.getDevices());

		// a second device on alice's node
		try (Connection conn = dataSource.getConnection()) {
			// The values follow the table's column order: service, owner, node, version 1,
			// provider and token.
			conn.createStatement().execute("INSERT INTO push_devices VALUES ('push.example.com', 'alice@example.com', '" + aliceNode.getNode() +
												   "', 1, 'apns', 'token-2')");
		}

		IPushSettings byNode = repository.getNodeSettings(service, aliceNode.getNode());
		assertEquals(alice, byNode.getOwnerJid());
		assertEquals(2, byNode.getDevices().size());
		// An unknown node gives null rather than an exception.
		assertNull(repository.getNodeSettings(service, "missing"));

		// Only alice's apns node matches, not her fcm node or bob's, and it comes back with both
		// of its devices.
		List<IPushSettings> byOwner = repository.getNodeSettings(alice, "apns", "token-1").collect(Collectors.toList());
		assertEquals(1, byOwner.size());
		assertEquals(2, byOwner.get(0).getDevices().size());

		// Without an owner, the same provider and token match the nodes of both alice and bob.
		assertEquals(Set.of(aliceNode.getNode(), bobNode.getNode()),
					 repository.getNodeSettings("apns", "token-1").map(IPushSettings::getNode).collect(Collectors.toSet()));

		// Unregistering returns the node with the devices left; after the last one it still
		// returns the node, now empty, and one more call returns null.
		IPushSettings left = repository.unregisterDevice(service, alice, "apns", "token-1");
		assertEquals(List.of(new IPushSettings.Device("apns", "token-2")), left.getDevices());
		left = repository.unregisterDevice(service, alice, "apns", "token-2");
		assertEquals(aliceNode.getNode(), left.getNode());
		assertEquals(alice, left.getOwnerJid());
		assertTrue(left.getDevices().isEmpty());
		assertNull(repository.unregisterDevice(service, alice, "apns", "token-2"));
		// Bob's node is untouched by alice's removals.
		assertEquals(List.of(bobNode.getNode()), repository.getNodeSettings("apns", "token-1").map(IPushSettings::getNode).collect(Collectors.toList()));
	}
}
