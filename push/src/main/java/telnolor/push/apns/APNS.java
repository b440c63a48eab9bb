package telnolor.push.apns;

/**
 * Entry point to the builders of payloads, notifications and services.
 */
public class APNS {

	public static ApnsPayload.Builder newPayload() {
		return ApnsPayload.newBuilder();
	}

	public static ApnsNotification.Builder newNotification() {
		return ApnsNotification.newBuilder();
	}

	public static ApnsService.Builder newService() {
		return ApnsService.newBuilder();
	}
}
