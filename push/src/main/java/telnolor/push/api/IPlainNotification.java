/*
 * Plain-text notification data as four getters that may return null, with default if* helpers that
 * call the consumer only for a non-null value, so callers can fill optional payload fields without
 * their own null checks.
 */
package telnolor.push.api;

import java.util.function.Consumer;

import telnolor.xmpp.jid.JID;

/**
 * A notification in plain text. The if* methods pass a value on only when it is set.
 */
public interface IPlainNotification
		extends INotification {

	/**
	 * A null count is skipped by ifMessageCount, while a count of zero is still passed on.
	 */
	Long getMessageCount();

	JID getLastMessageSender();

	String getLastMessageBody();

	String getGroupchatSenderNickname();

	default void ifMessageCount(Consumer<Long> consumer) {
		if (getMessageCount() != null) {
			consumer.accept(getMessageCount());
		}
	}

	default void ifLastMessageSender(Consumer<JID> consumer) {
		if (getLastMessageSender() != null) {
			consumer.accept(getLastMessageSender());
		}
	}

	default void ifLastMessageBody(Consumer<String> consumer) {
		if (getLastMessageBody() != null) {
			consumer.accept(getLastMessageBody());
		}
	}

	default void ifGroupchatSenderNickname(Consumer<String> consumer) {
		if (getGroupchatSenderNickname() != null) {
			consumer.accept(getGroupchatSenderNickname());
		}
	}
}
