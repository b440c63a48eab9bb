/*
 * Stand-in for the XMPP server's ad-hoc command type (XEP-0050).
 */
package telnolor.component.adhoc;

import telnolor.xmpp.jid.JID;

public interface AdHocCommand {

	String getName();

	String getNode();

	boolean isAllowedFor(JID jid);

	void execute(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException;
}
