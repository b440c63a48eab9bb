/*
 * Stand-in for the XMPP server's virtual-host manager: the hosts named by the configuration
 * property virtual-hosts (comma separated), localhost when it is not set.
 */
package telnolor.vhosts;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import telnolor.kernel.beans.config.AbstractBeanConfigurator;
import telnolor.server.XMPPServer;
import telnolor.xmpp.jid.JID;

public class VHostManager {

	public List<JID> getAllVHosts() {
		Object hosts = XMPPServer.getComponent(AbstractBeanConfigurator.class).getProperties().getOrDefault("virtual-hosts", "localhost");
		return Arrays.stream(hosts.toString().split(","))
				.map(String::trim)
				.filter(h -> !h.isEmpty())
				.map(JID::jidInstanceNS)
				.collect(Collectors.toList());
	}
}
