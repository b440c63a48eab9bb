package telnolor.push.fcm;

/**
 * Told by an FcmConnection when it can be used, when it can't, and which device FCM reported dead.
 */
public interface FcmProvider {

	void connected(FcmConnection connection);

	void disconnected(FcmConnection connection);

	void unregisterDevice(String deviceId);
}
