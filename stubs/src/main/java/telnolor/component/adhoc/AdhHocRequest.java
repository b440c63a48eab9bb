/*
 * Stand-in for the XMPP server's ad-hoc command request: the command element and who sent it to whom.
 */
package telnolor.component.adhoc;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class AdhHocRequest {

	private final Element command;
	private final JID sender;
	private final JID recipient;

	public AdhHocRequest(Element command, JID sender, JID recipient) {
		this.command = command;
		this.sender = sender;
		this.recipient = recipient;
	}

	public Element getCommand() {
		return command;
	}

	public JID getSender() {
		return sender;
	}

	public JID getRecipient() {
		return recipient;
	}
}
