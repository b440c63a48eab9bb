/*
 * Stand-in for the maker's XMPP client library (not part of this project): the properties of a
 * client's session.
 */
package telnolor.jaxmpp.core.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionObject {

	private final Map<String, Object> userProperties = new ConcurrentHashMap<>();

	public void setUserProperty(String key, Object value) {
		userProperties.put(key, value);
	}

	public Object getUserProperty(String key) {
		return userProperties.get(key);
	}
}
