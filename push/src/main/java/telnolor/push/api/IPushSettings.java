package telnolor.push.api;

import java.util.List;

import telnolor.xmpp.jid.BareJID;

/**
 * A pubsub node of the push service, its owner and the devices that receive its notifications.
 */
public interface IPushSettings {

	BareJID getServiceJid();

	BareJID getOwnerJid();

	String getNode();

	int getVersion();

	List<Device> getDevices();

	record Device(String providerName, String deviceId) {

	}
}
