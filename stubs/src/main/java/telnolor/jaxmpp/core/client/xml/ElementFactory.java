/*
 * Stand-in for the maker's XMPP client library (not part of this project): creates elements.
 */
package telnolor.jaxmpp.core.client.xml;

public class ElementFactory {

	public static Element create(String name, String value, String xmlns) {
		return new Element(name, value, xmlns);
	}
}
