/*
 * Stand-in for the XMPP server's XML element (the host program is not part of this project):
 * only the members this project calls, plus parse() for documents read from HTTP replies.
 */
package telnolor.xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class Element {

	private final String name;
	private String cdata;
	private final List<Element> children = new ArrayList<>();
	private final Map<String, String> attributes = new LinkedHashMap<>();

	public Element(String name) {
		this(name, null);
	}

	public Element(String name, String cdata) {
		this.name = name;
		this.cdata = cdata;
	}

	/**
	 * Parses an XML document into elements. Text of an element is trimmed; attributes are dropped.
	 */
	public static Element parse(String xml) throws Exception {
		return fromNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
								.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
	}

	private static Element fromNode(org.w3c.dom.Element node) {
		Element el = new Element(node.getTagName());
		for (int i = 0; i < node.getAttributes().getLength(); i++) {
			el.setAttribute(node.getAttributes().item(i).getNodeName(), node.getAttributes().item(i).getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof org.w3c.dom.Element) {
				el.addChild(fromNode((org.w3c.dom.Element) child));
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		el.cdata = text.toString().trim().isEmpty() ? null : text.toString().trim();
		return el;
	}

	public String getName() {
		return name;
	}

	public void addChild(Element child) {
		children.add(child);
	}

	public List<Element> getChildren() {
		return children;
	}

	/**
	 * The first child with that name, or null.
	 */
	public Element getChild(String childName) {
		return children.stream().filter(c -> c.name.equals(childName)).findFirst().orElse(null);
	}

	public String getAttribute(String attName) {
		return attributes.get(attName);
	}

	public Element setAttribute(String attName, String value) {
		attributes.put(attName, value);
		return this;
	}

	public String getCData() {
		return cdata;
	}

	/**
	 * Text of the first element on the path; the path starts with this element's own name.
	 */
	public String getCDataStaticStr(String[] path) {
		List<Element> found = getChildrenStaticStr(path);
		return found.isEmpty() ? null : found.get(0).getCData();
	}

	/**
	 * Every element reached by the path; the path starts with this element's own name.
	 */
	public List<Element> getChildrenStaticStr(String[] path) {
		List<Element> found = new ArrayList<>();
		if (path.length > 0 && name.equals(path[0])) {
			collect(path, 1, found);
		}
		return found;
	}

	private void collect(String[] path, int idx, List<Element> found) {
		if (idx == path.length) {
			found.add(this);
			return;
		}
		for (Element child : children) {
			if (child.name.equals(path[idx])) {
				child.collect(path, idx + 1, found);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		attributes.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(escape(v).replace("\"", "&quot;")).append('"'));
		if (cdata == null && children.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		if (cdata != null) {
			sb.append(escape(cdata));
		}
		children.forEach(sb::append);
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
