/*
 * Stand-in for the maker's XMPP client library (not part of this project): a message stanza.
 */
package telnolor.jaxmpp.core.client.xmpp.stanzas;

import telnolor.jaxmpp.core.client.xml.Element;

public class Message extends Element {

	private Message() {
		super("message", null, "jabber:client");
	}

	public static Message createMessage() {
		return new Message();
	}
}
