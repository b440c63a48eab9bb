/*
 * Stand-in for the maker's XMPP client library (not part of this project): its general exception.
 */
package telnolor.jaxmpp.core.client.exceptions;

public class JaxmppException extends Exception {

	public JaxmppException(String message) {
		super(message);
	}

	public JaxmppException(String message, Throwable cause) {
		super(message, cause);
	}
}
