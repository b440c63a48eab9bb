/*
 * Stand-in for the maker's XMPP client library (not part of this project): an error in reading
 * or building XML.
 */
package telnolor.jaxmpp.core.client.xml;

import telnolor.jaxmpp.core.client.exceptions.JaxmppException;

public class XMLException extends JaxmppException {

	public XMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
