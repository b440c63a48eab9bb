/*
 * Stand-in for the XMPP server's bare JID (localpart@domain): only the members this project calls.
 */
package telnolor.xmpp.jid;

import java.util.Objects;

public class BareJID {

	private final String localpart;
	private final String domain;

	private BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
	}

	/**
	 * Parses without stringprep; a resource part is dropped.
	 */
	public static BareJID bareJIDInstanceNS(String jid) {
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		return at < 0 ? new BareJID(null, bare) : new BareJID(bare.substring(0, at), bare.substring(at + 1));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BareJID && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return Objects.hash(localpart, domain);
	}

	@Override
	public String toString() {
		return localpart == null ? domain : localpart + "@" + domain;
	}
}
