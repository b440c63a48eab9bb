/*
 * Stand-in for the maker's XMPP client library (not part of this project): the state of a
 * client's connection.
 */
package telnolor.jaxmpp.core.client;

public interface Connector {

	enum State {
		connecting,
		connected,
		disconnected
	}

	State getState();
}
