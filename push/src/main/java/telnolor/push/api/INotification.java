/*
 * Common view of a push notification: target account and priority, plus a processor callback.
 */
package telnolor.push.api;

import telnolor.xmpp.jid.BareJID;

public interface INotification {

	BareJID getAccount();

	Priority getPriority();

	interface Processor<T> {

		void process(T notification);
	}

	enum Priority {
		high, low
	}
}
