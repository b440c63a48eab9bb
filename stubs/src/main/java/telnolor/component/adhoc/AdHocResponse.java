/*
 * Stand-in for the XMPP server's ad-hoc command response: the elements returned and the session state.
 */
package telnolor.component.adhoc;

import java.util.ArrayList;
import java.util.List;

import telnolor.xml.Element;

public class AdHocResponse {

	private final List<Element> elements = new ArrayList<>();
	private boolean completed = false;

	public void addElement(Element element) {
		elements.add(element);
	}

	public List<Element> getElements() {
		return elements;
	}

	public void completeSession() {
		completed = true;
	}
}
