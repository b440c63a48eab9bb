/*
 * Stand-in for the maker's XMPP client library (not part of this project): an XML element with
 * its namespace, text and children.
 */
package telnolor.jaxmpp.core.client.xml;

import java.util.ArrayList;
import java.util.List;

public class Element {

	private final String name;
	private final String xmlns;
	private String value;
	private final List<Element> children = new ArrayList<>();

	public Element(String name, String value, String xmlns) {
		this.name = name;
		this.value = value;
		this.xmlns = xmlns;
	}

	public String getName() {
		return name;
	}

	public String getXMLNS() {
		return xmlns;
	}

	/**
	 * The element's own text, without that of its children; null when it has none.
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void addChild(Element child) {
		children.add(child);
	}

	public List<Element> getChildren() {
		return children;
	}

	public Element getFirstChild(String name) {
		return children.stream().filter(c -> c.name.equals(name)).findFirst().orElse(null);
	}
}
