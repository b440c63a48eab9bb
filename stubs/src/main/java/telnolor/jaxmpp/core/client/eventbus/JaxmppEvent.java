/*
 * Stand-in for the maker's XMPP client library (not part of this project): an event of a
 * client's session, delivered to the handlers of type H.
 */
package telnolor.jaxmpp.core.client.eventbus;

import telnolor.jaxmpp.core.client.SessionObject;

public abstract class JaxmppEvent<H> {

	private final SessionObject sessionObject;

	protected JaxmppEvent(SessionObject sessionObject) {
		this.sessionObject = sessionObject;
	}

	public SessionObject getSessionObject() {
		return sessionObject;
	}

	protected abstract void dispatch(H handler);
}
