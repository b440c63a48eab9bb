/*
 * Immutable value holding an account, a delivery priority, an already encrypted notification body
 * and its IV. The constructor sets every field once, and the getters return the stored references
 * unchanged.
 */
package telnolor.push;

import telnolor.push.api.IEncryptedNotification;
import telnolor.push.api.INotification;
import telnolor.xmpp.jid.BareJID;

public class EncryptedNotification implements IEncryptedNotification {

	private final BareJID account;
	private final String encrypted;
	private final INotification.Priority priority;
	private final String iv;

	public EncryptedNotification(BareJID account, Priority priority, String encrypted, String iv) {
		this.account = account;
		this.priority = priority;
		this.encrypted = encrypted;
		this.iv = iv;
	}

	@Override
	public BareJID getAccount() {
		return account;
	}

	@Override
	public String getEncrypted() {
		return encrypted;
	}

	@Override
	public String getIV() {
		return iv;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}
}
