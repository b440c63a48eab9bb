/*
 * Stand-in for the XMPP server (the host program, not rebuilt): hands out its components. The
 * configuration is read from etc/config.properties when that file exists.
 */
package telnolor.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.kernel.beans.config.AbstractBeanConfigurator;

public class XMPPServer {

	private static final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

	public static <T> T getComponent(Class<T> type) {
		return type.cast(components.computeIfAbsent(type, XMPPServer::create));
	}

	private static Object create(Class<?> type) {
		if (type == AbstractBeanConfigurator.class) {
			AbstractBeanConfigurator configurator = new AbstractBeanConfigurator() {};
			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream("etc/config.properties")) {
				props.load(in);
			} catch (IOException e) {
				// no configuration file: empty configuration
			}
			props.forEach((k, v) -> configurator.getProperties().put((String) k, v));
			return configurator;
		}
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No component " + type.getName(), e);
		}
	}
}
