/*
 * Stand-in for the maker's XMPP client library (not part of this project): the registered
 * modules of a client.
 */
package telnolor.jaxmpp.core.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import telnolor.jaxmpp.core.client.xml.Element;

public class XmppModulesManager {

	private final List<XmppModule> modules = new CopyOnWriteArrayList<>();

	public void register(XmppModule module) {
		modules.add(module);
	}

	public List<XmppModule> findModules(Element element) {
		return modules.stream().filter(m -> m.getCriteria().match(element)).collect(Collectors.toList());
	}
}
