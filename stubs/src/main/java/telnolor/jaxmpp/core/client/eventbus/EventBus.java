/*
 * Stand-in for the maker's XMPP client library (not part of this project): delivers a client's
 * events to the handlers added for their type, one after another on a thread of its own, so a
 * handler that fires again does not call itself.
 */
package telnolor.jaxmpp.core.client.eventbus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventBus {

	private static final Logger LOGGER = Logger.getLogger(EventBus.class.getName());

	private final Map<Class<?>, List<Object>> handlers = new ConcurrentHashMap<>();
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
		Thread t = new Thread(r, "jaxmpp-events");
		t.setDaemon(true);
		return t;
	});

	public EventBus() {
		executor.allowCoreThreadTimeOut(true);
	}

	public <H> void addHandler(Class<? extends JaxmppEvent<H>> type, H handler) {
		handlers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(handler);
	}

	public void fire(JaxmppEvent<?> event) {
		executor.execute(() -> dispatch(event));
	}

	@SuppressWarnings("unchecked")
	private <H> void dispatch(JaxmppEvent<H> event) {
		for (Object handler : handlers.getOrDefault(event.getClass(), List.of())) {
			try {
				event.dispatch((H) handler);
			} catch (RuntimeException ex) {
				LOGGER.log(Level.WARNING, "Event handler failed", ex);
			}
		}
	}
}
