/*
 * Stand-in for the XMPP server's full JID (bare JID plus resource): only the members this project calls.
 */
package telnolor.xmpp.jid;

import java.util.Objects;

public class JID {

	private final BareJID bareJID;
	private final String resource;

	private JID(BareJID bareJID, String resource) {
		this.bareJID = bareJID;
		this.resource = resource;
	}

	/**
	 * Parses without stringprep.
	 */
	public static JID jidInstanceNS(String jid) {
		int slash = jid.indexOf('/');
		return new JID(BareJID.bareJIDInstanceNS(jid), slash < 0 ? null : jid.substring(slash + 1));
	}

	public BareJID getBareJID() {
		return bareJID;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof JID && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return Objects.hash(bareJID, resource);
	}

	@Override
	public String toString() {
		return resource == null ? bareJID.toString() : bareJID + "/" + resource;
	}
}
