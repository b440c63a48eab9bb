/*
 * Stand-in for the XMPP server's bean configurator: holds the server's configuration properties.
 */
package telnolor.kernel.beans.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractBeanConfigurator {

	private final Map<String, Object> properties = new ConcurrentHashMap<>();

	public Map<String, Object> getProperties() {
		return properties;
	}
}
