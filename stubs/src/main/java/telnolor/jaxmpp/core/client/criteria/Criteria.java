/*
 * Stand-in for the maker's XMPP client library (not part of this project): decides which
 * incoming stanzas a module receives.
 */
package telnolor.jaxmpp.core.client.criteria;

import telnolor.jaxmpp.core.client.xml.Element;

public interface Criteria {

	boolean match(Element element);
}
