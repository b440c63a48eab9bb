/*
 * Stand-in for the maker's XMPP client library (not part of this project): a bare JID
 * (localpart@domain).
 */
package telnolor.jaxmpp.core.client;

public class BareJID {

	private final String localpart;
	private final String domain;

	private BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
	}

	public static BareJID bareJIDInstance(String localpart, String domain) {
		return new BareJID(localpart, domain);
	}

	public String getLocalpart() {
		return localpart;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return localpart == null ? domain : localpart + "@" + domain;
	}
}
