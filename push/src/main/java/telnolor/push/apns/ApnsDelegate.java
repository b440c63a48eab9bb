package telnolor.push.apns;

/**
 * Told the outcome of each notification an ApnsService pushed.
 */
public interface ApnsDelegate {

	void messageSent(ApnsNotification message);

	void messageSendFailed(ApnsNotification message, ApnsService.ErrorCode errorCode, ApnsService.ErrorType errorType);
}
