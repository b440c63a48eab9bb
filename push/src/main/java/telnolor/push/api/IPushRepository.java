/*
 * Storage for push registrations, looked up by service JID and node, by owner, provider and
 * device, or by provider and device alone.
 */
package telnolor.push.api;

import java.util.stream.Stream;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DataSource;
import telnolor.db.DataSourceAware;
import telnolor.xmpp.jid.BareJID;

public interface IPushRepository<DS extends DataSource>
		extends DataSourceAware<DS> {

	IPushSettings registerDevice(BareJID serviceJid, BareJID ownerJid, String providerName, String deviceId) throws RepositoryException;

	IPushSettings unregisterDevice(BareJID serviceJid, BareJID jid, String providerName, String deviceToken)
			throws RepositoryException, ComponentException;

	IPushSettings getNodeSettings(BareJID serviceJid, String node) throws RepositoryException;

	Stream<IPushSettings> getNodeSettings(BareJID ownerJid, String providerName, String deviceId) throws RepositoryException;

	Stream<IPushSettings> getNodeSettings(String providerName, String deviceId) throws RepositoryException;

	/**
	 * Looks the node up; if nothing is stored, it passes serviceJid and node to elseHandler, which
	 * may throw a ComponentException. If the handler returns normally, null is returned to the
	 * caller.
	 */
	default IPushSettings getNodeSettings(BareJID serviceJid, String node, ElseHandler elseHandler)
			throws RepositoryException, ComponentException {
		IPushSettings nodeSettings = getNodeSettings(serviceJid, node);
		if (nodeSettings == null) {
			elseHandler.orElse(serviceJid, node);
		}
		return nodeSettings;
	}

	interface ElseHandler {

		void orElse(BareJID serviceJid, String node) throws ComponentException;
	}
}
