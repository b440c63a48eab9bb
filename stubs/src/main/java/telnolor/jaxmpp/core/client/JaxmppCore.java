/*
 * Stand-in for the maker's XMPP client library (not part of this project): what every client
 * has (session properties, event bus, modules) and the login / logout events.
 */
package telnolor.jaxmpp.core.client;

import telnolor.jaxmpp.core.client.eventbus.EventBus;
import telnolor.jaxmpp.core.client.eventbus.JaxmppEvent;

public abstract class JaxmppCore {

	public interface LoggedInHandler {

		void onLoggedIn(SessionObject sessionObject);

		class LoggedInEvent extends JaxmppEvent<LoggedInHandler> {

			public LoggedInEvent(SessionObject sessionObject) {
				super(sessionObject);
			}

			@Override
			protected void dispatch(LoggedInHandler handler) {
				handler.onLoggedIn(getSessionObject());
			}
		}
	}

	public interface LoggedOutHandler {

		void onLoggedOut(SessionObject sessionObject);

		class LoggedOutEvent extends JaxmppEvent<LoggedOutHandler> {

			public LoggedOutEvent(SessionObject sessionObject) {
				super(sessionObject);
			}

			@Override
			protected void dispatch(LoggedOutHandler handler) {
				handler.onLoggedOut(getSessionObject());
			}
		}
	}

	protected final SessionObject sessionObject = new SessionObject();
	protected final EventBus eventBus = new EventBus();
	protected final XmppModulesManager modulesManager = new XmppModulesManager();

	public SessionObject getSessionObject() {
		return sessionObject;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public XmppModulesManager getModulesManager() {
		return modulesManager;
	}
}
