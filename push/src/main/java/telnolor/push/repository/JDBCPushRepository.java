/*
 * Keeps push nodes in one push_devices table, a row per device of a node, with the node's service,
 * owner and version repeated on every row. query reads rows and groups them by service and node
 * into PushSettings in first-seen order; registerDevice always inserts a new node named by a
 * random UUID at version 1; unregisterDevice deletes the device's rows and reports what is left of
 * the node. The device lookups return each matching node re-read with all its devices. Each
 * statement opens its own connection from the data source, and the steps of one method share no
 * transaction.
 */
package telnolor.push.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.JDBCDataSource;
import telnolor.kernel.beans.Bean;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IPushRepository;
import telnolor.push.api.IPushSettings;
import telnolor.xmpp.jid.BareJID;

/**
 * Push nodes and their devices in one table, a row per device of a node. A node without devices
 * has no row left.
 */
@Bean(name = "repository", parent = PushNotificationsComponent.class, active = true)
public class JDBCPushRepository
		implements IPushRepository<JDBCDataSource> {

	/**
	 * IF NOT EXISTS lets setDataSource run against a database that already has the table.
	 */
	private static final String createTable = "CREATE TABLE IF NOT EXISTS push_devices (" +
			"service_jid VARCHAR(2049) NOT NULL, owner_jid VARCHAR(2049) NOT NULL, node VARCHAR(255) NOT NULL, " +
			"version INT NOT NULL, provider VARCHAR(255) NOT NULL, device_id VARCHAR(1024) NOT NULL)";
	/**
	 * Ends in WHERE so each caller appends its condition; the column order fixes the indexes 1 to
	 * 6 read in query.
	 */
	private static final String selectColumns = "SELECT service_jid, owner_jid, node, version, provider, device_id FROM push_devices WHERE ";

	private JDBCDataSource dataSource;

	@Override
	public void setDataSource(JDBCDataSource dataSource) throws RepositoryException {
		this.dataSource = dataSource;
		// The table is created here, so setDataSource must come before any other method, whose
		// dataSource would otherwise be null.
		update(createTable);
	}

	@Override
	public IPushSettings registerDevice(BareJID serviceJid, BareJID ownerJid, String providerName, String deviceId) throws RepositoryException {
		// Each call makes a new node and never looks for an existing one with the same device.
		String node = UUID.randomUUID().toString();
		update("INSERT INTO push_devices (service_jid, owner_jid, node, version, provider, device_id) VALUES (?, ?, ?, 1, ?, ?)",
			   serviceJid.toString(), ownerJid.toString(), node, providerName, deviceId);
		// Re-reading gives settings whose device list holds the single row just inserted.
		return getNodeSettings(serviceJid, node);
	}

	/**
	 * Removes the device from the owner's nodes under the service. Returns the first such node as
	 * it is left, or null when the owner had the device on none.
	 */
	@Override
	public IPushSettings unregisterDevice(BareJID serviceJid, BareJID ownerJid, String providerName, String deviceToken)
			throws RepositoryException {
		// The matching rows can lie in several nodes; with no ORDER BY, which node comes first
		// depends on the database's row order.
		List<IPushSettings> before = query("service_jid = ? AND owner_jid = ? AND provider = ? AND device_id = ?",
										   serviceJid.toString(), ownerJid.toString(), providerName, deviceToken);
		if (before.isEmpty()) {
			return null;
		}
		// Deletes the device from every matching node, not only the first one that is returned.
		update("DELETE FROM push_devices WHERE service_jid = ? AND owner_jid = ? AND provider = ? AND device_id = ?",
			   serviceJid.toString(), ownerJid.toString(), providerName, deviceToken);
		IPushSettings node = before.get(0);
		IPushSettings left = getNodeSettings(serviceJid, node.getNode());
		// When the device was the node's last one, no rows remain and getNodeSettings gives null,
		// so the earlier copy supplies owner and version with an empty device list; a node holding
		// only token-1 thus comes back with no devices.
		return left != null ? left : new PushSettings(serviceJid, node.getOwnerJid(), node.getNode(), node.getVersion(), List.of());
	}

	@Override
	public IPushSettings getNodeSettings(BareJID serviceJid, String node) throws RepositoryException {
		List<IPushSettings> found = query("service_jid = ? AND node = ?", serviceJid.toString(), node);
		// All rows of one node share the grouping key, so found holds at most one element; owner
		// and version come from the node's first row.
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public Stream<IPushSettings> getNodeSettings(BareJID ownerJid, String providerName, String deviceId) throws RepositoryException {
		// query builds each node from the matching rows only, so withAllDevices re-reads the nodes
		// to list their other devices too.
		return withAllDevices(query("owner_jid = ? AND provider = ? AND device_id = ?", ownerJid.toString(), providerName, deviceId));
	}

	@Override
	public Stream<IPushSettings> getNodeSettings(String providerName, String deviceId) throws RepositoryException {
		return withAllDevices(query("provider = ? AND device_id = ?", providerName, deviceId));
	}

	private Stream<IPushSettings> withAllDevices(List<IPushSettings> nodes) throws RepositoryException {
		List<IPushSettings> result = new ArrayList<>();
		for (IPushSettings node : nodes) {
			// One extra query per node; a node deleted between the two reads gives null, which is
			// then added to the result.
			result.add(getNodeSettings(node.getServiceJid(), node.getNode()));
		}
		// The list is complete before streaming, so the stream holds no connection or result set.
		return result.stream();
	}

	/**
	 * The nodes having rows that match, each with the devices of those rows.
	 */
	private List<IPushSettings> query(String where, String... params) throws RepositoryException {
		Map<String, PushSettings> nodes = new LinkedHashMap<>();
		try (Connection conn = dataSource.getConnection(); PreparedStatement st = conn.prepareStatement(selectColumns + where)) {
			for (int i = 0; i < params.length; i++) {
				st.setString(i + 1, params[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					// Key of service JID, slash and node name, such as push.example.com/old; the
					// same node name under another service stays separate.
					String key = rs.getString(1) + "/" + rs.getString(3);
					PushSettings node = nodes.get(key);
					if (node == null) {
						node = new PushSettings(BareJID.bareJIDInstanceNS(rs.getString(1)), BareJID.bareJIDInstanceNS(rs.getString(2)),
												rs.getString(3), rs.getInt(4), new ArrayList<>());
						nodes.put(key, node);
					}
					// Each row adds its device to the node's mutable list, so a node found on
					// three rows ends with three devices.
					node.getDevices().add(new IPushSettings.Device(rs.getString(5), rs.getString(6)));
				}
			}
		} catch (SQLException e) {
			throw new RepositoryException("Could not read push settings", e);
		}
		// Copies the values so callers get a list detached from the map.
		return new ArrayList<>(nodes.values());
	}

	private void update(String sql, String... params) throws RepositoryException {
		try (Connection conn = dataSource.getConnection(); PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setString(i + 1, params[i]);
			}
			// The update count is ignored, so a delete that matches no row is not an error.
			st.executeUpdate();
		} catch (SQLException e) {
			throw new RepositoryException("Could not store push settings", e);
		}
	}
}
