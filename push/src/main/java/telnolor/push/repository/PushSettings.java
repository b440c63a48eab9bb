/*
 * Holds one node's service, owner, node name, version and devices as final fields. The device list
 * is kept as passed in, not copied, so the repository can keep adding devices to it while grouping
 * rows, and callers see that same list.
 */
package telnolor.push.repository;

import java.util.List;

import telnolor.push.api.IPushSettings;
import telnolor.xmpp.jid.BareJID;

/**
 * Settings of one node as stored in the repository.
 */
class PushSettings
		implements IPushSettings {

	private final BareJID serviceJid;
	private final BareJID ownerJid;
	private final String node;
	private final int version;
	private final List<Device> devices;

	PushSettings(BareJID serviceJid, BareJID ownerJid, String node, int version, List<Device> devices) {
		this.serviceJid = serviceJid;
		this.ownerJid = ownerJid;
		this.node = node;
		this.version = version;
		// The list's mutability depends on the caller: query passes an ArrayList it fills
		// afterwards, while unregisterDevice passes an unmodifiable empty list.
		this.devices = devices;
	}

	@Override
	public BareJID getServiceJid() {
		return serviceJid;
	}

	@Override
	public BareJID getOwnerJid() {
		return ownerJid;
	}

	@Override
	public String getNode() {
		return node;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public List<Device> getDevices() {
		return devices;
	}
}
