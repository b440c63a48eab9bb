/*
 * Stand-in for the maker's XMPP client library (not part of this project): where and as whom a
 * client connects.
 */
package telnolor.jaxmpp.j2se;

import telnolor.jaxmpp.core.client.BareJID;

public class ConnectionConfiguration {

	private BareJID userJID;
	private String userPassword;
	private String server;
	private int port = 5222;

	public BareJID getUserJID() {
		return userJID;
	}

	public void setUserJID(BareJID userJID) {
		this.userJID = userJID;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	/**
	 * The host to connect to; the user JID's domain when not set.
	 */
	public String getServer() {
		return server != null ? server : userJID.getDomain();
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
