/*
 * Immutable value holding the unencrypted content of a push notification: the account, its
 * priority, an unread message count, the sender and body of the last message, and a group chat
 * nickname.
 */
package telnolor.push;

import telnolor.push.api.INotification;
import telnolor.push.api.IPlainNotification;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class PlainNotification implements IPlainNotification {

	private final BareJID account;
	private final String lastMessageBody;
	private final JID lastMessageSender;
	/**
	 * The count is boxed so it can be absent; like every field here it is stored unchecked, so any
	 * constructor argument may be null.
	 */
	private final Long messageCount;
	private final String groupchatSenderNickname;
	private final INotification.Priority priority;

	public PlainNotification(BareJID account, Priority priority, Long messageCount, JID lastMessageSender, String lastMessageBody,
		String groupchatSenderNickname) {
		this.account = account;
		this.priority = priority;
		this.messageCount = messageCount;
		this.lastMessageSender = lastMessageSender;
		this.lastMessageBody = lastMessageBody;
		this.groupchatSenderNickname = groupchatSenderNickname;
	}

	@Override
	public Long getMessageCount() {
		return messageCount;
	}

	@Override
	public JID getLastMessageSender() {
		return lastMessageSender;
	}

	@Override
	public String getLastMessageBody() {
		return lastMessageBody;
	}

	@Override
	public BareJID getAccount() {
		return account;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}

	@Override
	public String getGroupchatSenderNickname() {
		return groupchatSenderNickname;
	}
}
