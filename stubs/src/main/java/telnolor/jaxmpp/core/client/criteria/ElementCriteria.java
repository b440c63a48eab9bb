/*
 * Stand-in for the maker's XMPP client library (not part of this project): matches stanzas by
 * element name.
 */
package telnolor.jaxmpp.core.client.criteria;

import telnolor.jaxmpp.core.client.xml.Element;

public class ElementCriteria implements Criteria {

	private final String name;

	private ElementCriteria(String name) {
		this.name = name;
	}

	public static ElementCriteria name(String name) {
		return new ElementCriteria(name);
	}

	@Override
	public boolean match(Element element) {
		return name.equals(element.getName());
	}
}
