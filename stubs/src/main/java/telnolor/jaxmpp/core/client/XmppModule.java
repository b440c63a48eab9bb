/*
 * Stand-in for the maker's XMPP client library (not part of this project): a module that
 * processes the incoming stanzas its criteria match.
 */
package telnolor.jaxmpp.core.client;

import telnolor.jaxmpp.core.client.criteria.Criteria;
import telnolor.jaxmpp.core.client.exceptions.JaxmppException;
import telnolor.jaxmpp.core.client.xml.Element;
import telnolor.jaxmpp.core.client.xml.XMLException;

public interface XmppModule {

	Criteria getCriteria();

	String[] getFeatures();

	void process(Element element) throws XMPPException, XMLException, JaxmppException;
}
