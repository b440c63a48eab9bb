/*
 * Reads the virtual hosts from the server's VHostManager component; LicenceVerifier compares this
 * list with a licence's vhosts.
 */
package telnolor.licence.utils;

import java.util.List;

import telnolor.server.XMPPServer;
import telnolor.vhosts.VHostManager;
import telnolor.xmpp.jid.JID;

public class VHostsRetriever {

	/**
	 * The virtual hosts the server manages.
	 */
	public static List<JID> getManagedVHosts() {
		return XMPPServer.getComponent(VHostManager.class).getAllVHosts();
	}
}
