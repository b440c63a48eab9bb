/*
 * Builds a message from the service to the owner holding a pubsub affiliations element for one
 * node with the owner's new affiliation, and writes it through the injected PacketWriter; each
 * call gets a fresh random UUID as id.
 */
package telnolor.push.modules;

import java.util.UUID;

import telnolor.component.PacketWriter;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.Affiliation;
import telnolor.push.PushNotificationsComponent;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

/**
 * Tells a node's owner that its affiliation with the node changed (XEP-0060).
 */
@Bean(name = "affiliation-changed-module", parent = PushNotificationsComponent.class, active = true)
public class AffiliationChangedModule {

	/**
	 * Set by the kernel when the bean is wired; until then notifyAffiliationChanged fails with a
	 * NullPointerException.
	 */
	@Inject
	private PacketWriter packetWriter;

	public void notifyAffiliationChanged(BareJID serviceJid, BareJID ownerJid, String node, Affiliation affiliation) {
		Element message = new Element("message").setAttribute("xmlns", "jabber:client")
				.setAttribute("from", serviceJid.toString())
				.setAttribute("to", ownerJid.toString())
				.setAttribute("id", UUID.randomUUID().toString());
		Element pubsub = new Element("pubsub").setAttribute("xmlns", "http://jabber.org/protocol/pubsub");
		Element affiliations = new Element("affiliations").setAttribute("node", node);
		// The affiliation element names the owner itself, and its value is the enum constant's
		// name as written, for example none.
		affiliations.addChild(new Element("affiliation").setAttribute("jid", ownerJid.toString())
									  .setAttribute("affiliation", affiliation.name()));
		pubsub.addChild(affiliations);
		message.addChild(pubsub);
		packetWriter.write(message);
	}
}
