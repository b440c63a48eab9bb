/*
 * Stand-in for the XMPP server's user repository interface: only the members this project calls.
 */
package telnolor.db;

import telnolor.xmpp.jid.BareJID;

public interface UserRepository {

	boolean userExists(BareJID user);

	void addUser(BareJID user);

	String getData(BareJID user, String key);

	void setData(BareJID user, String key, String value);

	String getResourceUri();
}
