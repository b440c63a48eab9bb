package telnolor.push.api;

/**
 * A notification already encrypted for the device, with its IV.
 */
public interface IEncryptedNotification
		extends INotification {

	String getEncrypted();

	String getIV();
}
