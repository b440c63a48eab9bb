package telnolor.licence.utils;

import telnolor.stats.collector.provider.HTTPException;

/**
 * HTTP 429 from a server, with the seconds its Retry-After header asks to wait.
 */
public class TooManyRequestsHTTPException extends HTTPException {

	private final long retryAfter;

	public TooManyRequestsHTTPException(String message, long retryAfter) {
		super(message, 429);
		this.retryAfter = retryAfter;
	}

	public long getRetryAfter() {
		return retryAfter;
	}
}
